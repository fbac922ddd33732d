/*
 * Turns analytics events into pipe-joined text records, queues them with a Kinesis Firehose
 * recorder, and submits the queue from a background coroutine. onEvent builds an ordered field map
 * in either the exposure layout or the general layout, picks the target stream, and hands the map
 * to sendRecord. sendRecord saves the record and decides whether and when to submit. Between calls
 * the instance keeps the previous page and the current channel, movie and stream ids, so a later
 * event's fields depend on the order in which earlier events arrived. The companion supplies the
 * shared session id, the common fields and the debug table printer.
 */
package com.ralsadex.tv.tclchannel.analytics.impl

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import app.auth.CognitoProviderSource
import timber.log.Timber
import com.amazonaws.logging.LogFactory
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.AigcSelectStart
import com.ralsadex.tv.tclchannel.analytics.events.AigcStart
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.ChannelStart
import com.ralsadex.tv.tclchannel.analytics.events.HeartBeat
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.analytics.events.StreamEnd
import com.ralsadex.tv.tclchannel.analytics.events.StreamPause
import com.ralsadex.tv.tclchannel.analytics.events.StreamResume
import com.ralsadex.tv.tclchannel.analytics.events.StreamStart
import com.ralsadex.tv.tclchannel.analytics.events.VODStart
import com.ralsadex.tv.tclchannel.analytics.types.EventAnalytics
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Report all analytics to Kinesis Firehose server
 */
class FirehoseAnalytics(private val context: Context, private val cognitoCredentials: CognitoProviderSource) : EventAnalytics {
    /**
     * Persists records under the app cache directory until submitAllRecords sends them; it is
     * built once in init with the Cognito credentials provider.
     */
    private val firehoseRecorder : KinesisFirehoseRecorder?
    private var countryCode : String?

    private var prevPage = "Unknown"
    /**
     * These three ids are set from stream and channel events in onEvent and read back for player
     * heartbeats and the extraInfo2 stream id.
     */
    private var currentChannelId = ""
    private var currentMovieId = ""
    private var currentStreamId = ""

    init {
        // stop AWS sdk print log
        LogFactory.setLevel(LogFactory.Level.ERROR)

        Timber.i("init fire hose event.")

        val credentialsProvider = cognitoCredentials.credentialsProvider
        firehoseRecorder = KinesisFirehoseRecorder(
            IdeoApp.appContext.cacheDir!!,
            Constants.FIREHOSE_DEFAULT_REGION,
            credentialsProvider
        )

        // Read once at construction, so a country code stored later is not seen by this instance;
        // a missing code becomes an empty field.
        countryCode = if (!TextUtils.isEmpty(IdeoApp.getStringData("countryCode"))) IdeoApp.getStringData("countryCode") else ""
        // Timber tags apply only to the next log call, so this tag covers just the country log
        // below.
        Timber.tag("KinesisSender")
        Timber.i("countryCode: %s", countryCode)
    }

    /**
     * Get channel id of the current channel stream.
     */
    private fun getCurrentChannelId(event: BaseAnalyticsEvent): String {
        // For stream events the channelId field holds the stream kind, and only a "channel" stream
        // counts as a channel, whose id then comes from movieId; e.g. StreamPause with channelId
        // "channel" and movieId "42" gives "42", while a "vod" stream gives "".
        return when (event) {
            is ChannelStart -> {
                event.channelId
            }
            is AigcStart, is AigcSelectStart -> {
                return event.channelId
            }
            is StreamStart, is StreamPause, is StreamResume, is StreamEnd -> {
                if ("channel" == event.channelId) event.movieId else ""
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Get movie id of vod stream.
     */
    private fun getCurrentMovieId(event: BaseAnalyticsEvent): String {
        // Mirrors getCurrentChannelId: a "vod" stream yields its movieId, and every event other
        // than VODStart or a vod stream event yields "".
        return when (event) {
            is VODStart -> {
                event.movieId
            }
            is StreamStart, is StreamPause, is StreamResume, is StreamEnd -> {
                if ("vod" == event.channelId) event.movieId else ""
            }
            else -> {
                ""
            }
        }
    }

    private fun getFireHoseStreamAddr(type: Int): String {
        // Exposure events index the address table by their own type; any other type falls back to
        // entry 0.
        return if (type == Constants.FIREHOSE_STREAM_TYPE_EXPOSURE) {
            Constants.FIREHOSE_STREAM_ADDR[type]
        } else {
            Constants.FIREHOSE_STREAM_ADDR[0]
        }
    }

    /**
     * Only values are sent, in map iteration order, so a field's position in the line is its
     * column; the maps from onEvent are linked maps, so that order is the insertion order.
     */
    private fun sendRecord(map: Map<String, String>, dataStream: String, addExposure: Boolean) {
        // values are joined by '|', so any '|' inside a value is replaced
        val recordString = map.values.joinToString("|") { it.replace("|", "-") } + System.lineSeparator()

        // print all record.
        if (DebugSwitchs.debugFlag() || !ENABLE_PUSH_SERVER) {
            printMapAsTable(map)
        }

        if (ENABLE_PUSH_SERVER) {
            // The record is saved before the throttle check, so an exposure skipped below is still
            // stored and goes out with the next submitAllRecords.
            firehoseRecorder?.saveRecord(recordString, dataStream)

            // 曝光事件最多2.4秒内发起一次请求
            if (addExposure && SystemClock.elapsedRealtime() - longLastPush < 2400) {
                Timber.i("delay push event... ")
                return
            }

            // 聚合日志，如果曝光事件就延迟2.5秒发送
            longLastPush = SystemClock.elapsedRealtime()
            // Example: exposures arrive at t=1000 and t=2000 ms. The first sets longLastPush to
            // 1000 and submits at about 3500. The second only saves (1000 ms < 2400) and rides
            // along with that submit. Non-exposure events also reset longLastPush but submit at
            // once.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    if (addExposure) {
                        delay(2500)
                    }
                    firehoseRecorder?.submitAllRecords()
                } catch (e: Exception) {
                    // Errors here are only logged; onEvent has already returned true by then.
                    Log.e("KinesisSender", "Record sending failure")
                }
            }
        } else {
            Log.i("Kinesis", "disable push  event to server.")
        }
    }

