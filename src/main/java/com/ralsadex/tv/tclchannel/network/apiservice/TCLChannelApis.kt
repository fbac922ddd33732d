/*
 * Wraps the Retrofit calls of TCLChannelApiService. Asynchronous calls go through enqueue with a
 * DataCallback. Blocking calls go through blockExecute, which turns failures into null and can
 * cancel a caller's coroutine scope.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import kotlinx.coroutines.cancel
import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.DataCallback
import com.ralsadex.tv.tclchannel.utils.Cost
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import retrofit2.Call

object TCLChannelApis {
    private val apiService = TCLChannelApiService.getInstance()

    private fun <T> enqueue(call: Call<T>, callback: DataCallback<T>) {
        // The callback's monitor, if any, is plugged in before the call is queued, and the same
        // callback then receives Retrofit's response or failure.
        callback.monitor?.plugIn()
        call.enqueue(callback)
    }

    /**
     * Synchronous call. It returns null on an HTTP error, a null body, an empty list or an
     * IOException. The scope is cancelled only on an error or exception, not on empty data.
     */
    fun <T> Call<T>.blockExecute(cost: Cost? = null, scope: CoroutineScope? = null): T? {
        try {
            // Cost times only the network execute, not the body checks that follow it.
            cost?.start()
            val response = this.execute()
            cost?.end()
            val rawResponse = response.raw()
            val data = response.body()
            if (response.isSuccessful) {
                // A List body must also be non-empty, so an empty list returns null without
                // cancelling scope, while a body of any other type is returned as is.
                if (data != null && (data !is List<*> || data.isNotEmpty())) {
                    return data
                }
                Timber.i("execute call ${this.request().url.pathSegments.last()} data empty")
            } else {
                Timber.i("execute call ${this.request().url.pathSegments.last()} failure, code: ${rawResponse.code}, message: ${rawResponse.message}")
                if (scope != null) {
                    scope.cancel(CancellationException("Http Error ${rawResponse.code}, ${rawResponse.message}"))
                }
            }
        } catch (e: IOException) {
            Timber.e("execute call ${this.request().url.pathSegments.last()} with an exception: ${e.message}")
            if (scope != null) {
                scope.cancel(CancellationException("Meet exception ,Data is null"))
            }
        }
        return null
    }

    /**
     * A separate JVM name is needed because this function and the extension above would otherwise
     * compile to the same signature: a Call followed by Cost and CoroutineScope.
     */
    @JvmName("blockExecuteCall")
    fun <T> blockExecute(call: Call<T>, cost: Cost? = null, scope: CoroutineScope? = null): T? =
        call.blockExecute(cost, scope)

    /**
     * Both calls return at once, and their results arrive later on the given callback.
     */
    fun getRecommend(id: String, callback: DataCallback<List<Program>>) =
        enqueue(apiService.getRecommend(program_id = id), callback)
    fun getVodProgramDetail(id: String, callback: DataCallback<VodProgram>) =
        enqueue(apiService.getVodProgramDetail(program_id = id), callback)
}
