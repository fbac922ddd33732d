/*
 * Declares Retrofit calls against the metadata gateway for play-node introductions, QnA characters
 * and single play-node maps, and builds a client for them. Each call's Authorization header and
 * shared query map default to values read at call time, so callers normally pass only ids. The
 * companion picks the base URL once, and createService wires interceptors into a new OkHttp client
 * before Retrofit generates the implementation.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent
import com.ralsadex.tv.tclchannel.network.model.gamemovie.IntroductionDetail
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoQna
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface IDEOApiService {

    /**
     * Default arguments are evaluated on every call, so the header follows the current
     * Constants.USER; with no user, Kotlin's nullable string concatenation sends "null null". The
     * path resolves against the base, giving
     * .../api/platform/metadata/play-nodes/play-list-for-play-nodes.
     */
    @GET("play-nodes/play-list-for-play-nodes")
    fun getIntroductionByNodeId(
        @retrofit2.http.Header("Authorization")
        authorization: String = Constants.USER?.tokenType + " " + Constants.USER?.accessToken,

        @retrofit2.http.Query("playNodeId")
        playNodeId: String,

        @QueryMap
        queryMap: Map<String, String> = TCLChannelApiService.queryMap
    ): Call<List<IntroductionDetail>>

    /**
     * Only roomId has a default, the local user id; time and bundle_id must be passed by the
     * caller.
     */
    @GET("scene/qna-characters")
    fun getQnaCharacters(
        @retrofit2.http.Header("Authorization")
        authorization: String = Constants.USER?.tokenType + " " + Constants.USER?.accessToken,

        @QueryMap
        queryMap: Map<String, String> = TCLChannelApiService.queryMap,

        @retrofit2.http.Query("time")
        time: Long,

        @retrofit2.http.Query("roomId")
        roomId: String = Utils.getUSER_ID(),

        @retrofit2.http.Query("bundle_id")
        bundleId: String
    ): Call<IdeoQna>

    @GET("play-nodes-map/one-node")
    fun getPlayNodesOneByNodeId(
        @retrofit2.http.Header("Authorization")
        authorization: String = Constants.USER?.tokenType + " " + Constants.USER?.accessToken,

        @retrofit2.http.Query("nodeId")
        nodeId: String,

        @QueryMap
        queryMap: Map<String, String> = TCLChannelApiService.queryMap
    ): Call<GameMovieContent>

    /**
     * Same endpoint as the node-id lookup, keyed by bundleId instead of nodeId and returning the
     * same GameMovieContent shape.
     */
    @GET("play-nodes-map/one-node")
    fun getPlayNodesOneByBundleId(
        @retrofit2.http.Header("Authorization")
        authorization: String = Constants.USER?.tokenType + " " + Constants.USER?.accessToken,

        @retrofit2.http.Query("bundleId")
        bundleId: String,

        @QueryMap
        queryMap: Map<String, String> = TCLChannelApiService.queryMap
    ): Call<GameMovieContent>

    companion object {

        private val BASE_URL_DEV = "https://gateway-dev.example/api/platform/metadata/"
        private val BASE_URL_GATEWAY_TEST = "https://gateway-test.example/api/platform/metadata/"
        private val BASE_URL_GATEWAY_PROD = "https://gateway-prod.example/api/platform/metadata/"

        // Evaluated once when the companion initialises, so a later change to SERVER_TYPE does not
        // move this client; any type other than DEV or PROD goes to the test gateway, and
        // serverUrl may then swap scheme, host and port.
        private val BASE_URL = NetworkUtils.serverUrl(when(Constants.SERVER_TYPE) {
            Constants.Companion.Server.DEV -> BASE_URL_DEV
            Constants.Companion.Server.PROD -> BASE_URL_GATEWAY_PROD
            else -> BASE_URL_GATEWAY_TEST
        })

        fun createService(host: String = BASE_URL): IDEOApiService {

            val logging = HttpLoggingInterceptor()
            logging.level = if (DebugSwitchs.debugFlag()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC

            // Application interceptors run in the order added, so the logger sees each request
            // before the token interceptor handles it.
            val clientBuilder = OkHttpClient().newBuilder()
                .addInterceptor(logging)
                .addInterceptor(RefreshTokenIntercepter.getInstance())
            val client = clientBuilder.build()

            val builder = Retrofit.Builder()
                .client(client)
                .baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
            val retrofitInit = builder.build()

            return retrofitInit.create(IDEOApiService::class.java)
        }
    }
}
