/*
 * Fetches one channel by bundle id for the search fragment. It adds the id to channelList, waits
 * for requestChannelData, and takes the first entry of channelsResponse as the focused channel
 * before requesting its EPG. When the response is null or empty, it shows a failure toast on the
 * main thread. On both paths secondRequestDown is set to true, which the click listener checks
 * before it starts another request.
 */
package com.ralsadex.tv.tclchannel.ui.search

import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SearchFragment.fetchChannelDataFromServer(bundleId: String) {
    channelList.add(bundleId)
    requestChannelData()
    // A null or empty channelsResponse goes to the run branch; the let block ends with Unit, so
    // run is never reached after a channel was handled.
    channelsResponse?.takeIf { it.any() }?.let {
        // Only the first returned channel is used
        for (channel in it) {
            mChannelProgram = null
            drm = channel.drm
            mCurrentFocusedChannel = channel
            Timber.also { l ->
                l.tag(SearchFragment.TAG)
                l.i("requestChannelDataFromServer: %s", channel)
            }
            getEPGByChannelId(channel.serverId)
            secondRequestDown = true
            break
        }
    }?: run {
        secondRequestDown = true
        Timber.also { l ->
            l.tag(SearchFragment.TAG)
            l.e("requestChannelDataFromServer data exception")
        }
        // The toast must be shown on the main thread, since this suspend function may be running
        // elsewhere.
        withContext(Dispatchers.Main){
            val message: String = resources.getString(R.string.data_request_fail)
            Utils.showToast(message)
        }
    }
}
