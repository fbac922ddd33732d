/*
 * Runs after a favorite VOD item is deleted. On success it drops the program from
 * favoriteManager's cache, logs, and forwards success. On failure it passes the exception on.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.callback.ICallback

class DelFavVodCallback(val program: Program, val callback: ICallback?) : ICallback {

    override fun onFail(e: Exception? , code :Int) {
        Timber.tag("AWSTCL")
        Timber.e("del fav channel fail")
        callback?.onFail(e)
    }

    override fun onSuccess() {
        // A null bundleId throws here, before the log call or the callback.
        ProgramGuideManager.favoriteManager.removeFavVodFromCache(program.bundleId!!)
        Timber.tag(ProgramGuideManager.TAG)
        Timber.i(" del vod , " + program.bundleId + ", " + program.title)
        callback?.onSuccess()
    }

}
