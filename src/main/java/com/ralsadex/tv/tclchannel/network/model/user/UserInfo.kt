package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

/**
 * available is the user's do-not-track setting; null means the user never set it.
 */
data class UserInfo(
    @SerializedName("userId") val userId: String?,
    @SerializedName("displayName") val displayName: String?,
    @SerializedName("available") val available: Boolean?
)
