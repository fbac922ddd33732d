package com.ralsadex.tv.tclchannel.network.apiservice

import a0.d
import cd.l_2
import cf.a_2
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.DataCallback
import com.ralsadex.tv.tclchannel.utils.Cost
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.b0_2
import ye.b_2

object TCLChannelApis {
    private val apiService = TCLChannelApiService.instance

    private fun <T> enqueue(call: b_2<T>, callback: DataCallback<T>) {
        // The monitor is plugged in before the call is queued, so it is already active when the
        // callback can fire.
        callback.monitor?.plugIn()
        call.x(callback)
    }

    /**
     * Synchronous call. It returns null on an HTTP error, a null body, an empty list or an
     * IOException. The continuation is cancelled only on an error or exception, not on empty data.
     */
    fun <T> b_2<T>.blockExecute(cost: Cost? = null, continuation: b0_2? = null): T? {
        try {
            cost?.start()
            val response = this.l()
            cost?.end()
            val rawResponse = response.a
            val data = response.b
            if (response.a()) {
                // A successful but empty list counts as no data.
                if (data != null && (data !is List<*> || data.isNotEmpty())) {
                    return data
                }
                a_2.a.i("execute call ${l_2.D0(this.n().a.f)} data empty")
            } else {
                a_2.a.i("execute call ${l_2.D0(this.n().a.f)} failure, code: ${rawResponse.e}, message: ${rawResponse.d}")
                if (continuation != null) {
                    // If an IOException is thrown, cost.end is never reached.
                    d.o(continuation, CancellationException("Http Error ${rawResponse.e}, ${rawResponse.d}"))
                }
            }
        } catch (e: IOException) {
            a_2.a.e("execute call ${l_2.D0(this.n().a.f)} with an exception: ${e.message}")
            if (continuation != null) {
                d.o(continuation, CancellationException("Meet exception ,Data is null"))
            }
        }
        return null
    }

    fun getRecommend(id: String?, callback: DataCallback<List<Program>>) =
        enqueue(apiService.getRecommend(id = id), callback)
    fun getVodProgramDetail(id: String?, callback: DataCallback<VodProgram>) =
        enqueue(apiService.getVodProgramDetail(id = id), callback)
}
