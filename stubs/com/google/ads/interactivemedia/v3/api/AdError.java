// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), which no registry serves.
// Written from the app's callers only; it serves no ads.
package com.google.ads.interactivemedia.v3.api;

/** The error an ad request ends with. */
public class AdError extends Exception {

    AdError(String message) {
        super(message);
    }
}
