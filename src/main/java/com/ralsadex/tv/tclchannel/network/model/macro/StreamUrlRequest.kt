package com.ralsadex.tv.tclchannel.network.model.macro

import com.google.gson.annotations.SerializedName

/**
 * Asks the server to fill the macros of a stream URL and its VAST URLs.
 */
data class StreamUrlRequest(
    @SerializedName("bundle_id") val bundleId: String,
    @SerializedName("params") val params: StreamUrlParams,
    @SerializedName("source") val source: String,
    @SerializedName("stream_url") val streamUrl: String,
    @SerializedName("type") val type: String,
    @SerializedName("vast_urls") val vastUrls: List<String>?,
    @SerializedName("content_id") val contentId: String = ""
)
