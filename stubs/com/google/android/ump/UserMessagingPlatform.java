// Stand-in for the ad-consent service's entry point (not served, not rebuilt): one consent
// state per process; no form is ever required, so each form call ends at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
