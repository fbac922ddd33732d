/*
 * Closes the notice dialog, then has the fragment refresh its UI from loading data.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.ui.tab.CommDialog

class SetStateRunnable(private val noticeDialog: CommDialog, private val fragment: LiveNewFragment) :
    Runnable {
    override fun run() {
        noticeDialog.dismiss()
        fragment.refreshUIByLoadingData()
    }
}
