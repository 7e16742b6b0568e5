/*
 * Decides, for each rule code, whether this object's list of DataInfo entries meets that rule's
 * condition, and hands out or consumes those entries. isConditionMet reads datalist and, for
 * several rules, clears it as a side effect. removeConditionMetDataInfo removes and returns one
 * entry. removeAndformatContent removes one entry and puts its book name into a text template. All
 * three methods share and change the same datalist, so a remove call made after isConditionMet
 * sees the list as the check left it. Time checks compare each entry's update time and diff time
 * against the current time in whole seconds.
 */
package com.syvitia.sdk.unity;

import android.util.Log;

import java.util.List;

public class RuleData {

    /**
     * Every method compares these codes with rule using equalsIgnoreCase, so letter case in rule
     * does not matter, but the digits must match exactly.
     */
    public static final String NEW_BOOK_RULE = "100";
    public static final String NEW_CHAPTER_RULE = "101";
    public static final String NEW_KEY_RULE = "102";
    public static final String DIAMOND_EXPIRE_RULE = "103";
    public static final String KEY_PASS_RULE = "104";
    public static final String FREE_SPIN_RULE = "105";
    public static final String TASK_FINISH_RULE = "107";
    public static final String AD_ACTIVITY_FINISH_RULE = "108";
    public static final String LAST_BOOK_RULE = "109";
    public static final String NEW_CHAPTER_RULE2 = "110";
    public static final String SEVEN_DAYS_OFFLINE = "111";
    public static final String TOPCHARTS = "113";
    public static final String WALLPAPERS = "114";

    public static final String PUSH_ACTION_RULE = "PUSH_ACTION";
    /**
     * Log tag used by every log call in this class.
     */
    public static final String RULE_TAG = "ruleTag";

    /**
     * Must be non-null before any method runs, because each method starts by calling
     * equalsIgnoreCase on it. A value that matches none of the codes is logged, and the method
     * gives false, null or the unchanged content.
     */
    public String rule;
    /**
     * May be null. The methods clear it or remove entries from it in place, so any other holder of
     * this list sees those changes.
     */
    public List<DataInfo> datalist;

