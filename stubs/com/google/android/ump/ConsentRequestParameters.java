// Stand-in for the ad-consent service's request parameters (not served): the stand-in service
// needs none of them, so the builder keeps nothing.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean value) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
