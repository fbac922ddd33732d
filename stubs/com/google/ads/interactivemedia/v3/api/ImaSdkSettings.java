// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** SDK-wide settings. */
public interface ImaSdkSettings {

    void setAutoPlayAdBreaks(boolean autoPlayAdBreaks);

    void setDebugMode(boolean debugMode);
}
