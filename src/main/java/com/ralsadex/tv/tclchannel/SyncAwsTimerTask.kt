package com.ralsadex.tv.tclchannel

import java.util.TimerTask

/**
 * The Timer calls this on its own thread, not the main thread.
 */
class SyncAwsTimerTask : TimerTask() {
    override fun run() {
        IdeoApp.trySyncAwsDataset()
    }
}
