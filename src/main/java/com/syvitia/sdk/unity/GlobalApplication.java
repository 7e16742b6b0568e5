/*
 * Application class that sets up shared preferences, a static instance and a RuleParser when the
 * process starts. It also keeps static state used elsewhere, including a string-keyed DataInfo map
 * and the user type. registerAFConversionListener sorts the install into unknown, organic or
 * non-organic from AppsFlyer conversion data and saves the answer in SdkPref. parseLine splits one
 * line into fields, with quote handling. The privacy-option methods pass their calls on to the
 * SeSUDKActivity instance.
 */
package com.syvitia.sdk.unity;

import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gpc.wrapper.util.backgroundcheck.SDKMultiDexApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GlobalApplication extends SDKMultiDexApplication {
    public static final String RULE_TAG = "ruleTag";
    public static ArrayList<String> notifyList;
    public static Integer notifyIdx = 0;
    private static GlobalApplication instance;
    public static int residentIndex = 0;
    public static int like = 0;

    private static final String mGameUrl = "https://push.example/api_getUserPushData";

    public static long lastRefreshTime = 0;
    public static int lastId = -1;
    public static long ts = 0; //本地记录时间戳ts
    public static RuleParser ruleParser;

    public static HashMap<String, DataInfo> mapDataInfo = new HashMap<String, DataInfo>();
    public static Random ran = new Random();

    private static final long lInterval = 360;
    private static boolean bGetData = false;
    private static long lGetDataTime = 0;
    /**
     * -1 means unknown, 0 organic and 1 non-organic, as set in the conversion listener.
     */
    public static int UserType = -1;
    private static long lRetryTime = lInterval;
    private static int iUserId = 0;

    /**
     * Registers with AppsFlyer only while the saved UserType is -1; once 0 or 1 is saved, later
     * calls just log. Any earlier listener is unregistered first, so repeated calls leave a single
     * one.
     */
    public void registerAFConversionListener() {
        UserType = SdkPref.getInt("UserType", -1);

        if (UserType == -1) {
            Log.e("AFStatus", "AF registerConversionListener2");
            AppsFlyerLib.getInstance().unregisterConversionListener();
            AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    Log.e("AFStatus", "onConversionDataSuccess call");
                    if (map != null && !map.isEmpty()) {
                        Object obj = null;
                        Object objSource = null;
                        try {
                            obj = map.get("af_status");
                            // This check is case-sensitive but the one below is not. So "organic"
                            // has media_source read yet is still classed organic.
                            if (!"Organic".equals(obj)) {
                                objSource = map.get("media_source");
                            }

                            Log.i("AFStatus", "onConversionDataSuccess source = " + obj + " - " + objSource);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            String tag = obj == null ? null : obj.toString();
                            String source = objSource == null ? null : objSource.toString();

                            // A missing or empty af_status gives -1, so the next call registers
                            // again.
                            if (TextUtils.isEmpty(tag)) {
                                UserType = -1;
                                Log.i("AFStatus", "未取得数据 = " + tag);
                            } else if (!"Organic".equalsIgnoreCase(tag)) {
                                //非自然用户
                                UserType = 1;
                                Log.i("AFStatus", "非自然用户！");
                            } else {
                                //自然用户
                                UserType = 0;
                                Log.i("AFStatus", "自然用户 = " + tag);
                            }

                            // Saved even when -1; registerAFConversionListener reads it back on
                            // its next call.
                            SdkPref.putInt("UserType", UserType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onConversionDataFail(String s) {
                    Log.e("AFStatus", "onConversionDataFail call");
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Log.e("AFStatus", "onAppOpenAttribution call");
                }

                @Override
                public void onAttributionFailure(String s) {
                    Log.e("AFStatus", "onAttributionFailure call");
                }
            });
        } else {
            Log.i("AFStatus", "has get UserType=" + UserType);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SdkPref.init runs before instance is set, so if it throws, getInstance stays null; any
        // failure here is logged and not rethrown.
        try {
            SdkPref.init(this);

            instance = this;
            ruleParser = new RuleParser(this);

        } catch (Exception e) {
            Log.e("SUS", "errmsg=" + e.toString());
        }
    }


    /**
     * Null before onCreate, or if SdkPref.init threw there.
     */
    public static GlobalApplication getInstance() {
        return instance;
    }

    public static void setUserId(int iuid) {
        iUserId = iuid;
    }

    private static final char DEFAULT_SEPARATOR = '|';
    private static final char DEFAULT_QUOTE = '\"';

    /**
     * 解析CSV行
     *
     * @param csvLine line
     * @return values
     */
    public static List<String> parseLine(String csvLine) {
        // Uses '|' as separator and '"' as quote.
        return parseLine(csvLine, DEFAULT_SEPARATOR, DEFAULT_QUOTE);
    }

    /**
     * 解析CSV行
     *
     * @param separator CSV separator
     * @param csvLine line
     * @return values
     */
    public static List<String> parseLine(String csvLine, char separator) {
        return parseLine(csvLine, separator, DEFAULT_QUOTE);
    }

    /**
     * Splits one line on separator and stops at the first '\n' outside quotes. A space given as
     * separator or quote is replaced by the default, so neither can be a space. Null or empty input
     * gives an empty list; any other input gives at least one value.
     */
    public static List<String> parseLine(String csvLine, char separator, char customQuote) {

        List<String> result = new ArrayList<String>();

        //if empty, return!
        if (csvLine == null || csvLine.isEmpty()) {
            return result;
        }

        if (customQuote == ' ') {
            customQuote = DEFAULT_QUOTE;
        }

        if (separator == ' ') {
            separator = DEFAULT_SEPARATOR;
        }

        StringBuffer curVal = new StringBuffer();
        boolean inQuotes = false;
        boolean startCollectChar = false;
        boolean doubleQuotesInColumn = false;

        // startCollectChar is set only inside quotes and cleared at each separator, so it tells
        // whether this field already had quoted text.
        char[] chars = csvLine.toCharArray();

        for (char ch : chars) {

            // When customQuote is '"', the branch below for a quote character never runs, because
            // that quote closes the section. It matters only for other quote characters, where
            // only the first '"' before the closing quote is kept.
            if (inQuotes) {
                startCollectChar = true;
                //双引号?
                if (ch == customQuote) {
                    inQuotes = false;
                    doubleQuotesInColumn = false;
                } else {
                    //引号内的双引号只保留第一个
                    if (ch == '\"') {
                        if (!doubleQuotesInColumn) {
                            curVal.append(ch);
                            doubleQuotesInColumn = true;
                        }
                    } else {
                        curVal.append(ch);
                    }
                }
            } else {

                // With defaults, a"b"|c gives [a"b, c]: the opening quote adds '"' because the
                // line does not start with '"'. "x"|y gives [x, y].
                if (ch == customQuote) {
                    //双引号?
                    inQuotes = true;

                    if (chars[0] != '"' && customQuote == '\"') {
                        curVal.append('"');
                    }

                    // Joins doubled quotes: with defaults, "a""b"|c gives [a"b, c], because the
                    // reopening quote adds one '"' after text already collected in this field.
                    if (startCollectChar) {
                        curVal.append('"');
                    }

                } else if (ch == separator) {
                    //分割
                    result.add(curVal.toString());
                    curVal = new StringBuffer();
                    startCollectChar = false;
                } else if (ch == '\r') {
                    //换行符删除掉,这里要注意客户端分割 字符串的过程了
                    //ignore CR characters
                    continue;
                } else if (ch == '\n') {
                    //换行?
                    //the end, break!
                    break;
                } else {
                    curVal.append(ch);
                }
            }

        }

        // The last field is always added, so a trailing separator gives an empty final value: a|
        // gives [a, ""].
        result.add(curVal.toString());

        return result;
    }


    /**
     * Passes the call on to the SeSUDKActivity instance, which must exist at the time of the call.
     */
    public boolean isPrivacyOptionsRequired() {
        return SeSUDKActivity.getInstance().isPrivacyOptionsRequired();
    }


    /**
     * Shows the privacy options form.
     */
    public void showPrivacyOptionsForm() {
        SeSUDKActivity.getInstance().showPrivacyOptionsForm();
    }

}
