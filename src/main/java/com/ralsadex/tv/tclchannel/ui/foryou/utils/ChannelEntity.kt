package com.ralsadex.tv.tclchannel.ui.foryou.utils

import android.text.TextUtils
import androidx.lifecycle.o_2
import cf.a_2
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import ye.a0_2
import ye.b_2
import ye.d

/**
 * Constructing the entity starts the EPG request at once. failAlsoPostProgram only controls the
 * empty-result cases; exhausted retries post the placeholder regardless.
 */
class ChannelEntity(id: String, val failAlsoPostProgram: Boolean = false) : ProgramEntity() {
    val epgProgram = o_2<Program>()
    var chl: Channel? = null

    init {
        getEPGByChannelId(id)
    }

    private var retryCnt = 0

    override fun getBundleId(): String? {
        val epgProgram = epgProgram.d()
        return epgProgram?.bundleId
    }

    // Posts a placeholder program with id "-1" so observers know the lookup failed
    private fun postFailProgramForChannel() {
        epgProgram.m(
            Program(
                "-1", null, null, null, 0, null, null, null, null, 0L, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, "anonymous", null, null
            )
        )
    }

    private fun getEPGByChannelId(channelId: String) {
        // Element 0 is sent as the start time and element 1 as the end time.
        val reqStringData = Utils.getEpgRequestTime(3)
        NetworkUtils.getTclChannelApiService().getEPGByChannelId(
            startTime = reqStringData[0],
            endTime = reqStringData[1],
            channelIds = a7.a_2.L(channelId)
        ).x(object : d {
            override fun onFailure(call: b_2, e: Throwable) {
                a_2.a.w("get epg fail. " + e.localizedMessage)
                retrygetEPGByChannelId(channelId)
            }

            override fun onResponse(call: b_2, response: a0_2) {
                // Only transport failures and unsuccessful responses retry; a successful but empty
                // channel or program list is final.
                if (response.a()) {
                    val list = response.b as List<Channel>?
                    if (list.isNullOrEmpty()) {
                        a_2.a.w("get epg channel fail. $channelId    " + reqStringData[0] + "-" + reqStringData[1])
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                        return
                    }
                    val chl = list.first()
                    if (chl.programs.isNullOrEmpty()) {
                        a_2.a.w("get epg channel.program fail. $channelId   " + reqStringData[0] + "-" + reqStringData[1])
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                        return
                    }
                    this@ChannelEntity.chl = chl
                    // Programs are filtered by the current time before first() picks the one that
                    // is handed out.
                    chl.filterStartTime(System.currentTimeMillis())
                    chl.updateForApiProgramlistByChannelIds()
                    val program = chl.programs?.first()
                    if (program != null) {
                        // A mismatch is only logged; the channel's non-empty media then replaces
                        // the program's media below.
                        if (chl.media != null && chl.media != program.media) {
                            a_2.a.e("channel. url not same with program! chl:" + chl.bundleId)
                            a_2.a.a("MEDIA")
                            a_2.a.d("channel.url: " + chl.media + ", media:" + program.media + "  ")
                            a_2.a.a("MEDIA")
                            a_2.a.d("### " + call.n().a + "  ")
                        }

                        if (!TextUtils.isEmpty(chl.media)) {
                            program.media = chl.media
                        }
                        // The channel is cached and recorded for history before the program
                        // reaches epgProgram.
                        ChannelManager.getInstance().addItem(chl, false)
                        HistoryManager.getInstance().addCachedChlForHistory(chl)
                        epgProgram.m(program)
                    } else {
                        a_2.a.w("get epg channel, playing program fail,no playing program.")
                        if (failAlsoPostProgram) {
                            postFailProgramForChannel()
                        }
                    }
                } else {
                    a_2.a.e("EPG API error")
                    retrygetEPGByChannelId(channelId)
                }
            }
        })
    }

    // Retries up to five times, then reports the failure
    private fun retrygetEPGByChannelId(channelId: String) {
        // Post-increment lets counts 0 to 4 retry, so there are six requests at most. The sixth
        // failure posts the placeholder even when failAlsoPostProgram is false.
        if (retryCnt++ < 5) {
            getEPGByChannelId(channelId)
        } else {
            postFailProgramForChannel()
        }
    }
}