    /**
     * check all rule status
     *
     * @param book_id book id matched against the entries of the push action rule
     */
    public boolean isConditionMet(String book_id) {

        // KEY_PASS_RULE gives true as soon as any entry has weight 0, and times are not checked.
        // If no entry has weight 0, the whole list is cleared. Example: weights [2, 0] give true;
        // weights [2, 3] give false and leave an empty list.
        if (rule.equalsIgnoreCase(KEY_PASS_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalise size > 0 ");

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    if (dataInfo.getWeight() == 0) {
                        return true;
                    }
                }
                datalist.clear();

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return false;
        }

        // These four codes need an entry with weight 0 and a book id above 0, so an entry with
        // weight 0 and book id 0 does not count. If no entry qualifies, the list is cleared.
        if (rule.equalsIgnoreCase(NEW_CHAPTER_RULE2) || rule.equalsIgnoreCase(SEVEN_DAYS_OFFLINE) || rule.equalsIgnoreCase(TOPCHARTS) || rule.equalsIgnoreCase(WALLPAPERS)) {
            if (datalist != null && datalist.size() != 0) {

                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalise size > 0 ");

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    if ((dataInfo.getWeight() == 0)) {

                        if (dataInfo.getBookId() > 0) {
                            return true;
                        }
                    }
                }
                datalist.clear();

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return false;
        }

        if (rule.equalsIgnoreCase(NEW_BOOK_RULE) || rule.equalsIgnoreCase(NEW_CHAPTER_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                // Stays true only when no entry has weight 0. In that case the list is cleared
                // after the loop, so weight-0 entries that are still outside their time window are
                // kept for a later call.
                boolean clearlist = true;

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    if (dataInfo.getWeight() == 0) {

                        clearlist = false;

                    } else {
                        Log.i(RULE_TAG, "isConditionMet rule=" + rule + ",bookname=" + dataInfo.getBookName() + ",weight=" + dataInfo.getWeight());
                    }


                    // Seconds since the epoch, so getUpdateTime and getDiffTime are compared as
                    // seconds.
                    long systemtime = System.currentTimeMillis();
                    systemtime = systemtime / 1000;


                    // An entry is in its window when now lies between updateTime and updateTime +
                    // diffTime, both ends included. Example with updateTime 1000 and diffTime 300:
                    // now 1200 gives 200 <= 300 and 1200 >= 1000, so it is in; now 1400 gives 400
                    // > 300, so it is out; now 900 fails the second test. forceShow skips both
                    // tests, but the weight must still be 0.
                    if (((systemtime - dataInfo.getUpdateTime() <= dataInfo.getDiffTime()) && systemtime >= dataInfo.getUpdateTime()) || dataInfo.getForceShow() == true) {

                        if (dataInfo.getWeight() == 0) {
                            Log.i(RULE_TAG, "isConditionMet rule=" + rule);
                            return true;
                        }

                    }
                }

                Log.i(RULE_TAG, "isConditionMet rule=" + rule + "The update time has not yet arrived ");
                if (clearlist) {
                    Log.i(RULE_TAG, "All Data Push,Clear List,isConditionMet rule=" + rule + ",datalist size=" + datalist.size());
                    datalist.clear();
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return false;
        }

        // Works like KEY_PASS_RULE: any entry with weight 0 gives true, and otherwise the list is
        // cleared. The inner size check always holds once the outer check has passed.
        if (rule.equalsIgnoreCase(FREE_SPIN_RULE) || rule.equalsIgnoreCase(DIAMOND_EXPIRE_RULE) || rule.equalsIgnoreCase(TASK_FINISH_RULE) || rule.equalsIgnoreCase(AD_ACTIVITY_FINISH_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                if (datalist.size() > 0) {

                    for (int i = 0; i < datalist.size(); i++) {

                        DataInfo datainfo = datalist.get(i);


                        if (datainfo.getWeight() == 0) {
                            Log.i(RULE_TAG, "isConditionMet rule=" + rule + " weight = 0 ");
                            return true;
                        }


                    }
                    Log.i(RULE_TAG, "isConditionMet rule=" + rule + " weight > 0 ");
                    datalist.clear();
                    Log.i(RULE_TAG, "All Data Push,Clear List,isConditionMet rule=" + rule);
                    return false;
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return false;
        }

        if (rule.equalsIgnoreCase(NEW_KEY_RULE)) {

            if (datalist != null && datalist.size() != 0) {
                if (datalist.size() > 0) {

                    // Same clearing rule as the NEW_BOOK branch: the list is cleared only when no
                    // entry has weight 0.
                    boolean clearlist = true;

                    for (int i = 0; i < datalist.size(); i++) {

                        DataInfo dataInfo = datalist.get(i);

                        if (dataInfo.getWeight() == 0) {
                            clearlist = false;
                        }

                        long systemtime = System.currentTimeMillis();
                        systemtime = systemtime / 1000;


                        // Unlike the NEW_BOOK window, this is a waiting period with no upper
                        // limit. An entry qualifies once at least diffTime seconds have passed
                        // since updateTime. Example: updateTime 1000 and diffTime 300 qualify from
                        // now 1300 onward.
                        if ((systemtime - dataInfo.getUpdateTime() >= dataInfo.getDiffTime()) || dataInfo.getForceShow() == true) {
                            //满足条件
                            if (dataInfo.getWeight() == 0) {
                                Log.i(RULE_TAG, "isConditionMet rule=" + rule + "The update time has  yet arrived or weight == 0 ");
                                return true;
                            }
                        }
                    }
                    Log.i(RULE_TAG, "isConditionMet rule=" + rule + "The update time has not yet arrived or weight != 0 ");
                    if (clearlist) {
                        datalist.clear();
                        Log.i(RULE_TAG, "All Data Push,Clear List,isConditionMet rule=" + rule);
                    }
                    return false;
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return false;
        }

        if (rule.equalsIgnoreCase(LAST_BOOK_RULE)) {

            // A null list returns false. An empty list falls through to clear(), which changes
            // nothing, and returns false.
            if (datalist == null) {
                return false;
            }
            if (datalist.size() > 0) {

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    if (dataInfo.getWeight() == 0) {
                        return true;
                    }
                }
            }
            datalist.clear();
            Log.i(RULE_TAG, "All Data Push,Clear List,isConditionMet rule=" + rule);
            return false;
        }


        // Matches any entry whose book id equals book_id parsed as an int. Weights do not affect
        // the match; they only decide whether the list is cleared after the loop.
        if (rule.equalsIgnoreCase(PUSH_ACTION_RULE)) {

            try {
                boolean clearlist = true;

                if (datalist != null) {

                    for (int i = 0; i < datalist.size(); i++) {

                        DataInfo dataInfo = datalist.get(i);

                        if (dataInfo.getWeight() == 0) {
                            clearlist = false;
                        }


                        // book_id is parsed again on every pass. A null or non-numeric value
                        // throws NumberFormatException, which the catch below handles. With an
                        // empty list, book_id is never parsed.
                        if ((dataInfo.getBookId() == Integer.parseInt(book_id))) {
                            Log.i(RULE_TAG, "isConditionMet rule=" + rule + ",subrule=" + book_id);
                            return true;
                        }
                    }
                }
                if (clearlist) {
                    datalist.clear();
                    Log.i(RULE_TAG, "PUSH ATION RULE All Data Push,Clear List,isConditionMet rule=" + rule);
                }

                return false;
            } catch (Exception ex) {
                // After this log, control leaves the try block and falls through to the
                // unknown-rule log below, so the call still returns false.
                Log.e(RULE_TAG, "rule convet to int error rule=" + rule);
            }
        }
        // Reached by codes that match no branch, and by the PUSH_ACTION path after an exception.
        Log.e(RULE_TAG, "isConditionMet false unknown rule=" + rule);
        return false;
    }

    /**
     * Description 获取符合条件的DataInfo
     */
    public DataInfo removeConditionMetDataInfo() {
        // Removes and returns the first entry, with no check of weight or time.
        if (rule.equalsIgnoreCase(KEY_PASS_RULE)) {

            if (datalist != null && datalist.size() != 0) {
                if (datalist.size() > 0) {

                    Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalise size > 0 ");

                    DataInfo dataInfo = datalist.remove(0);

                    return dataInfo;
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return null;
        }


        // Returns the first entry that is inside its time window, or forced, and removes it.
        // Unlike isConditionMet, weight is not checked here. Because the method returns right
        // after remove(i), the shifted indexes are never read.
        if (rule.equalsIgnoreCase(NEW_BOOK_RULE) || rule.equalsIgnoreCase(NEW_CHAPTER_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    long systemtime = System.currentTimeMillis();
                    systemtime = systemtime / 1000;

                    if (((systemtime - dataInfo.getUpdateTime() <= dataInfo.getDiffTime()) && systemtime >= dataInfo.getUpdateTime()) || dataInfo.getForceShow()) {
                        datalist.remove(i);
                        return dataInfo;
                    }
                }

                Log.i(RULE_TAG, "isConditionMet rule=" + rule + "The update time has not yet arrived ");
                return null;

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return null;
        }

        // Removes and returns the head of the list. TASK_FINISH_RULE and AD_ACTIVITY_FINISH_RULE
        // are not matched here, so for them the method reaches the final log and returns null.
        if (rule.equalsIgnoreCase(FREE_SPIN_RULE) || rule.equalsIgnoreCase(DIAMOND_EXPIRE_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                if (datalist.size() > 0) {

                    DataInfo datainfo = datalist.get(0);

                    datalist.remove(0);

                    Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalise size > 0 ");
                    return datainfo;
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return null;
        }

        // Only the head entry is checked. If it has not waited long enough, null is returned even
        // when a later entry would qualify, and the list is left unchanged.
        if (rule.equalsIgnoreCase(NEW_KEY_RULE)) {

            if (datalist != null && datalist.size() != 0) {
                if (datalist.size() > 0) {
                    DataInfo dataInfo = datalist.get(0);

                    long systemtime = System.currentTimeMillis();
                    systemtime = systemtime / 1000;

                    if ((systemtime - dataInfo.getUpdateTime()) >= dataInfo.getDiffTime() || dataInfo.getForceShow()) {
                        //移除第一个
                        datalist.remove(0);
                        return dataInfo;
                    }
                    Log.i(RULE_TAG, "isConditionMet rule=" + rule + "The update time has not yet arrived ");
                    return null;
                }

            } else {
                Log.i(RULE_TAG, "isConditionMet rule=" + rule + " datalist is null or count is 0");
            }
            return null;
        }
        Log.e(RULE_TAG, "isConditionMet false unknown rule=" + rule);
        return null;
    }

    /**
     * Replaces every "{0}" in content with the book name of one entry and removes that entry from
     * the list. For KEY_PASS_RULE the entry is always the first one; for NEW_BOOK_RULE and
     * NEW_CHAPTER_RULE it is the first entry inside its time window, or forced. In all other
     * cases, including an empty or null list, content is returned unchanged. Example: "Read {0}"
     * with book name Dune gives "Read Dune". content must be non-null whenever an entry is used,
     * because replace is called on it.
     */
    public String removeAndformatContent(String content) {
        if (rule.equalsIgnoreCase(NEW_BOOK_RULE) || rule.equalsIgnoreCase(NEW_CHAPTER_RULE) || rule.equalsIgnoreCase(KEY_PASS_RULE)) {

            if (datalist != null && datalist.size() != 0) {

                for (int i = 0; i < datalist.size(); i++) {

                    DataInfo dataInfo = datalist.get(i);

                    if (rule.equalsIgnoreCase(KEY_PASS_RULE)) {
                        Log.i(RULE_TAG, "book name=" + dataInfo.getBookName());
                        content = content.replace("{0}", dataInfo.getBookName());
                        datalist.remove(i);
                        return content;
                    }

                    long systemtime = System.currentTimeMillis();
                    systemtime = systemtime / 1000;

                    if (((systemtime - dataInfo.getUpdateTime() <= dataInfo.getDiffTime()) && systemtime >= dataInfo.getUpdateTime()) || dataInfo.getForceShow()) {
                        Log.i(RULE_TAG, "book name=" + dataInfo.getBookName());
                        content = content.replace("{0}", dataInfo.getBookName());
                        datalist.remove(i);
                        return content;
                    }
                }
            }

        }

        return content;
    }

}
