/*
 * Shows the network-lost toast and then refreshes the player view, but only while the fragment is
 * attached.
 */
package com.ralsadex.tv.tclchannel.ui.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

internal suspend fun LiveTVPlayerFragment<*>.showNetworkLost(
    view: StyledPlayerView,
    program: Program,
    callback: () -> Unit
) {
    // getString needs an attached fragment.
    if (isAdded) {
        val errBody = getString(R.string.error_network_lost)
        Utils.showToast(errBody)
        refreshUI(view, program, callback)
    }
}
