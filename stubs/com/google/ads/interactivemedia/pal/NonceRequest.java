// Stand-in for the Google PAL SDK (com.google.android.gms:play-services-pal), which no registry serves.
// Written from the app's callers only; it talks to no ad server.
package com.google.ads.interactivemedia.pal;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** What the player tells PAL about the coming ad request. */
public final class NonceRequest {

    private final String description;

    private NonceRequest(String description) {
        this.description = description;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The request's fields, in a fixed order, as one text (the nonce is made from it). */
    String describe() {
        return description;
    }

    public static final class Builder {
        private String descriptionURL;
        private Boolean iconsSupported;
        private String omidVersion;
        private String omidPartnerName;
        private String playerType;
        private String playerVersion;
        private String ppid;
        private Integer videoPlayerHeight;
        private Integer videoPlayerWidth;
        private Set<Integer> supportedApiFrameworks = Collections.emptySet();
        private Boolean willAdAutoPlay;
        private Boolean willAdPlayMuted;

        private Builder() {
        }

        public Builder descriptionURL(String descriptionURL) {
            this.descriptionURL = descriptionURL;
            return this;
        }

        public Builder iconsSupported(Boolean iconsSupported) {
            this.iconsSupported = iconsSupported;
            return this;
        }

        public Builder omidVersion(String omidVersion) {
            this.omidVersion = omidVersion;
            return this;
        }

        public Builder omidPartnerName(String omidPartnerName) {
            this.omidPartnerName = omidPartnerName;
            return this;
        }

        public Builder playerType(String playerType) {
            this.playerType = playerType;
            return this;
        }

        public Builder playerVersion(String playerVersion) {
            this.playerVersion = playerVersion;
            return this;
        }

        public Builder ppid(String ppid) {
            this.ppid = ppid;
            return this;
        }

        public Builder videoPlayerHeight(Integer videoPlayerHeight) {
            this.videoPlayerHeight = videoPlayerHeight;
            return this;
        }

        public Builder videoPlayerWidth(Integer videoPlayerWidth) {
            this.videoPlayerWidth = videoPlayerWidth;
            return this;
        }

        /**
         * This stub sorts a copy of the set, so the text built below, and the nonce hashed from
         * it, does not depend on the order of the caller's set.
         */
        public Builder supportedApiFrameworks(Set<Integer> supportedApiFrameworks) {
            this.supportedApiFrameworks = supportedApiFrameworks == null
                    ? Collections.<Integer>emptySet()
                    : Collections.unmodifiableSet(new TreeSet<>(supportedApiFrameworks));
            return this;
        }

        public Builder willAdAutoPlay(Boolean willAdAutoPlay) {
            this.willAdAutoPlay = willAdAutoPlay;
            return this;
        }

        public Builder willAdPlayMuted(Boolean willAdPlayMuted) {
            this.willAdPlayMuted = willAdPlayMuted;
            return this;
        }

        public NonceRequest build() {
            // This stub keeps the request only as this text, with unset fields written as "null",
            // and its loader makes the nonce as the SHA-256 of it, so equal requests give equal
            // nonces; PAL's own nonces are not a hash of these fields.
            return new NonceRequest("descriptionURL=" + descriptionURL
                    + "&iconsSupported=" + iconsSupported
                    + "&omidVersion=" + omidVersion
                    + "&omidPartnerName=" + omidPartnerName
                    + "&playerType=" + playerType
                    + "&playerVersion=" + playerVersion
                    + "&ppid=" + ppid
                    + "&videoPlayerHeight=" + videoPlayerHeight
                    + "&videoPlayerWidth=" + videoPlayerWidth
                    + "&supportedApiFrameworks=" + supportedApiFrameworks
                    + "&willAdAutoPlay=" + willAdAutoPlay
                    + "&willAdPlayMuted=" + willAdPlayMuted);
        }
    }
}
