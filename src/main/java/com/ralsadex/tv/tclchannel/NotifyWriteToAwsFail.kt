package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.callback.ICallback

/**
 * This always reports the same data-set-is-null failure; a null callback is ignored.
 */
suspend fun notifyWriteToAwsFail(callback: ICallback?) {
    callback?.onFail(Exception("data set is null"))
}
