package com.ralsadex.tv.tclchannel.ui.foryou.utils

import androidx.lifecycle.o_2
import cf.a_2
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import ye.a0_2
import ye.b_2
import ye.d

class RecommendListObserve(program: Program) : ProgramEntity() {
    val recommendList = o_2<List<Program>>()
    val vodProgram = o_2<Program>()

    init {
        getRecommend(program)
    }

    /**
     * A failure is only logged, with no retry. A null body leaves both values unset. recommendList
     * is filled before vodProgram.
     */
    private fun getRecommend(program: Program) {
        NetworkUtils.getTclChannelApiService().getRecommend(
            bundleId = program.bundleId
        ).x(object : d {
            override fun onFailure(call: b_2, t: Throwable) {
                a_2.a.w("get recommend list fail. " + t.localizedMessage)
            }

            override fun onResponse(call: b_2, response: a0_2) {
                if (response.a()) {
                    val list = response.b as List<Program>?
                    if (list != null) {
                        recommendList.m(list)
                        vodProgram.m(program)
                    }
                }
            }
        })
    }

    companion object{
        private const val TAG = "MovieEntity"
    }
}
