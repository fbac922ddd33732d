/*
 * Handles the result of an EPG category data request for the live TV player fragment. On success
 * it records the update time, publishes the channels and the channel-to-program map into
 * Constants, then prepares the playlist again for the fragment's current program and shows the
 * controller when that finishes. Failures show a toast only when the callback was built with
 * isVisible true. Every handler returns early once the fragment is detached, so no context is
 * touched after that.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.os.SystemClock
import android.widget.Toast
import timber.log.Timber
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.live.IRequestDataCallback
import com.ralsadex.tv.tclchannel.ui.live.UICategoryItem

class ControllerVisibilityCallback(private val fragment: LiveTVPlayerFragment<*>, private val isVisible: Boolean) :
    IRequestDataCallback<UICategoryItem> {
    override fun onRequestDataDone(
        itemlist: List<UICategoryItem>,
        obj: Any?
    ) {
        if (fragment.isFragmentDetached()) return
        var oldtime = fragment.lastUpdateTime
        // The success toast appears only when lastUpdateTime is already positive, as it is after
        // an earlier success here.
        if(oldtime > 0){
            Toast.makeText(fragment.requireContext(), "Get new EPG success", Toast.LENGTH_SHORT).show()
        }
        fragment.lastUpdateTime = System.currentTimeMillis()
        Constants.channels = fragment.programGuideManager.getAllChannels()
        // A map that is not mutable is stored as null
        Constants.channelMap = fragment.programGuideManager.getChannelsProgramMap() as? MutableMap<String, List<Program>>
        fragment.mLastClickTime = SystemClock.elapsedRealtime()
        fragment.startPreparePlaylist(fragment.program!!, null){
            fragment.showController()
        }
    }

    override fun onRequestDataFail(msg: String) {
        if (fragment.isFragmentDetached()) return
        if(isVisible){
            Toast.makeText(fragment.requireContext(), "Update EPG Fail", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestDataNotSupport(msg: String) {
        Timber.w("not support, msg: $msg")
        if (fragment.isFragmentDetached()) return
        if(isVisible){
            Toast.makeText(fragment.requireContext(), "Update EPG Fail", Toast.LENGTH_LONG).show()
        }
    }
}
