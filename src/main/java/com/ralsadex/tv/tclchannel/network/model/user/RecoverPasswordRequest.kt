/*
 * Request body for password recovery: the account email and a long timestamp.
 */
package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

data class RecoverPasswordRequest(
    @SerializedName("email") val email: String,
    @SerializedName("timestamp") val timestamp: Long
)
