/*
 * Gson target for the server's is_kids flag, read into isKids.
 */
package com.ralsadex.tv.tclchannel.network.model.policy

import com.google.gson.annotations.SerializedName

data class IsKidsResp(@SerializedName("is_kids") val isKids: Boolean)