    /**
     * Shared across calls to throttle exposure submissions; starting at 0 lets the first exposure
     * pass the check.
     */
    private var longLastPush = 0L

    /**
     * Writes the exposure layout in a fixed order, which fixes its column order: device and
     * session fields first, then event fields. movieId is sent as bundleId, channelId as position,
     * and the numeric category is used rather than categoryName.
     */
    fun fillParamsForAddExpoureEvent(event: BaseAnalyticsEvent, params: MutableMap<String, String>) {
        params["timestamp"] = System.currentTimeMillis().toString()
        params["LogVersion"] = event.version.toString()
        params["sessionId"] = sessionId // generated every app started.
        params["deviceMaker"] = Build.MANUFACTURER
        params["deviceModel"] = Build.PRODUCT
        params["deviceType"] = FlavorConstants.TYPE_TV
        params["version"] = "3.3.5.649_android"
        params["countryInfo"] = countryCode.toString()
        params["deviceId"] = IdeoApp.getDeviceId()
        params["dataId"] = dataId
        // add exponure log
        params["eventType"] = "event"
        params["pageTitle"] = event.page
        params["eventCategory"] = event.category.toString()
        params["eventAction"] = event.action
        params["bundleId"] = event.movieId
        params["bundleType"] = event.bundleType
        params["bundleType2"] = event.bundleType2
        params["position"] = event.channelId
        params["contentName"] = event.name
        params["adid"] = event.adId
        params["extraInfo1"] = event.extraInfo1
        params["extraInfo2"] = event.extraInfo2
        params["extraInfo3"] = event.extraInfo3
    }

