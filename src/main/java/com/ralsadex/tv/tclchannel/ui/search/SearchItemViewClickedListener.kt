/*
 * Acts on clicks in the search grid. For raw search results, it fetches the full VOD or channel
 * data by bundle id, but only while secondRequestDown is true. For resolved items, it opens the
 * VOD detail screen for a program. For a channel, it starts the channel activity only when
 * mChannelProgram is set and belongs to the clicked channel.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.util.Log
import android.view.View
import androidx.leanback.widget.Presenter
import timber.log.Timber
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteItemBridgeAdapter

class SearchItemViewClickedListener(private val fragment: SearchFragment) :
    FavoriteItemBridgeAdapter.OnItemViewClickedListener {
    override fun onItemClicked(view: View?, viewHolder: Presenter.ViewHolder?, o: Any?, position: Int) {
        o?.let { obj ->
            if (obj is SearchFragment.VodAndChannelDataObject) {
                // Search-result items are routed by their type string; a type other than "avod" or
                // "channel" does nothing.
                if (obj.isSearchResultData) {
                    if (obj.type == "avod") {
                        // A null secondRequestDown counts as false, so no request starts until the
                        // flag has been set to true.
                        if (fragment.secondRequestDown == true)
                            fragment.requestVodDataFromServer(obj.bundleId)
                    }
                    if (obj.type == "channel") {
                        if (fragment.secondRequestDown == true)
                            fragment.requestChannelDataFromServer(obj.bundleId)
                    }
                } else {
                    // An object with both a program and a channel runs both blocks, opening the
                    // VOD screen and then checking the channel.
                    obj.program?.let {
                        fragment.startVodDetailActivity(it)
                    }
                    obj.channel?.let {
                        // mChannelProgram is cleared whenever a channel gains focus, so it stays
                        // null until something fills it for that channel; the return leaves
                        // onItemClicked, not just the lambda.
                        if (fragment.mChannelProgram == null) {
                            Timber.also { l ->
                                l.tag(SearchFragment.TAG)
                                l.e("get search empty channel exception")
                            }
                            return
                        }
                        // A program whose bundleId differs from the clicked channel's is rejected,
                        // so the wrong channel is never started.
                        if (it.bundleId != fragment.mChannelProgram!!.bundleId) {
                            Timber.also { l ->
                                l.tag(SearchFragment.TAG)
                                l.e("get search empty channel error")
                            }
                            return
                        }
                        Log.i(SearchFragment.TAG, "onItemClicked: mChannelProgram" + fragment.mChannelProgram)
                        fragment.mChannelProgram?.let { program ->
                            fragment.startChannelActivity(program)
                        }
                    }
                }
            }
        }

    }

}
