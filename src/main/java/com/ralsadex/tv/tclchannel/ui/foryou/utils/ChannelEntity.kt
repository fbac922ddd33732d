/*
 * Fetches the program guide for one channel as soon as the entity is built, and publishes the
 * first remaining program through epgProgram. The request callback chooses one of four outcomes:
 * store the channel, give up quietly, post a placeholder program, or retry. Network failures and
 * error responses go through retrygetEPGByChannelId, which shares retryCnt across attempts.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import timber.log.Timber
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * failAlsoPostProgram only affects responses that succeed but hold no usable channel or program;
 * once retries run out, the placeholder is posted regardless of it.
 */
class ChannelEntity(id: String, val failAlsoPostProgram: Boolean = false) : ProgramEntity() {
    val epgProgram = MutableLiveData<Program>()
    /**
     * Set only after a successful response whose first channel has programs; otherwise it stays
     * null.
     */
    var chl: Channel? = null

    init {
        getEPGByChannelId(id)
    }

    private var retryCnt = 0

    /**
     * Reads the last posted program, so it returns null until a program or the placeholder has
     * been posted.
     */
    override fun getBundleId(): String? {
        val epgProgram = epgProgram.value
        return epgProgram?.bundleId
    }

    // Posts a placeholder program with id "-1" so observers know the lookup failed
    private fun postFailProgramForChannel() {
        epgProgram.setValue(
            Program(
                "-1", null, null, null, 0, null, null, null, null, 0L, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, "anonymous", null, null
            )
        )
    }

    private fun getEPGByChannelId(channelId: String) {
        // Index 0 is the start and index 1 the end of the requested window; both are passed
        // straight to the API.
        val reqStringData = Utils.getEpgRequestTime(3)
        NetworkUtils.getTclChannelApiService().getEPGByChannelId(
            start = reqStringData[0],
            end = reqStringData[1],
            bundleIds = listOf(channelId)
        ).enqueue(object : Callback<List<Channel>> {
            override fun onFailure(call: Call<List<Channel>>, e: Throwable) {
                Timber.w("get epg fail. " + e.localizedMessage)
                // Transport failures are retried, unlike empty answers below, which end the lookup
                // at once.
                retrygetEPGByChannelId(channelId)
            }

            override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {
                if (response.isSuccessful) {
                    // An empty or missing body is treated as a final answer, so there is no retry,
                    // only the optional placeholder.
                    val list = response.body() as List<Channel>?
                    if (list.isNullOrEmpty()) {
                        Timber.w("get epg channel fail. $channelId    " + reqStringData[0] + "-" + reqStringData[1])
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                        return
                    }
                    // Only the first channel is used, since the request names a single bundle id.
                    val chl = list.first()
                    if (chl.programs.isNullOrEmpty()) {
                        Timber.w("get epg channel.program fail. $channelId   " + reqStringData[0] + "-" + reqStringData[1])
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                        return
                    }
                    this@ChannelEntity.chl = chl
                    // Programs are trimmed against the current clock before one is picked, so the
                    // result depends on when the response arrives.
                    chl.filterStartTime(System.currentTimeMillis())
                    chl.updateForApiProgramlistByChannelIds()
                    val program = chl.programs?.first()
                    if (program != null) {
                        if (chl.media != null && chl.media != program.media) {
                            Timber.e("channel. url not same with program! chl:" + chl.bundleId)
                            // Timber.tag applies only to the next log call, which is why it is set
                            // again before the second line.
                            Timber.tag("MEDIA")
                            Timber.d("channel.url: " + chl.media + ", media:" + program.media + "  ")
                            Timber.tag("MEDIA")
                            Timber.d("### " + call.request().url + "  ")
                        }

                        // A non-empty channel media value overrides the program's own, so playback
                        // follows the channel.
                        if (!TextUtils.isEmpty(chl.media)) {
                            program.media = chl.media
                        }
                        // Both caches are updated before epgProgram is posted.
                        ChannelManager.instance.addItem(chl, false)
                        HistoryManager.getInstance().addCachedChlForHistory(chl)
                        // setValue needs the main thread, which is where Retrofit delivers
                        // callbacks on Android by default.
                        epgProgram.value = program
                    } else {
                        Timber.w("get epg channel, playing program fail,no playing program.")
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                    }
                } else {
                    Timber.e("EPG API error")
                    retrygetEPGByChannelId(channelId)
                }
            }
        })
    }

    // Retries up to five times, then reports the failure
    private fun retrygetEPGByChannelId(channelId: String) {
        // retryCnt is checked before it is incremented. Counts 0 to 4 pass, so there are five
        // retries; on the sixth failure the count is 5 and the placeholder is posted.
        if (retryCnt++ < 5) {
            getEPGByChannelId(channelId)
        } else {
            postFailProgramForChannel()
        }
    }
}
