package com.ralsadex.tv.tclchannel.network.model.macro

import com.google.gson.annotations.SerializedName

/**
 * The device and ad values the server puts into the macros of a stream URL and its VAST URLs.
 */
data class StreamUrlParams(
    @SerializedName("advertising_id") val advertisingId: String,
    @SerializedName("app_domain") val appDomain: String,
    @SerializedName("app_id") val appId: String,
    @SerializedName("app_name") val appName: String,
    @SerializedName("app_store_url") val appStoreUrl: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("ccpa") val ccpa: String,
    @SerializedName("content_provider") val contentProvider: String,
    @SerializedName("coppa") val coppa: String,
    @SerializedName("device_height") val deviceHeight: String,
    @SerializedName("language") val language: String,
    @SerializedName("device_maker") val deviceMaker: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("device_type_nfl") val deviceTypeNfl: String,
    @SerializedName("device_width") val deviceWidth: String,
    @SerializedName("dnt") val dnt: String,
    @SerializedName("gdpr") val gdpr: String,
    @SerializedName("genre") val genre: List<String>,
    @SerializedName("ifa_type") val ifaType: String,
    @SerializedName("kids_mode") val kidsMode: String,
    @SerializedName("limit_ad_tracking") val limitAdTracking: String,
    @SerializedName("os") val os: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("user_agent") val userAgent: String,
    @SerializedName("google_pal") var googlePAL: String = ""
)
