/*
 * Caches TvSeries items (60 at most, 4 oldest dropped when full). fromNetwork sends a synchronous
 * request for one series, using only the first key. A body on success is wrapped in a one-item
 * list, and a null body gives an empty list. A failure returns a NetError with code 600 made of
 * the HTTP code and the error body text.
 */
package com.ralsadex.tv.tclchannel.ui.cache

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.player.SingletonHolder
import app.tv.TvSeries
import timber.log.Timber

class VodSeriesManager: NetCapabilityCache<TvSeries>(60, 4) {
    companion object {
        val instance: VodSeriesManager
            get() = singletonHolder.getInstance(Unit)
        private val singletonHolder = SingletonHolder<VodSeriesManager, Unit> { VodSeriesManager() }
    }
    override suspend fun fromNetwork(key: List<String>, bundle: Map<String, *>?): NetResult<TvSeries> {
        // key must hold at least one id, or key[0] throws; any further ids are ignored.
        val resp = NetworkUtils.tclChannelApiService.getVodTVSeri(seri_id = key[0])
        val resultResp = resp.execute()
        if (DEBUG) Timber.i(" request vod series ..start ...")
        if (resultResp != null && resultResp.isSuccessful) {
            val data = resultResp.body()
            return if(data!=null){
                // A single series is wrapped as a one-element list so it matches the list-shaped
                // NetResult.
                NetResult(mutableListOf(data))
            }else
                NetResult(emptyList())
        } else {
            val errorText = resultResp.errorBody()?.string()
            if(DEBUG)Timber.e("request vod series ..fail ... $errorText")
            return NetResult(
                null, NetError(600, "${resultResp.code()}-$errorText")
            )
        }
    }
}
