// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** Carries an ad error to the listeners. */
public interface AdErrorEvent {

    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
