/*
 * Keeps the search fragment's "current item" state in step with grid focus. When a
 * VodAndChannelDataObject gains focus, its program or channel becomes the current card and
 * supplies the drm value. The click listener later relies on this state.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.view.View
import androidx.leanback.widget.Presenter
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteItemBridgeAdapter

class SearchItemFocusChangedListener(private val fragment: SearchFragment) :
    FavoriteItemBridgeAdapter.OnItemFocusChangedListener {
    override fun onItemFocusChanged(
        view: View?,
        viewHolder: Presenter.ViewHolder?,
        o: Any?,
        hasFocus: Boolean,
        position: Int
    ) {
        // Losing focus is ignored, so the fragment keeps the state of the last item that gained
        // focus.
        if (hasFocus) {
            if (o is SearchFragment.VodAndChannelDataObject) {
                // When an object carries both a program and a channel, both blocks run and the
                // channel's drm is the one kept.
                o.program?.let { vodProgram ->
                    fragment.drm = vodProgram.drm
                    fragment.mVodCardData.value = vodProgram
                    fragment.mCurrentFocusedProgram = vodProgram
                }
                o.channel?.let { channel ->
                    fragment.mChannelProgram = null
                    fragment.drm = channel.drm
                    fragment.mChannelCardData.value = channel
                    fragment.mCurrentFocusedChannel = channel
                }
            }
        }
    }

}
