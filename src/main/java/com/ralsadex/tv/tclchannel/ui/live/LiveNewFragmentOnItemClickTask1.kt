/*
 * Click callback for a recommended channel. Given the selected schedule, it logs a recommend click
 * event built from the channel and the list position, then adds the channel to the play list and
 * opens that program full screen.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.Click
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

internal class LiveNewFragmentOnItemClickTask1(private val channel: Channel?,
                                              private val fragment: LiveNewFragment,
                                              private val position: Int)
    : (Program) -> Unit {
    override fun invoke(innerSchedule: Program) {

        // With a null channel the click does nothing and no event is logged.
        channel?.let {channel ->
            // Analytics data
            val clickEventPositionInfo = fragment.packageRecommendEventPosInfo(position,
                    channel.recommendType ?: "")

            // A missing bundleId is sent as an empty string.
            val clickRecommend = Click(fragment.javaClass.simpleName,
                    channel.bundleId ?: "", clickEventPositionInfo,
                    channel.name, "channel", BaseAnalyticsEvent.EVENT_CATEGORY_RECOMMEND)
            IdeoApp.LogFireHoseEvent(clickRecommend)
            fragment.addChannelInPlayList(channel) {
                fragment.goFullScreen(channel, innerSchedule,
                        clickEventPositionInfo, 1)
            }
        }
    }
}
