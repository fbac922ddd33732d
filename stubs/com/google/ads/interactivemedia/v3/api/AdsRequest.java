// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/** One ad request. */
public interface AdsRequest {

    void setAdTagUrl(String adTagUrl);

    void setContentProgressProvider(ContentProgressProvider provider);
}
