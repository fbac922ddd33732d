// Stand-in for the Google PAL SDK (com.google.android.gms:play-services-pal), which no registry serves.
// Written from the app's callers only; it talks to no ad server.
package com.google.ads.interactivemedia.pal;

/** The user's consent choices handed to the nonce loader. */
public final class ConsentSettings {

    private final boolean allowStorage;

    private ConsentSettings(boolean allowStorage) {
        this.allowStorage = allowStorage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean allowStorage;

        private Builder() {
        }

        public Builder allowStorage(boolean allowStorage) {
            this.allowStorage = allowStorage;
            return this;
        }

        public ConsentSettings build() {
            return new ConsentSettings(allowStorage);
        }
    }
}
