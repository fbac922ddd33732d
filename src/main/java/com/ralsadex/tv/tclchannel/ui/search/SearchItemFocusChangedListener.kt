package com.ralsadex.tv.tclchannel.ui.search

import android.view.View
import androidx.leanback.widget.h0_2
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteItemBridgeAdapter

class SearchItemFocusChangedListener(private val fragment: SearchFragment) :
    FavoriteItemBridgeAdapter.OnItemFocusChangedListener {
    override fun onItemFocusChanged(
        view: View?,
        viewHolder: h0_2.a_2?,
        o: Any?,
        hasFocus: Boolean,
        position: Int
    ) {
        // Only gaining focus updates the fragment; losing focus keeps the last focused program or
        // channel, which a later click relies on.
        if (hasFocus) {
            if (o is SearchFragment.VodAndChannelDataObject) {
                o.program?.let { vodProgram ->
                    fragment.drm = vodProgram.drm
                    fragment.mVodCardData.m(vodProgram)
                    fragment.mCurrentFocusedProgram = vodProgram
                }
                o.channel?.let { channel ->
                    fragment.mChannelProgram = null
                    fragment.drm = channel.drm
                    fragment.mChannelCardData.m(channel)
                    fragment.mCurrentFocusedChannel = channel
                }
            }
        }
    }

}
