// Stand-in for the Google PAL SDK (com.google.android.gms:play-services-pal), which no registry serves.
// Written from the app's callers only; it talks to no ad server.
package com.google.ads.interactivemedia.pal;

/** Holds the nonce made for one request. */
public final class NonceManager {

    private final String nonce;

    NonceManager(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
