package com.ralsadex.tv.tclchannel.network.model.vod

import app.tv.TvSeries
import com.google.gson.annotations.SerializedName
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

/**
 * The detail of a VOD program. VodProgram(null, null) stands for a failed load.
 */
data class VodProgram(
    @SerializedName("program") val program: Program?,
    @SerializedName("series") val series: TvSeries?
) {
    fun isValid(): Boolean = program != null
}
