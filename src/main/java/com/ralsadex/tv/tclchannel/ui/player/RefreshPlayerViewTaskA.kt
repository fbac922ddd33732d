/*
 * Calls refreshUI with the player view, program and refreshUiCallback, but only while the fragment
 * is added.
 */
package com.ralsadex.tv.tclchannel.ui.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

internal suspend fun LiveTVPlayerFragment<*>.applyProgramDetails(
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
