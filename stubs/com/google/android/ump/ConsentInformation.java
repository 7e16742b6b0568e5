// Stand-in for the ad-consent service (not served, not rebuilt): the info update always
// succeeds, after which ads may be requested; privacy options are never required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private boolean updated;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        updated = true;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
