// Stand-in for the UMP SDK's ConsentRequestParameters (com.google.android.ump).
package com.google.android.ump;

public class ConsentRequestParameters {
    final ConsentDebugSettings mDebugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        mDebugSettings = debugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings mDebugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            mDebugSettings = debugSettings;
            return this;
        }

        /**
         * The flag is dropped in this stub, unlike the UMP SDK, which keeps it in the request
         * parameters.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mDebugSettings);
        }
    }
}
