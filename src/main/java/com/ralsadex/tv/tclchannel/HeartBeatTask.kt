package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.analytics.events.HeartBeat

import java.util.TimerTask

class HeartBeatTask : TimerTask() {
    override fun run() {
        val topActivity = Utils.getTopActivity()
        // A heartbeat is logged on every run, even when no top activity is found.
        IdeoApp.LogFireHoseEvent(
            HeartBeat(topActivity ?: "Unknown")
        )
        IdeoApp.checkDoPlayMax()
        IdeoApp.checkPlayTimeForAddFav()
    }
}
