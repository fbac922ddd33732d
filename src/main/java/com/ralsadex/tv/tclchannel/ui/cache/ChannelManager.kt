/*
 * Caches Channel objects (600 at most, 10 oldest dropped when full) on top of NetCapabilityCache.
 * fromNetwork fetches EPG data for the requested bundle ids over an hour window taken from the
 * bundle, trims programs against the current time and wraps the result in NetResult, or in a
 * NetError with code 600. isDataValid decides whether a cached channel can be used. mergeNewToOld
 * keeps whichever program list reaches later and carries over an already converted media URL.
 * updateChannelLink pushes a converted URL into the programs of a cached channel through the
 * getItem callback.
 */
package com.ralsadex.tv.tclchannel.ui.cache

import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.player.SingletonHolder
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ChannelManager(private var minCache: Long = TimeUnit.HOURS.toMillis(3))
    : NetCapabilityCache<Channel>(600, 10) {

    companion object {
        /**
         * Manager-specific error codes, offset from NetError.ERROR_BASIC.
         */
        val ERROR_NO_PLAYING       = NetError.ERROR_BASIC + 100
        val ERROR_NO_CHANNEL       = NetError.ERROR_BASIC + 101

        /**
         * Gives Java callers a getter named instance() instead of getInstance().
         */
        @get:JvmName("instance")
        val instance: ChannelManager
            get() = singletonHolder.getInstance(Unit)
        fun getInstance() = instance
        private val singletonHolder = SingletonHolder<ChannelManager, Unit> { ChannelManager() }


        /**
         * True when the list is empty or its first channel has null or empty programs; later
         * channels are not checked.
         */
        fun isInvalidPrograms(picklist: List<Channel>): Boolean {
            return picklist.isEmpty() ||
                    if (picklist[0].programs == null || picklist[0].programs!!.isEmpty()) {
                        true
                    } else {
                        false
                    }
        }
    }

    /**
     * No extra cache check is done for channels.
     */
    override fun checkCache(data: Channel, bundle: Map<String, *>?) {
    }

    override suspend fun fromNetwork(key: List<String>, bundle: Map<String, *>?): NetResult<Channel> {
        if (DEBUG) Timber.i(" fromNetwork  key:${key.lastOrNull()}")
        // A "hours" entry must be a Long; the cast throws ClassCastException for any other type,
        // such as an Int.
        val hours = bundle?.get("hours") ?: 3L
        val hoursInterval = (hours as Long).toInt()
        Timber.i("fromNetwork key: hours.interval: $hoursInterval")
        // Index 0 is used as the start time and index 1 as the end time of the request.
        val timePairs = Utils.getEpgRequestTime(hoursInterval)
        val resp = NetworkUtils.tclChannelApiService.getEPGByChannelId(start = timePairs[0], end = timePairs[1], bundleIds = key)
        if (DEBUG) Timber.i(" fromNetwork  key:${key.lastOrNull().toString()}, getEPGByChannelId")
        if (DEBUG) Timber.tag("NetCapabilityCache").i("fromNetwork -> work ${Thread.currentThread().name}")
        // Retrofit's execute() is synchronous and blocks the calling thread until the response
        // arrives.
        val respResult = resp.execute()
        if (DEBUG) Timber.i(" fromNetwork  key:${key.lastOrNull().toString()}, getEPGByChannelId done")

        // A successful response with a null body gives an empty list, not an error.
        return if (respResult.isSuccessful) {
            val respList = respResult.body()
            if (respList == null) {
                NetResult(emptyList())
            } else {
                if (DEBUG) Timber.i(" fromNetwork  key:${key.lastOrNull().toString()}, getEPGByChannelId done, respList != null")
                val currentTimeInMillis = System.currentTimeMillis()
                // Every channel is trimmed against the same timestamp, then adjusted for the
                // program-list API.
                for (channel in respList) {
                    channel.filterStartTime(currentTimeInMillis)
                    channel.updateForApiProgramlistByChannelIds()
                }
                NetResult(respList)
            }
        } else {
            val msg = "${respResult.code()}-${respResult.errorBody()}"
            Timber.e("gain data fail, $msg")
            NetResult(null, NetError(600, msg))
        }
    }

    override fun getItem(key: String, back: ICacheCallBack<Channel>?, bundle: Map<String, *>?) {
        super.getItem(key, back, bundle)
    }

    /**
     * filterStartTime changes the item before the check. When last is true, any non-null item is
     * accepted; otherwise the channel needs a program that is playing now.
     */
    override fun isDataValid(item: Channel?, last: Boolean, bundle: Map<String, *>?): Boolean {
        if (item != null) {
            item.filterStartTime(System.currentTimeMillis())
        }
        return if (last) {
            item != null
        } else {
            item?.hasPlayingProgram() ?: false
        }
                }

    /**
     * Example: if the old last program ends at 1000 and the new one ends at 2000 with a different
     * channel id, old takes the new programs. If old has no programs and new does, old takes them
     * too. If old had a converted URL and the new programs do not, each program gets old's media
     * and the converted flag.
     */
    override fun mergeNewToOld(old: Channel, item: Channel) {
        if (DEBUG) Timber.i(" mergeNewToOld ${old.shortName()},, new :${item.shortName()} all data.size: (${data.size}) ")

        val oldLastProgram = old.programs?.lastOrNull()
        val newLastProgram = item.programs?.lastOrNull()
        if (oldLastProgram == null) {
            if (newLastProgram != null) {
                old.programs = item.programs
                if (old.isConvertedUrl && newLastProgram.notConvertedUrl()) {
                    for (vodItem in old.programs!!) {
                        vodItem.convertedUrl = old.isConvertedUrl
                        vodItem.media = old.media
                    }
                }
            } else {
                Timber.i("CHECKME, old and new programs list is empty. for ${old.bundleId}, ${old.name}, ${old.id}")
            }
        } else {
            if (newLastProgram != null) {
                if (oldLastProgram.endTime < newLastProgram.endTime) {
                    if (old.id != item.id) {
                        old.programs = item.programs
                        if (old.isConvertedUrl && newLastProgram.notConvertedUrl()) {

                            for (vodItem in old.programs!!) {
                                // Only in this branch is the program channelId set from the new
                                // item.
                                vodItem.channelId = item.channelId
                                vodItem.convertedUrl = old.isConvertedUrl
                                vodItem.media = old.media
                            }
                        }
                    }
                }
            } else {
                Timber.i("CHECKME, new programs list is empty. for ${item.bundleId}, ${item.name}, ${item.id}")
            }
        }
    }

    fun updateChannelLink(bundleId: String, convertedUrl: String?) {
        // A null URL leaves the cached channel unchanged.
        if (convertedUrl == null) return
        getItem(bundleId, object : ICacheCallBack<Channel> {
            override fun dataOk(picklist: List<Channel>, cacheKeys: List<String>?) {
                // Judge if the channel data has built.
                if (!picklist.isEmpty()) {
                    // Only the first returned channel has its programs updated; every program gets
                    // the same URL and is marked converted.
                    picklist[0].programs?.forEach({
                        it.media = convertedUrl
                        it.convertedUrl = true
                    })
                }
            }
            // On failure nothing is updated.
            override fun onFail(errorCode: Int, errorMsg: String?) {

            }
        })
    }
}
