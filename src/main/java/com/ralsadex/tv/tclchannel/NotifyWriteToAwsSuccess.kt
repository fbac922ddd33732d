package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.callback.ICallback

/**
 * A null callback makes this a no-op; nothing here suspends.
 */
suspend fun notifyWriteToAwsSuccess(callback: ICallback?) {
    callback?.onSuccess()
}
