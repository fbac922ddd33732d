/*
 * Gson models of one search page: a page count, then a data block with source type, text and
 * items, each item giving a bundle id, small horizontal poster and type, all of them nullable.
 */
package com.ralsadex.tv.tclchannel.network.model.search

import com.google.gson.annotations.SerializedName

/**
 * One page of search results.
 */
data class SearchResponse(
    @SerializedName("total_pages") val totalPages: Int?,
    @SerializedName("data") val data: SearchData?
)

data class SearchData(
    @SerializedName("source_type") val sourceType: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("items") val items: List<SearchItem>?
)

data class SearchItem(
    @SerializedName("bundle_id") val bundleId: String?,
    @SerializedName("poster_h_small") val posterHSmall: String?,
    @SerializedName("type") val type: String?
)
