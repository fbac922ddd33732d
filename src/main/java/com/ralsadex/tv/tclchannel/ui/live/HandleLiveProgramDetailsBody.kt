/*
 * Turns a program-detail response into notifications for the callbacks waiting in
 * mapProgramDetailsReq under data.id. A missing, unsuccessful or empty response reports an error
 * to them. A usable response copies the description and images into data before reporting the
 * result.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

// Pending detail requests for the program are answered on the main thread.
internal suspend fun ProgramGuideManager<*>.handleLiveProgramDetailsBody(
    response: Response<List<Program>>?,
    data: Program
) {
    // A null response and a non-2xx response both count as failures. The error body is read on the
    // calling dispatcher.
    if (response === null || response.isSuccessful == false) {
        val err = response?.errorBody()?.string() ?: "unknow error"
        Timber.e("get epg program detail fail. $err")
        withContext(Dispatchers.Main) {
            val list = mapProgramDetailsReq.remove(data.id)
            list?.forEach {
                it.onRequestDataFail(err)
            }
        }
    } else {
        val body = response.body()
        // An empty list is reported as a missing program.
        if (body === null || body.isEmpty()) {
            Timber.e("get epg program detail fail. list is empty.")
            withContext(Dispatchers.Main) {
                val list = mapProgramDetailsReq.remove(data.id)
                list?.forEach {
                    it.onRequestDataFail("no exist program.")
                }
            }
        } else {
            // Only the first element is used. If it is null, no waiter is notified and the entry
            // stays in mapProgramDetailsReq.
            val guideProgram = body.get(0)
            // copy result.
            if (guideProgram != null) {
                // data is updated before the switch to Main, so it is already filled in when the
                // callbacks run.
                data.desc = guideProgram.desc;
                data.phSmall = guideProgram.phSmall
                data.phMedium = guideProgram.phMedium
                data.phLarge = guideProgram.phLarge

                val list = mutableListOf<Program>()
                list.add(guideProgram)

                withContext(Dispatchers.Main) {
                    // Removing the list means a repeated response for the same id finds no one
                    // left to notify.
                    val callbacks = mapProgramDetailsReq.remove(data.id)
                    callbacks?.forEach {
                        it.onRequestDataDone(list)
                    }
                }
            }
        }
    }
}
