// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** Plays the ads of one loaded response. */
public interface AdsManager {

    void init(AdsRenderingSettings settings);

    void start();

    void pause();

    void resume();

    void destroy();

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);
}
