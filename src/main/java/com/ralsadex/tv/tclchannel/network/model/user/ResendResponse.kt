/*
 * Response body of a resend call; errorMessage is null when absent.
 */
package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

data class ResendResponse(@SerializedName("errorMessage") val errorMessage: String?)
