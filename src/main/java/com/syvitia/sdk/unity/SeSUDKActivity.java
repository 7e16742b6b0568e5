/*
 * Runs as a Unity activity built on USDKActivity. When created, it stores itself in a static
 * field, fits the screen for a notch and starts a consent flow through the User Messaging
 * Platform. Results are passed to Unity with UnitySendMessage to the GoogleSdk object, and back
 * key presses are reported the same way. isPrivacyOptionsRequired reads the consentInformation
 * field set during onCreate, so it needs onCreate to have run first.
 */
package com.syvitia.sdk.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.gpc.wrapper.unity.USDKActivity;
import com.unity3d.player.UnityPlayer;
import com.wcl.notchfit.NotchFit;
import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

public class SeSUDKActivity extends USDKActivity {

    /**
     * Set in onCreate and never cleared here. getInstance returns null before the first onCreate,
     * and each new instance replaces the previous one.
     */
    private static SeSUDKActivity instance;

    private static boolean isHaveLiuHai = false;

    private ConsentInformation consentInformation;

    private BroadcastReceiver tshBroadcastReceiver;

    private static IntentFilter filter;

    public static SeSUDKActivity getInstance() {
        return instance;
    }

    /**
     * consentInformation is assigned only inside the try block in onCreate. Calling this before
     * onCreate, or after onCreate failed before that assignment, throws NullPointerException.
     */
    public boolean isPrivacyOptionsRequired() {
        Log.w("SUS_ADMOB_TAG", "isPrivacyOptionsRequired call");
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm() {
        Log.w("SUS_ADMOB_TAG", "showPrivacyOptionsForm call");
        // The empty callback ignores any error from the form.
        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                formError -> {
                });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;

        // Notch fitting and consent setup share one try block, so an exception from setLiuHai
        // skips the consent request. Exceptions are logged, not rethrown.
        try {
            setLiuHai(this);
            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            Log.i("SUS_ADMOB_TAG", "requestConsentInfoUpdate call");
            // On success, the form is loaded and shown only if it is required. Its completion
            // callback receives null when consent gathering succeeded.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("SUS_ADMOB_TAG", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                } else {
                                    // Sets gdpr_push to 1 after the first successful consent pass.
                                    // Later passes find it already at 1 and leave it unchanged.
                                    int gdpr_push = SdkPref.getInt("gdpr_push", 0);
                                    if (gdpr_push == 0) {
                                        SdkPref.putInt("gdpr_push", 1);
                                    }
                                }

                                // This runs whether or not the form reported an error.
                                if (consentInformation.canRequestAds()) {
                                    Log.i("SUS_ADMOB_TAG", "GDPR SUCCESS canRequestAds");
                                } else {
                                    Log.i("SUS_ADMOB_TAG", "GDPR SUCCESS not canRequestAds");
                                }


                            }),
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w("SUS_ADMOB_TAG", String.format("%s: %s",
                                requestConsentError.getErrorCode(),
                                requestConsentError.getMessage()));
                    });

        } catch (Exception e) {
            Log.e("SUS", "errmsg=" + e.toString());
        }
    }

    //OPEN BOOK
    public void processOpenBook() {
        SdkPref.getInt("110_OpenBook", 0);
        SdkPref.getInt("110_OpenBookId", 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The GoogleSdk object in Unity receives the key code as text ("4" for KEYCODE_BACK)
        // before the default back handling runs. Both branches end in super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("按下了back键   onKeyDown()");
            UnityPlayer.UnitySendMessage("GoogleSdk", "OnKeyBoardBack", "" + keyCode);
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same results go to IGGNativeUtils after the base class has handled them.
        IGGNativeUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setLiuHai(Activity activity) {

        // The callback sends one of two fixed strings to OnScreenAdapation, depending on
        // isNotchEnable. It sets isHaveLiuHai only on the notch path and never resets it to false.
        NotchFit.fit(activity, NotchScreenType.FULL_SCREEN,
                new OnNotchCallBack() {
                    @Override
                    public void onNotchReady(NotchProperty notchProperty) {
                        if (notchProperty.isNotchEnable()) {
                            isHaveLiuHai = true;
                            UnityPlayer.UnitySendMessage("GoogleSdk", "OnScreenAdapation", "刘海屏");
                        } else {
                            UnityPlayer.UnitySendMessage("GoogleSdk", "OnScreenAdapation", "该设备不是刘海屏");
                        }
                    }
                });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // Replacing the stored intent means later getIntent calls return this new intent
            // instead of the one that created the activity.
            setIntent(intent);
        } catch (Exception e) {
            Log.e("SUS", "errmsg=" + e.toString());
        }
    }
}
