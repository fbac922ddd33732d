/*
 * Records the bundle id in vodChannelList and awaits requestVodData, which fills vodResponse. The
 * first returned program becomes the current card and focus, and its detail screen is opened. With
 * no response, it logs the failure and shows a toast.
 */
package com.ralsadex.tv.tclchannel.ui.search

import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SearchFragment.fetchVodDataFromServer(bundleId: String) {
    vodChannelList.add(bundleId)
    requestVodData()
    val programs = vodResponse
    if (programs != null) {
        // Only the first program is opened
        for (program in programs) {
            drm = program.drm
            mVodCardData.value = program
            mCurrentFocusedProgram = program
            Timber.tag(SearchFragment.TAG)
            Timber.i(" requestVodDataFromServer: %s", program)
            startVodDetailActivity(program)
            secondRequestDown = true
            return
        }
    } else {
        Timber.tag(SearchFragment.TAG)
        Timber.e("requestVodDataFromServer data exception")
        secondRequestDown = true
        // The toast is switched to the main dispatcher because this suspend function may be
        // running on another one.
        withContext(Dispatchers.Main) {
            Utils.showToast(resources.getString(R.string.data_request_fail))
        }
    }
}
