/*
 * Declares one POST call that sends a QnaRequest to a caller-chosen URL under the platform proxy
 * gateway and reads back a QnaResponse. The per-call URL replaces any fixed path, while the
 * Authorization header and shared query map default to values read at call time. createService
 * builds the client with 15-second timeouts and the same logging and token interceptors as the
 * metadata service.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.network.model.ideo.QnaRequest
import com.ralsadex.tv.tclchannel.network.model.ideo.QnaResponse
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface IDEOQnaApiService {

    /**
     * A relative url resolves against the proxy base URL, while an absolute one replaces it
     * entirely.
     */
    @POST
    fun qna(
        @Url url: String,
        @retrofit2.http.Header("Authorization")
        authorization: String = Constants.USER?.tokenType + " " + Constants.USER?.accessToken,

        @QueryMap
        queryMap: Map<String, String> = TCLChannelApiService.queryMap,
        @retrofit2.http.Body request: QnaRequest
    ): Call<QnaResponse>

    companion object {

        private val BASE_URL_DEV = "https://gateway-dev.example/api/platform/proxy/"
        private val BASE_URL_GATEWAY_TEST = "https://gateway-test.example/api/platform/proxy/"
        private val BASE_URL_GATEWAY_PROD = "https://gateway-prod.example/api/platform/proxy/"

        private val BASE_URL = NetworkUtils.serverUrl(when(Constants.SERVER_TYPE) {
            Constants.Companion.Server.DEV -> BASE_URL_DEV
            Constants.Companion.Server.PROD -> BASE_URL_GATEWAY_PROD
            else -> BASE_URL_GATEWAY_TEST
        })

        fun createService(host: String = BASE_URL): IDEOQnaApiService {

            val logging = HttpLoggingInterceptor()
            logging.level = if (DebugSwitchs.debugFlag()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC

            val clientBuilder = OkHttpClient().newBuilder().apply {
                this.connectTimeout(15, TimeUnit.SECONDS)
                this.readTimeout(15, TimeUnit.SECONDS)
                addInterceptor(logging)
                    .addInterceptor(RefreshTokenIntercepter.getInstance())
            }
            val client = clientBuilder.build()

            // Retrofit tries converter factories in the order added; the scalars converter only
            // handles strings and primitives, so QnaRequest and QnaResponse fall through to Gson.
            val builder = Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
            val retrofitInit = builder.build()

            return retrofitInit.create(IDEOQnaApiService::class.java)
        }
    }
}
