/*
 * Request body that sends a temporary PIN: target email, message content and username.
 */
package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

data class SendTempPinRequest(
    @SerializedName("email") val email: String,
    @SerializedName("content") val content: String,
    @SerializedName("username") val username: String
)
