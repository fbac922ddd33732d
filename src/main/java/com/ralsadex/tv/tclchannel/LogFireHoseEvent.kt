package com.ralsadex.tv.tclchannel

import android.util.Log
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import kotlinx.coroutines.sync.withLock

suspend fun logFireHoseEvent(event: BaseAnalyticsEvent) {
    // The mutex keeps the add and the flush below from interleaving when several coroutines log at
    // once.
    IdeoApp.firehoseEventMutext.withLock {
        if (!DeviceProfile.kidsMode && IdeoApp.isFireHoseLogAllowed(event, IdeoApp.enableLogFirehose)) {
            // The event is queued before the readiness check so it is kept until a later flush can
            // send it.
            IdeoApp.unSendEventList.add(event)
            if (IdeoApp.isFireHoseLogReady()) {
                // Drop every queued event the analytics controller accepted
                IdeoApp.unSendEventList.removeAll {
                    IdeoApp.analyticsController?.onEvent(it) == true
                }
            }
        } else {
            Log.e("IdeoApp", "Logging ${event.action} is not allowed   ${DeviceProfile.kidsMode}")
        }
        Log.i("IdeoApp", "unsend query: " + IdeoApp.unSendEventList.size)
    }
}
