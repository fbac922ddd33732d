/*
 * Requests recommendations for one program as soon as the object is built. It publishes the list,
 * and then the source program, through two LiveData fields. Failures and unsuccessful responses
 * are only logged or ignored, with no retry and nothing posted.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils

import androidx.lifecycle.MutableLiveData
import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

class RecommendListObserve(program: Program) : ProgramEntity() {
    val recommendList = MutableLiveData<List<Program>>()
    val vodProgram = MutableLiveData<Program>()

    init {
        getRecommend(program)
    }

    /**
     * bundleId is force-unwrapped, so a program without one throws before any request is sent.
     */
    private fun getRecommend(program: Program) {
        NetworkUtils.getTclChannelApiService().getRecommend(
            program_id = program.bundleId!!
        ).enqueue(object : Callback<List<Program>> {
            override fun onFailure(call: Call<List<Program>>, t: Throwable) {
                Timber.w("get recommend list fail. " + t.localizedMessage)
            }

            override fun onResponse(call: Call<List<Program>>, response: Response<List<Program>>) {
                if (response.isSuccessful) {
                    val list = response.body() as List<Program>?
                    if (list != null) {
                        // The list is posted before vodProgram, so an observer of vodProgram finds
                        // recommendList already filled.
                        recommendList.value = list
                        vodProgram.value = program
                    }
                }
            }
        })
    }

    companion object{
        private const val TAG = "MovieEntity"
    }
}
