/*
 * Uses FavoriteItemBridgeAdapter for search results, constructed with true, and swaps in click and
 * focus listeners that act on this SearchFragment.
 */
package com.ralsadex.tv.tclchannel.ui.search

import androidx.leanback.widget.ArrayObjectAdapter
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteItemBridgeAdapter

class SearchItemBridgeAdapter(presenter: ArrayObjectAdapter, private val fragment: SearchFragment) :
    FavoriteItemBridgeAdapter(presenter, true) {

    /**
     * Each call returns a new listener instance bound to the same fragment.
     */
    override fun getOnItemViewClickedListener(): OnItemViewClickedListener =
        SearchItemViewClickedListener(fragment)

    override fun getOnItemFocusChangedListener(): OnItemFocusChangedListener =
        SearchItemFocusChangedListener(fragment)

}
