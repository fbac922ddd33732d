package com.ralsadex.tv.tclchannel.network.model.user

import com.google.gson.annotations.SerializedName

/**
 * One QR login event from the SSE connection. With code 200, content is the JSON of a
 * ContentWebQrLoginResp.
 */
data class QRMsgData(
    @SerializedName("code") val code: Int,
    @SerializedName("content") val content: String?
)
