/*
 * Handles a failed trending load on the UI thread: it shows the trending error state and then a
 * toast that matches the connection state. Unlike the search counterpart, it starts no new
 * request.
 */
package com.ralsadex.tv.tclchannel.ui.search

import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils

internal class TrendCoroutineErrorRunnable(
    val fragment: SearchFragment,
    val throwable: Throwable,
) : Runnable {
    override fun run() {
        with(fragment){
            trendingExceptionShown()
            // The network check decides which message appears.
            val label = if (Utils.isNetWorkConnected(fragment.requireContext())) {
                resources.getString(R.string.load_Most_Search_fail)
            } else {
                resources.getString(R.string.error_network_lost)
            }
            Utils.showToast(label)
            Timber.tag(SearchFragment.TAG)
            Timber.e("load_Most_Search_fail： %s", throwable.message)
        }
    }

}
