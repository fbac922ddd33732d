/*
 * Restores view visibility, resets the heading to the most-searched label and shows a load-failure
 * toast.
 */
package com.ralsadex.tv.tclchannel.ui.search

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils

internal fun SearchFragment.onRequestTrendingFailed() {
    controlVisibilityShown()
    mostSearch?.text = resources.getString(R.string.Most_Search)
    Utils.showToast(resources.getString(R.string.load_Most_Search_fail))
}
