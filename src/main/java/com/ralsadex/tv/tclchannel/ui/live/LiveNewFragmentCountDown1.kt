/*
 * Runs a per-second countdown from time to zero and shows each value in playInFullTime. At zero it
 * starts the given line: a recommended line opens its prompt, and any other line is added to the
 * play list and played full screen.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

internal suspend fun LiveNewFragment.countDown1(time: Int, nowPlayingLine: ChannelLine?,
                                               epgProgram: Program?) {
    val flowCountDown = flow<Int> {
        // Emits time+1 values, each after a one-second delay, so time 3 shows 3, 2, 1, 0 over
        // about four seconds.
        for (i in time downTo 0) {
            delay(1000)
            emit(i)
        }
    }
        .onStart {
            Timber.d("countDown:  start")
            playInFullTime.text = time.toString() + ""
            hasGotoFullPlay = false
        }
        .onCompletion {
            Timber.d("countDown:  end")
        }
        .catch { e -> Timber.e(e.message ?: "Unkown Error") }

    flowCountDown.collectIndexed { index, value ->
        playInFullTime.text = (value).toString() + ""
        Timber.d("next:  " + value)
        if (value == 0) {
            // Reached only at zero, and nowPlayingLine must be non-null by then or this throws.
            nowPlayingLine!!.let {
                // type 12: recommended line
                if (it.type == 12) {
                    val currentRowIndex = programguideRoot.findLineIndexInCategory(it)
                    Timber.i(" count down type recommend,  " + currentRowIndex + " - " +
                            it.lineTitle)
                    with(nowPlayingLine) {
                        onClickPromptOuter(category, prompt!!, currentRowIndex, it)
                    }
                }
                else {
                    addChannelInPlayList(it.channel) {
                        playProgramGoFullScreen(epgProgram, 2, it, true)
                    }
                }
            }

        }
    }
}
