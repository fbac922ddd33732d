// Stand-in for the Google Play services ads identifier (com.google.android.gms:play-services-ads-identifier), which no
// registry serves to this build. Written from the app's callers only.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/**
 * Asks the device for its advertising id. There are no Google Play services here, so the answer
 * is always GooglePlayServicesNotAvailableException (the app catches it and keeps its saved id).
 */
public final class AdvertisingIdClient {

    /** The error code Google Play services use for "not installed". */
    private static final int SERVICE_MISSING = 1;

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    /** An advertising id and whether the user limits ad tracking. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
