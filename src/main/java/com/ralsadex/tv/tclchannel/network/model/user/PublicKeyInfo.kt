package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

/**
 * The Base64 RSA public key that passwords are encrypted with.
 */
data class PublicKeyInfo(@SerializedName("publicKey") val publicKey: String?)
