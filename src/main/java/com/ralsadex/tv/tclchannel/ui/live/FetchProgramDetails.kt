/*
 * Starts an asynchronous request for a program's details, and the callback built from this manager
 * and the program handles the reply. If enqueue itself throws, the error is logged and the
 * program's waiting callbacks get the failure on the main thread.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber

import com.ralsadex.tv.tclchannel.network.model.livetv.Program

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Call

suspend fun ProgramGuideManager<*>.fetchProgramDetails(
    callProgramDetail: Call<List<Program>>,
    program: Program,
) {
    try {
        callProgramDetail.enqueue(
            RequestGetProgramDetailsCallback(this, program)
        )
    } catch (e: Exception) {
        Timber.e("get epg program detail fail. ${e.stackTraceToString()}")
        // The failure report runs on Main, so the waiting UI callbacks are called on the main
        // thread.
        withContext(Dispatchers.Main) {
            reportProgramDetailsFailure(program, e)
        }
    }
}
