package com.ralsadex.tv.tclchannel.network.apiservice

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class NetworkUtils {

    companion object {
        /**
         * Each service is built once, on first access, so its base URL and log level stay fixed
         * from then on.
         */
        @get:JvmName("tclChannelApiService")
        val tclChannelApiService: TCLChannelApiService by lazy {
            TCLChannelApiService.createService()
        }
        @get:JvmName("ideoApiService")
        val ideoApiService: IDEOApiService by lazy {
            IDEOApiService.createService()
        }
        @get:JvmName("ideoUserService")
        val ideoUserService: IDEOUserApiService by lazy {
            IDEOUserApiService.createService()
        }
        @get:JvmName("ideoQnaService")
        val ideoQnaService: IDEOQnaApiService by lazy {
            IDEOQnaApiService.createService()
        }

        fun getTclChannelApiService() = tclChannelApiService
        fun getIdeoApiService() = ideoApiService
        fun getIdeoUserService() = ideoUserService
        fun getIdeoQnaService() = ideoQnaService

        /**
         * The server setting: with the system property "tclchannel.server" set to a base URL
         * (such as a stand-in server on this machine), the url keeps its path but goes to that
         * scheme, host and port. Unset, the url stays as it is.
         */
        fun serverUrl(url: String): String {
            val server = System.getProperty("tclchannel.server")?.toHttpUrlOrNull() ?: return url
            return url.toHttpUrl().newBuilder().scheme(server.scheme).host(server.host).port(server.port).build().toString()
        }
    }
}

/**
 * Each service is built by its provider on the first getValue() and reused afterwards.
 * Kotlin's default lazy is synchronized, so only one instance is created.
 */
private val ideoQnaService: IDEOQnaApiService by lazy(IdeoQnaServiceProvider.INSTANCE)
private val ideoApiService: IDEOApiService by lazy(IdeoApiServiceProvider.INSTANCE)
val tclChannelApiService: TCLChannelApiService by lazy(TclChannelApiServiceProvider.INSTANCE)
val ideoUserService: IDEOUserApiService by lazy(IdeoUserServiceProvider.INSTANCE)