    /**
     * prepare data field and send record.
     */
    override fun onEvent(event: BaseAnalyticsEvent): Boolean {
        val version = event.version
        val map = linkedMapOf<String, String>()
        val firehoseStreamType = event.firehoseStreamType
        val dataStream = getFireHoseStreamAddr(firehoseStreamType)
        val addExposure = firehoseStreamType == Constants.FIREHOSE_STREAM_TYPE_EXPOSURE

        if (addExposure) {
            fillParamsForAddExpoureEvent(event, map)
        } else {
            map.putAll(getDefaultParamsWith("event", event.page, event.dataId))
            map["eventCategory"] = event.categoryName
            map["eventAction"] = event.action
            if (event is HeartBeat && Constants.PLAYER_ACTIVITY_NAME == event.page) {  // heartBeat in Player keeps the current stream ids
                map["channelId"] = currentChannelId
                map["movieId"] = currentMovieId
            } else {
                // For events other than player heartbeats, the stored ids are replaced from this
                // event even when the result is empty, so a PageView clears both.
                currentChannelId = getCurrentChannelId(event)
                // A PageView reports the page that preceded it: after views of "Home" then
                // "Detail", the second sends "Home", and the first view in a process sends
                // "Unknown".
                map["channelId"] = if (event is PageView) prevPage else event.channelId
                currentMovieId = getCurrentMovieId(event)
                map["movieId"] = event.movieId
            }

            map["name"] = event.name
            if (event is PageView) {
                // Updated after channelId is written so that the next PageView sees this page.
                prevPage = event.page
            }
            map["countryInfo"] = countryCode.toString()
            map["LogVersion"] = version.toString()

            map["adid"] = event.adId
            map["extraInfo1"] = event.extraInfo1
            map["extraInfo2"] = event.extraInfo2
            // add streamId to stream player events.
            if (event is HeartBeat) {  // for heartBeat add streamId
                // Re-putting an existing key in a linked map keeps its original slot, so
                // extraInfo2 stays between extraInfo1 and extraInfo3 in the record.
                map["extraInfo2"] = currentStreamId
            } else {
                if (event is StreamStart || event is StreamResume) {  // StreamStart and StreamResume set currentId.
                    currentStreamId = event.movieId
                } else if (event is StreamEnd || event is StreamPause) {  // StreamEnd and StreamPause empty currentId.
                    currentStreamId = ""
                }
                map["extraInfo2"] = event.extraInfo2
            }

            map["extraInfo3"] = event.extraInfo3
        }

        // Runs for both layouts after all fields are set and receives the exposure flag.
        FlavorConstants.fillPlatform(map, addExposure)

        // Only exceptions thrown synchronously by sendRecord, while building, printing or saving,
        // make this false; submit failures happen later on the IO coroutine.
        return try {
            sendRecord(map, dataStream, addExposure)
            true
        } catch (ex: Exception) {
            val err = ex.localizedMessage
            Log.e("Kinesis", "on main catch : $err")
            false
        }
    }

    companion object {
        /**
         * Created once when the companion is first loaded, so every event of one process shares
         * it.
         */
        var sessionId = UUID.randomUUID().toString()
            private set

        /**
         * Computed on each read and empty when there is no user.
         */
        val dataId: String
            get() {
                return Constants.USER?.dataId ?: ""
            }

        /**
         * When false, sendRecord skips saving and submitting and prints every record as a table
         * instead.
         */
        var ENABLE_PUSH_SERVER = true
            private set

        fun getDefaultParams(dataId: String?): Map<String, String> {
            // Only null falls back to the current user's dataId; any string given, empty included,
            // is sent as is.
            val dataId = if (null == dataId) this.dataId else dataId
            // mapOf with several pairs keeps insertion order, which getDefaultParamsWith relies on
            // to put these fields first.
            return mapOf(
                "timestamp" to System.currentTimeMillis().toString(),
                "sessionId" to sessionId, // generated every app started.
                "deviceMaker" to Build.MANUFACTURER,
                "deviceModel" to Build.PRODUCT,
                "deviceType" to FlavorConstants.TYPE_TV,
                "version" to "3.3.5.649_android",
                "deviceId" to IdeoApp.getDeviceId(),
                "dataId" to dataId
            )
        }

        /**
         * The eight common fields come first, then eventType and pageTitle, so onEvent's general
         * layout always starts with these ten columns.
         */
        fun getDefaultParamsWith(eventType: String, pageTitle: String, dataId: String? = null): Map<String, String> {
            val map = linkedMapOf<String, String>()
            map.putAll(getDefaultParams(dataId))
            map["eventType"] = eventType
            map["pageTitle"] = pageTitle

            return map
        }

        /**
         * Logs the map as a two-column table sized to the longest key and value; the eventAction
         * row is flagged with "*" after its separator.
         */
        fun printMapAsTable(map: Map<String, Any>) {
            // 打印格式设置
            val maxKeyLength = map.keys.maxByOrNull { it.length }?.length ?: 10
            val maxValueLength = map.values.maxByOrNull { it.toString().length }.toString().length

            // 打印表格
            Log.i("Kinesis", "+${"-".repeat(maxKeyLength + 2)}+${"-".repeat(maxValueLength + 2)}+")
            Log.i("Kinesis", "| Key${" ".repeat(maxKeyLength - 3)} | Value${" ".repeat(maxValueLength - 4)}|\n")
            Log.i("Kinesis", "+${"-".repeat(maxKeyLength + 2)}+${"-".repeat(maxValueLength + 2)}+")

            map.forEach { (key, value) ->
                Log.i("Kinesis", "| ${key.padEnd(maxKeyLength)}" + when (key) {"eventAction" -> " |*" else -> " | "} + "${value.toString().padEnd(maxValueLength)} |")
            }

            // 打印底部边框
            Log.i("Kinesis", "+${"-".repeat(maxKeyLength + 2)}+${"-".repeat(maxValueLength + 2)}+")
        }
    }
}
