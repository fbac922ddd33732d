/*
 * Links a favorite-add request to the local favorite cache. On success it adds the program to
 * ProgramGuideManager's shared favoriteManager unless it is already listed, then forwards the
 * result to the wrapped callback.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.annotation.SuppressLint
import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.callback.ICallback

class AddFavChannelCallback(val program: Program, val callback: ICallback?) : ICallback {

    override fun onFail(e: Exception? , code :Int) {
        this.callback?.onFail(e)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onSuccess() {
        val exist =
            ProgramGuideManager.favoriteManager.isFav(program.bundleId!!,false)
        // If the program is already cached, the cache is left alone, but success is still
        // forwarded so the caller can finish.
        if (exist) {
            // has exist ignore.
            Timber.i("sync callback,has exist  in fav list, ignore do notify.,")
            callback?.onSuccess()
            return
        }
        ProgramGuideManager.favoriteManager.addFavVodtoCache(program)
        callback?.onSuccess()
    }
}
