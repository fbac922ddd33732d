package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whether or not the provider is set, both timers are cancelled and the dataset is re-initialised
 * before any write.
 */
private suspend fun writeToAws(callback: ICallback?, key: String, value: String) {
    when (IdeoApp.awsCognitoCredentialsProvider) {
        null -> {
            cf.a_2.a.e("aws provider  is null.")
            IdeoApp.syncCognitoTimer?.cancel()
            IdeoApp.timer?.cancel()
            IdeoApp.step4_initDataset(null)
        }
        else -> {
            cf.a_2.a.e("aws provider  is not null.")
            IdeoApp.syncCognitoTimer?.cancel()
            IdeoApp.timer?.cancel()
            IdeoApp.step4_initDataset(null)
        }
    }
    // Re-init can leave dataSet null. The write is then skipped and the callback fails on the main
    // thread.
    if (IdeoApp.dataSet == null){
        cf.a_2.a.i("Step 4: restart data set also is null")
        callback?.let {
            withContext(Dispatchers.Main){
                it.onFail(Exception("data set is null"))
            }
        }
        return
    }
    IdeoApp.dataSet?.put(key,value)
    // Stamped only after a put was issued.
    IdeoApp.lastWriteAwsTime = System.currentTimeMillis()
    cf.a_2.a.i("after do re-init ok, write data ok")
    callback?.let {
        withContext(Dispatchers.Main){
            it.onSuccess()
        }
    }
}
