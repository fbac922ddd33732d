// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** An ad playback event. */
public interface AdEvent {

    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    enum AdEventType {
        LOADED,
        STARTED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        PAUSED,
        RESUMED,
        ALL_ADS_COMPLETED
    }
}
