// Stand-in for Google Play services basement (com.google.android.gms:play-services-basement), which no registry serves to
// this build. Written from the app's callers only.
package com.google.android.gms.common;

/** Google Play services are missing on this device. */
public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
