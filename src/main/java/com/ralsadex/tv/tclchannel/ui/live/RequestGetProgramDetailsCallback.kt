/*
 * Retrofit callback for a single program-detail request. A transport failure notifies the
 * program's waiting callbacks directly with the stack trace text. Any HTTP response, successful or
 * not, is handed to manager.handleLiveProgramDetails.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestGetProgramDetailsCallback(val manager: ProgramGuideManager<*>, val program: Program) :
    Callback<List<Program>> {
    override fun onFailure(call: Call<List<Program>>, t: Throwable) {
        Timber.e("get epg program detail fail. " + t.localizedMessage)
        // The waiting list is removed rather than read, so each waiter is notified at most once.
        val list = manager.mapProgramDetailsReq.remove(program.id)
        list?.forEach {
            it.onRequestDataFail(t.stackTraceToString())
        }
    }

    override fun onResponse(call: Call<List<Program>>, response: Response<List<Program>>) {
        manager.handleLiveProgramDetails(response, program)
    }
}
