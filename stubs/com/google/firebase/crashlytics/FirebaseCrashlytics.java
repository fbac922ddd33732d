// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry serves.
// Written from the app's callers only; it sends nothing anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Crash reporting switch; the stand-in only logs the change. */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "crash collection " + (enabled ? "enabled" : "disabled") + " (local stand-in, nothing is sent)");
    }
}
