package com.ralsadex.tv.tclchannel

import cf.Logger2
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import kotlin.coroutines.Continuation

/**
 * Resumes a suspended caller; a continuation resumes only once, so only one callback may fire.
 */
class SyncDataSetCallback(private val continuation: Continuation<Unit>) : ICallback {
    /**
     * A null exception still fails the caller, with a generic one.
     */
    override fun onFail(e: Exception?, token: Int) {
        Logger2.tag("AWSTCL")
        Logger2.e("syncDataSet resume fail ex:$e, $token!")
        // 呼叫 resumeWith 返回异常结果
        continuation.resumeWith(Result.failure(e ?: Exception("Unknown")))
    }

    override fun onSuccess() {
        Logger2.tag("AWSTCL")
        Logger2.d("syncDataSet done resume !")
        // 表示一个无返回值的操作，在Kotlin中使用Unit表示
        continuation.resumeWith(Result.success(Unit))
    }
}
