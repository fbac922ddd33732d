/*
 * Passes the player view, program and refreshUiCallback to refreshUI exactly as the other refresh
 * tasks do, only while isAdded holds.
 */
package com.ralsadex.tv.tclchannel.ui.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

internal suspend fun LiveTVPlayerFragment<*>.showProgramLoadError(
    playerView: StyledPlayerView,
    program: Program,
    refreshUiCallback: (()->Unit)
){
    if(isAdded){
        refreshUI(
            playerView,
            program,
            refreshUiCallback
        )
    }
}
