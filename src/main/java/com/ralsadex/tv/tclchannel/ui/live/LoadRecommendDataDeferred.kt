/*
 * Loads recommendation data for the given start and end strings into the manager's
 * liveRecommendData.
 */
package com.ralsadex.tv.tclchannel.ui.live

internal suspend fun ProgramGuideManager<*>.loadRecommendDataDeferred(
    startString: String,
    endTimeString: String
) {
    liveRecommendData = loadRecommendData(startString, endTimeString)
}
