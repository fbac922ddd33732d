/*
 * Forwards the player view, program and refreshUiCallback to refreshUI, like applyProgramDetails,
 * and does nothing when the fragment is not added.
 */
package com.ralsadex.tv.tclchannel.ui.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

internal suspend fun LiveTVPlayerFragment<*>.showNoProgramDetails(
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
