/*
 * Fetches the category list through blockExecute with a Cost tag. When a result arrives, it logs a
 * FetchPlaylist event and returns that result's lines. A null result skips the event and returns
 * null.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.FetchPlaylist
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Category
import com.ralsadex.tv.tclchannel.utils.Cost

import kotlinx.coroutines.CoroutineScope

/**
 * Get a list of categories.
 */

suspend fun loadCategories(topCoroutineScope: CoroutineScope): List<Category>? {
    return TCLChannelApis.blockExecute(
        call = NetworkUtils.tclChannelApiService.getCategoriesV2(),
        cost = Cost("getCategories"),
        scope = topCoroutineScope,
    )?.run {
        // If there is no top activity, the event records "Unknown" instead of failing.
        val topActivity = Utils.getTopActivity() ?: "Unknown"
        // A missing id or name is sent as an empty string, so the event always gets non-null
        // values.
        IdeoApp.LogFireHoseEvent(
            FetchPlaylist(
                topActivity,
                "channel",
                id ?: "",
                name ?: ""
            )
        )
        lines
    }
}
