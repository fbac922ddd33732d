/*
 * Caches Program items (200 at most, 10 oldest dropped when full). fromNetwork blocks on a
 * synchronous request for the VOD lists of the given bundle ids. A successful response yields the
 * list, or an empty list when the body is null or empty. A failed response yields a NetError with
 * code 600, built from the HTTP code and the error body text.
 */
package com.ralsadex.tv.tclchannel.ui.cache

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.SingletonHolder
import timber.log.Timber

class VodManager: NetCapabilityCache<Program>(200, 10) {
    companion object {
        val instance: VodManager
            get() = singletonHolder.getInstance(Unit)
        private val singletonHolder = SingletonHolder<VodManager, Unit> { VodManager() }
    }
    override suspend fun fromNetwork(key: List<String>, bundle: Map<String, *>?): NetResult<Program> {
        val resp = NetworkUtils.tclChannelApiService.getVodListByBundleIds(bundleIds = key)
        val resultResp = resp.execute()
        if (DEBUG) Timber.i(" request from net resp...")
        return if (resultResp.isSuccessful) {
            val list = resultResp.body()
            // Null and empty bodies are both turned into an empty result.
            if (list.isNullOrEmpty()) {
                NetResult(emptyList())
            } else {
                NetResult(list)
            }
        } else {
            val errorBody = resultResp.errorBody()
            // string() reads the error body text so it can go into the log and the error message.
            val errorText = errorBody?.string()
            if (DEBUG) Timber.e("request from net resp... " + " fail. ${errorText}")
            NetResult(
                    null, NetError(600, "${resultResp.code()}-${errorText}")
            )
        }
    }
}
