package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.callback.ICallback

/**
 * Writes nothing. It only reports whether dataSet exists, on the caller's thread.
 */
internal suspend fun writeToMultiAws(callback: ICallback?) {
    if (IdeoApp.dataSet == null){
        callback?.onFail(Exception("data set is null"))
        return
    }


    callback?.onSuccess()
}
