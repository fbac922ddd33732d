/*
 * Runs on the UI thread after a search coroutine fails, once SearchCoroutineExceptionHandler posts
 * it. It marks the data request as finished. When the network is up, it sets result type 2 and
 * requests trending content under a no-match heading. Otherwise it reports lost connection.
 */
package com.ralsadex.tv.tclchannel.ui.search

import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils

internal class SearchCoroutineErrorRunnable(
                                            val fragment: SearchFragment,
                                            val throwable: Throwable,
) : Runnable{
    override fun run() {
        with(fragment) {
            controlVisibilityShown()
            dataRequestDown = true
            val label = if (Utils.isNetWorkConnected(fragment.requireContext())) {
                searchResultType = 2
                fragment.requestTrending()
                mostSearch?.text = resources.getString(R.string.no_results_matching)
                resources.getString(R.string.load_Search_content_fail)
            } else {
                resources.getString(R.string.error_network_lost)
            }
            Utils.showToast(label)
            Timber.tag(SearchFragment.TAG)
            Timber.e("load_Search_content_fail： %s", throwable.message)
        }
    }

}
