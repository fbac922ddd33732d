package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

/**
 * The password is encrypted with the server's RSA public key.
 */
data class SignupRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("birthday") val birthday: String,
    @SerializedName("username") val username: String,
    @SerializedName("usernameForLog") val usernameForLog: String?
)
