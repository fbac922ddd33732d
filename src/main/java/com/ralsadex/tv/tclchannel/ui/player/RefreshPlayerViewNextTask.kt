/*
 * Fetches details for one program from the channel API, copies description, genre and image into
 * the given Program, and then updates the player view on the main thread. Each run ends in one of
 * four UI calls: details applied, no details, load error, or network lost. The request runs on the
 * caller's dispatcher, and only the UI calls switch to Main.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.util.Log
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun LiveTVPlayerFragment<*>.refreshPlayerViewNextTask(
    program: Program,
    view: StyledPlayerView,
    callback: () -> Unit
) {
    try {
        val result = NetworkUtils.getTclChannelApiService().getProgramSuspend(
            bundleIds = program.id)
        if (result.isSuccessful) {
            val progList = result.body()
            // An empty or null body, or a null first element, counts as no details; only the first
            // entry is used.
            if (progList?.isNotEmpty() == true && progList[0] != null) {
                val prog = progList[0]!!
                val logger = Timber.Forest
                logger.d("get details epg: " + Gson().toJson(prog))
                logger.i("get details epg ok." + prog.bundleId + "  " + prog.channelId
                    + "," + program.id + " " + program.bundleId)
                program.desc = prog.desc
                program.genre = prog.genre
                Program.updateProgramImage(program, prog)

                logger.i("prog:" + program.bundleId + ", " + program.bundleId +  ", " + program.desc)
                withContext(Dispatchers.Main) {
                    applyProgramDetails(view, program, callback)
                }
            } else {
                withContext(Dispatchers.Main) {
                    showNoProgramDetails(view, program, callback)
                }
                val logger2 = Timber.Forest
                logger2.tag("LivePlayerFragment")
                logger2.e("get program detail is null")
            }
        } else {
            withContext(Dispatchers.Main) {
                showProgramLoadError(view, program, callback)
            }
            Log.e("LivePlayerFragment", "get program detail failed")
        }
    } catch (e: Exception) {
        Log.e("LivePlayerFragment", "get program detail ex: $e")
        withContext(Dispatchers.Main) {
            showNetworkLost(view, program, callback)
        }
    }
}
