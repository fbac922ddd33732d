/*
 * Builds the most-searched list by running the channel and VOD trending requests concurrently,
 * then wrapping each returned item that has an order in its trending map. The two request
 * functions fill trendingChannelsResponse and trendingVodResponse, which are read only after both
 * finish. The merged list is sorted by order and published to listMutableLiveData, and then the
 * grid focus is updated on the UI thread.
 */
package com.ralsadex.tv.tclchannel.ui.search

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment.VodAndChannelDataObject
import java.util.LinkedList
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches channel and VOD trending data in parallel, merges them into [trendSearchList]
 * sorted by order, publishes the list and then updates the grid on the UI thread.
 */
internal suspend fun SearchFragment.fetchTrendingData(
    trendSearchList: LinkedList<VodAndChannelDataObject>?,
) {
    coroutineScope {
        // Clearing both responses first means a request that sets nothing leaves null rather than
        // the previous call's list.
        trendingChannelsResponse = null
        trendingVodResponse = null
        val trendingChannelListDeferred = async { requestTrendingChannelData() }
        val trendingVodListDeferred = async { requestTrendingVodData() }
        // If either request throws, awaitAll rethrows and coroutineScope cancels the other, so
        // nothing below runs.
        awaitAll(trendingChannelListDeferred, trendingVodListDeferred)
    }

    val channelList: List<Channel>? = trendingChannelsResponse
    if (channelList != null) {
        for (channelData in channelList) {
            val dataObject = VodAndChannelDataObject().apply { channel = channelData }
            // Items with no order in the map are logged and left out, so only ranked items are
            // listed.
            if (mChannelTrendingMap[channelData.bundleId]?.order != null) {
                dataObject.order = mChannelTrendingMap[channelData.bundleId]?.order ?: 0
                trendSearchList!!.add(dataObject)
            } else {
                Timber.tag(SearchFragment.TAG)
                Timber.e("requestTrendingData: mChannelTrendingMap[channel.bundleId]?.order == null")
            }
        }
    }

    val programs: List<Program>? = trendingVodResponse
    if (programs != null) {
        for (program in programs) {
            val dataObject = VodAndChannelDataObject().apply { this.program = program }
            if (mVodTrendingMap[program.bundleId]?.order != null) {
                dataObject.order = mVodTrendingMap[program.bundleId]?.order ?: 0
                trendSearchList!!.add(dataObject)
            } else {
                Timber.tag(SearchFragment.TAG)
                Timber.e("requestTrendingData: mVodTrendingMap[program.bundleId]?.order == null")
            }
        }
    }

    if (trendSearchList!!.size > 1) {
        // sortBy is stable, so channel orders 3 and 1 plus VOD order 2 become 1, 2, 3, and equal
        // orders keep channels ahead of VODs.
        trendSearchList.sortBy { it.order }
    }

    listMutableLiveData.value = trendSearchList
    // When the fragment has no activity, the grid is not updated.
    activity?.runOnUiThread { updateGridFocus(trendSearchList) }
}

/**
 * Makes the grid view focusable only when [list] has any items,
 * then updates the views' visibility.
 */
internal fun SearchFragment.updateGridFocus(list: LinkedList<VodAndChannelDataObject>) {
    // An empty list makes the grid unfocusable, so focus cannot move onto an empty grid.
    mGridView?.isFocusable = list.size > 0
    controlVisibilityShown()
}
