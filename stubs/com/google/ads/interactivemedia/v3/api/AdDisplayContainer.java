// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/** Where ads would be shown. */
public interface AdDisplayContainer {

    void setAdContainer(ViewGroup container);
}
