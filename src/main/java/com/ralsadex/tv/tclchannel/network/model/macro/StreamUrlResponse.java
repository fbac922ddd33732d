package com.ralsadex.tv.tclchannel.network.model.macro;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A stream URL and VAST URLs with their macros filled. hasConvert tells whether the server did
 * the filling or the original URLs came back.
 */
public final class StreamUrlResponse {
    @SerializedName("stream_url")
    private String streamUrl;
    @SerializedName("vast_urls")
    private List<String> vastUrls;
    private boolean hasConvert;

    public StreamUrlResponse(String streamUrl, List<String> vastUrls, boolean hasConvert) {
        this.streamUrl = streamUrl;
        this.vastUrls = vastUrls;
        this.hasConvert = hasConvert;
    }

    public final String getStreamUrl() {
        return this.streamUrl;
    }

    public final List<String> getVastUrls() {
        return this.vastUrls;
    }

    public final boolean getHasConvert() {
        return this.hasConvert;
    }

    public final void setHasConvert(boolean hasConvert) {
        this.hasConvert = hasConvert;
    }

}
