package com.ralsadex.tv.tclchannel.utils

import android.os.SystemClock
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * A timing logger: logs how many ms passed between start (or the creation) and end.
 */
class Cost(private val name: String) {
    private var startTime = SystemClock.elapsedRealtime()

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun end() {
        Timber.tag(TAG).i("$name cost ${SystemClock.elapsedRealtime() - startTime} ms")
    }

    companion object {
        private const val TAG = "Cost"
        private val costs = ConcurrentHashMap<String, Cost>()

        fun start(tag: String) {
            costs[tag] = Cost(tag)
        }

        fun end(tag: String) {
            costs.remove(tag)?.end()
        }
    }
}
