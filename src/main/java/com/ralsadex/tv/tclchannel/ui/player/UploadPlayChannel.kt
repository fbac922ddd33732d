/*
 * Sends the last-watched channel to the user service and logs only the response's HTTP code; the
 * response body is ignored and nothing is returned.
 */
package com.ralsadex.tv.tclchannel.ui.player

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.LastWatchedChannelRequest
import timber.log.Timber

internal suspend fun LiveTVPlayerFragment<*>.uploadPlayChannel(data: LastWatchedChannelRequest) {
    val ideoUserService = NetworkUtils.getIdeoUserService()
    val r = ideoUserService.setLastWatchedChannel(request = data)
    val logger = Timber.Forest
    logger.tag("LivePlayerFragment")
    logger.i("setLastWatchedChannel. code=" + r.code())
}
