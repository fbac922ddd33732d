/*
 * Sends the failure's stack trace to each callback waiting on this program.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.model.livetv.Program

fun ProgramGuideManager<*>.reportProgramDetailsFailure(
    program: Program,
    e: Exception
) {
    // Removing the entry means each callback is told only once. If no entry exists, nothing
    // happens.
    mapProgramDetailsReq.remove(program.id)?.forEach { callback ->
        callback.onRequestDataFail(e.stackTraceToString())
    }
}
