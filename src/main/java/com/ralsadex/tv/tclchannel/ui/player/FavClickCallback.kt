/*
 * Handles the result of removing a channel from favorites for the live TV player fragment. On
 * success it updates PlayerManager state for the channel's bundle id. If that channel is still the
 * one shown, it switches the fav icon to its not-favorite image. On failure it logs and shows a
 * toast unless the fragment is going away.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.widget.Toast
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.callback.ICallback

class FavClickCallback(private val currentChannel: Channel, private val fragment: LiveTVPlayerFragment<*>) :
    ICallback {

    override fun onSuccess() {
        currentChannel.bundleId?.let{
            // The flag is set only when PlayerManager reports a duplicate program for this bundle
            // id.
            if(PlayerManager.instance.getIsDuplicateProgramForChl(it)){
                Timber.i("un fav not notice for fav $it")
                PlayerManager.instance.setHasNoticeForAddFav(it, true)
            }else{
                Timber.i("un fav but not current playing . unfav.id $it")
            }
        }
        if(fragment.isFragmentDetached()) return
        if (currentChannel.bundleId ==
            fragment.showingChannel?.bundleId
        ) {
            fragment.favImage!!
                .setImageResource(
                    R.drawable.livetv_play_fav_channel_ic_not_fav_nor)
        }
    }

    override fun onFail(ex: Exception?, t: Int) {
        Timber.e("del fal fail.  ex: " + ex + ", t:" + t)
        if (fragment.isRemoving || fragment.isDetached || fragment.context == null) {
            return
        }
        Toast.makeText(
            fragment.context,
            R.string.del_from_favorites_fail, Toast.LENGTH_LONG
        ).show()
    }

}
