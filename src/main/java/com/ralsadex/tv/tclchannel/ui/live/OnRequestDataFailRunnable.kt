/*
 * Closes the dialog, then on the main thread runs the fragment's onRequestDataFail on the IO
 * dispatcher, waits for it, and refreshes the UI from loading data.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class OnRequestDataFailRunnable(
    private val dialog: CommDialog,
    private val fragment: LiveNewFragment
) : Runnable {
    override fun run() {
        dialog.dismiss()

        // Failures in either step go to the fragment's requestDataExceptionHandler.
        CoroutineScope(Dispatchers.Main + fragment.requestDataExceptionHandler).launch {
            val job = async(Dispatchers.IO) {
                fragment.onRequestDataFail()
            }
            job.await()
            fragment.refreshUIByLoadingData()
        }
    }
}
