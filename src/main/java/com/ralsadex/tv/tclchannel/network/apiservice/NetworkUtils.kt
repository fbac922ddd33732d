package com.ralsadex.tv.tclchannel.network.apiservice

class NetworkUtils {

    companion object {
        /**
         * Each service is built once, on first access, so its base URL and log level stay fixed
         * from then on.
         */
        val tclChannelApiService: TCLChannelApiService by lazy {
            TCLChannelApiService.createService()
        }
        val ideoApiService: IDEOApiService by lazy {
            IDEOApiService.createService()
        }
        val ideoUserService: IDEOUserApiService by lazy {
            IDEOUserApiService.createService()
        }
        val ideoQnaService: IDEOQnaApiService by lazy {
            IDEOQnaApiService.createService()
        }
    }
}
