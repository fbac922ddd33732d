// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** Requests ads; answers through its listeners. */
public interface AdsLoader {

    void addAdsLoadedListener(AdsLoadedListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void removeAdsLoadedListener(AdsLoadedListener listener);

    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void requestAds(AdsRequest request);

    void release();

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }
}
