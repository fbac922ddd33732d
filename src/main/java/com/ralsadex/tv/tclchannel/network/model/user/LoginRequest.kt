package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

/**
 * The password is encrypted with the server's RSA public key.
 */
data class LoginRequest(
    @SerializedName("username") val email: String?,
    @SerializedName("password") val password: String
)
