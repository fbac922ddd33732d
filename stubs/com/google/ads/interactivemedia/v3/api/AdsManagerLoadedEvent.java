// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** Hands a loaded ads manager to the loader's listeners. */
public interface AdsManagerLoadedEvent {

    AdsManager getAdsManager();
}
