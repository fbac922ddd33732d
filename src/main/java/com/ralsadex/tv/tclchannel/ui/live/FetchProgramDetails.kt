package com.ralsadex.tv.tclchannel.ui.live

import af.c_2

import com.ralsadex.tv.tclchannel.network.model.livetv.Program

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ye.b_2

suspend fun ProgramGuideManager<*>.fetchProgramDetails(
    callProgramDetail: b_2,
    program: Program,
) {
    try {
        callProgramDetail.x(
            RequestProgramDetailsCallback(this, program)
        )
    } catch (e: Exception) {
        cf.a_2.a.e("get epg program detail fail. ${c_2.L(e)}")
        // Pending callbacks for this program are failed on the main dispatcher, not the caller's
        // context.
        withContext(Dispatchers.Main) {
            reportProgramDetailsFailure(program, e)
        }
    }
}
