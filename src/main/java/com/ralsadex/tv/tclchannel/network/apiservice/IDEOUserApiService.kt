/*
 * Defines a Retrofit API for user accounts, QR-code login connections, configuration and event
 * logging, plus a companion that picks the server hosts and builds the client. When the companion
 * is first loaded, its init resolves BASE_URL and SSE_SERVER from Constants.SERVER_TYPE through
 * NetworkUtils.serverUrl. getInstance then lazily builds one service against BASE_URL through
 * createService. Most endpoints default their query map to getQueryMap(false), so device type,
 * model and app version go with each call, while device_id is added only where true is passed.
 * logPopWindow checks a config flag, builds a policy event and enqueues the firehose call without
 * waiting for its result.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.QueryMap

import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.PolicyPopWindowEvent
import com.ralsadex.tv.tclchannel.analytics.events.PopWindowAction
import com.ralsadex.tv.tclchannel.analytics.events.PopWindowName
import com.ralsadex.tv.tclchannel.network.model.firehose.PolicyWindowRequest
import com.ralsadex.tv.tclchannel.network.model.update.PopWindowUploadConfiguration
import com.ralsadex.tv.tclchannel.network.model.user.CognitoTokenResponse
import com.ralsadex.tv.tclchannel.network.model.user.EnableLimitedAdTrackingResp
import com.ralsadex.tv.tclchannel.network.model.user.IpInfo
import com.ralsadex.tv.tclchannel.network.model.user.LastWatchedChannelRequest
import com.ralsadex.tv.tclchannel.network.model.user.LoginRequest
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.model.user.PublicKeyInfo
import com.ralsadex.tv.tclchannel.network.model.user.RecoverPasswordRequest
import com.ralsadex.tv.tclchannel.network.model.user.ResendResponse
import com.ralsadex.tv.tclchannel.network.model.user.SendTempPinRequest
import com.ralsadex.tv.tclchannel.network.model.user.SignupRequest
import com.ralsadex.tv.tclchannel.network.model.user.UserInfo
import com.ralsadex.tv.tclchannel.network.okretro.AuthToken
import com.ralsadex.tv.tclchannel.network.qrlogin.ClientInfo
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs

import timber.log.Timber

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.converter.gson.GsonConverterFactory

/**
 * Keeps the generic parameter types, such as the Map<String, String> query maps, free of wildcards
 * when Retrofit reads them through reflection.
 */
@JvmSuppressWildcards
interface IDEOUserApiService {

    /**
     * Holds the host selection, the single cached service, the shared device query parameters and
     * the pop-window logging helper.
     */
    companion object {
        /**
         * There are three gateway hosts, one per environment; init picks exactly one of them into
         * BASE_URL.
         */
        private var BASE_URL_DEV = "https://api-dev.example/"
        private var BASE_URL_GATEWAY_TEST = "https://api-test.example/"
        private var BASE_URL_GATEWAY_PROD = "https://api-prod.example/"

        /**
         * There are three SSE hosts, chosen in the same way as the gateway hosts; the result goes
         * to SSE_SERVER.
         */
        private var SSE_SERVER_DEV = "https://sse-dev.example/"
        private var SSE_SERVER_TEST = "https://sse-test.example/"
        private var SSE_SERVER_PROD = "https://sse-prod.example/"

        /**
         * It is assigned in init before any companion function can run, so createService's default
         * argument and getInstance always see a value.
         */
        private lateinit var BASE_URL: String
        /**
         * Other classes can read it but only init sets it; nothing in this interface uses it.
         */
        lateinit var SSE_SERVER: String
            private set

        /**
         * It stays null until the first getInstance call and then keeps the instance that call
         * builds.
         */
        private var ideoService: IDEOUserApiService? = null

        /**
         * The same SERVER_TYPE drives both choices, so the gateway and SSE hosts always come from
         * the same environment. For example, DEV selects both dev hosts, and any value other than
         * DEV or PROD selects both test hosts.
         */
        init {
            BASE_URL = NetworkUtils.serverUrl(when (Constants.SERVER_TYPE) {
                Constants.Companion.Server.DEV -> BASE_URL_DEV
                Constants.Companion.Server.PROD -> BASE_URL_GATEWAY_PROD
                else -> BASE_URL_GATEWAY_TEST
            })

            SSE_SERVER = NetworkUtils.serverUrl(when (Constants.SERVER_TYPE) {
                Constants.Companion.Server.DEV -> SSE_SERVER_DEV
                Constants.Companion.Server.PROD -> SSE_SERVER_PROD
                else -> SSE_SERVER_TEST
            })
        }

        /**
         * Each call builds a new OkHttp client and Retrofit instance. A call with a host other
         * than BASE_URL gets a separate service that is not cached. Retrofit rejects a base URL
         * that does not end in '/', which all the default hosts satisfy.
         */
        fun createService(host: String = BASE_URL): IDEOUserApiService {
            val logging = HttpLoggingInterceptor()
            // Full request and response bodies are logged only while the debug flag is on;
            // otherwise nothing is logged.
            logging.level =
                if (DebugSwitchs.debugFlag()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

            val httpClient = OkHttpClient().newBuilder()
            // Application interceptors run in the order they are added, so the logger sees each
            // request before AgentInterceptor changes it. Anything AgentInterceptor adds to the
            // request does not show in the request log.
            httpClient.interceptors().add(logging)
            httpClient.addInterceptor(AgentInterceptor())

            val gson = Gson()
            val client = httpClient.build()
            val retrofit = Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(host)
                .build()

            // Retrofit generates the implementation from the annotations on the methods below.
            return retrofit.create(IDEOUserApiService::class.java)
        }

        /**
         * The first call builds the service against BASE_URL, and every later call returns that
         * same object.
         */
        fun getInstance(): IDEOUserApiService {
            if (ideoService == null) {
                ideoService = createService(BASE_URL)
            }
            return ideoService!!
        }


        /**
         * Builds a fresh mutable map on each call. Default arguments are evaluated per call, so
         * the values reflect DeviceProfile at that moment. Null profile values become empty
         * strings, so the keys are always present. For example, false yields device_type,
         * device_model and app_version, and true adds device_id ahead of them.
         */
        fun getQueryMap(includeDeviceId: Boolean = true): Map<String, String> {
            return mutableMapOf<String, String>().apply {
                if (includeDeviceId) {
                    put("device_id", IdeoApp.getDeviceId())
                }
                put("device_type", DeviceProfile.deviceType ?: "")
                put("device_model", DeviceProfile.deviceModel ?: "")
                put("app_version", DeviceProfile.appVersion ?: "")
            }
        }


        /**
         * action may be null; it is passed unchanged into the event.
         */
        fun logPopWindow(windowName: PopWindowName, action: PopWindowAction? = null) {
            // The !! throws if ConfigManger has not been set up, before anything is logged.
            val enablePopWindowLogging =
                ConfigManger.configManger!!.uploadPopWindowEvent()
            Timber.tag("logpop").i("logPopWindow -> $windowName, $action , $enablePopWindowLogging")
            // The check is written as == false, so only an explicit false stops here.
            if (enablePopWindowLogging == false)
                return

            val policyPopWindowEvent = PolicyPopWindowEvent(windowName, action)
            // If the event cannot fill its parameters, the method returns without sending
            // anything.
            val eventData = policyPopWindowEvent.fillEventParams() ?: return
            val request = PolicyWindowRequest(eventData)

            try {
                // The request is sent asynchronously, and its outcome is only logged; nothing is
                // retried or reported back to the caller.
                getInstance().logFirehosPolicyWindowEvent(request).enqueue(object :
                    Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Timber.tag("logpop").e("on failure for log pop window. ${t.message}")
                    }

                    // A non-2xx status arrives here rather than in onFailure, so both branches log
                    // it.
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful)
                            Timber.tag("logpop").d("on OK for log pop window.")
                        else
                            Timber.tag("logpop").e("on fail for log pop window. ${response.code()} ${response.errorBody()}")
                    }
                })
            } catch (e: Exception) {
                // This catches exceptions thrown while getting the instance or enqueuing the call;
                // network errors go to onFailure instead.
                Timber.e("ex: ${e.localizedMessage}")
            }
        }
    }

    /**
     * The caller must pass the Authorization header, because it has no default. The query map
     * leaves out device_id.
     */
    @POST("user/authenticate")
    @JvmSuppressWildcards
    @AuthToken(needAuthToken = false)
    suspend fun loginSuspend(
        @Header("Authorization") token: String,
        @Body loginRequest: LoginRequest,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<LoginResponse>


    /**
     * The clientId goes into the URL path. The response body is mapped to Unit, so only the status
     * matters.
     */
    @DELETE("api/ideo-message/ideo/message/connection/{clientId}")
    suspend fun closeQrCodeConnection(
        @Path("clientId") clientId: String,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<Unit>


    /**
     * This takes no credentials; only the device query map is sent, and the reply is parsed as
     * ClientInfo.
     */
    @GET("api/ideo-message/ideo/message/server-info")
    suspend fun getQRCode(
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<ClientInfo>

    /**
     * username comes after two parameters with defaults and has none itself, so callers that rely
     * on those defaults must pass it by name.
     */
    @GET("user/resendEmail")
    suspend fun resendEmailActiveLink(
        @Header("Authorization") token: String = Constants.header,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("username") username: String
    ): Response<ResendResponse>

    /**
     * The default header comes from Constants.header rather than from the signed-in user.
     */
    @GET("user/pubkey")
    @AuthToken(needAuthToken = false)
    suspend fun getPubKey(
        @Header("Authorization") token: String = Constants.header,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
    ): Response<PublicKeyInfo>

    /**
     * It posts the same SignupRequest as registerSuspend but to the path "user". The reply is left
     * untyped as Any.
     */
    @POST("user")
    suspend fun signupSuspend(
        @Header("Authorization") token: String,
        @Body signupRequest: SignupRequest,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<Any>

    /**
     * It differs from signupSuspend only in the path, "user/register". The caller supplies the
     * header here too.
     */
    @POST("user/register")
    suspend fun registerSuspend(
        @Header("Authorization") token: String,
        @Body signupRequest: SignupRequest,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<Any>

    /**
     * Get Cognito token
     *
     * @param username username(email address) of current user for get its Cognito token
     * @return Cognito token response
     * */
    @GET("api/user-service/users/{username}/cognito")
    suspend fun getCognitoTokenSuspend(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @Path("username") username: String,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("userId") userId: String = Constants.USER?.userId ?: "",
    ): Response<CognitoTokenResponse>

    /**
     * Get user info
     *
     * @param token token type of the current user followed by its access token
     * @param username username(email address) of current user for get its user info
     * @return user info response
     * */
    @GET("api/user-service/userinfos/{username}")
    suspend fun getUserInfo(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @Path("username") username: String,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("userId") userId: String = Constants.USER?.userId ?: "",
    ): Response<UserInfo>

    /**
     * The header and userId defaults read Constants.USER at each call. The edited UserInfo goes in
     * the body, and the reply is parsed back as a UserInfo.
     */
    @PUT("api/user-service/userinfos")
    suspend fun setUserInfo(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("userId") userId: String = Constants.USER?.userId ?: "",
        @Body info: UserInfo,
    ): Response<UserInfo>

    /**
     * Refresh token
     *
     * @param refreshToken refresh token
     * @return [LoginResponse] and refreshed token.
     * */
    @AuthToken(needAuthToken = false)
    @POST("user/refresh_token")
    suspend fun refreshTokenSuspend(
        @Header("Authorization") token: String = Constants.header,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("refresh_token") refreshToken: String
    ): Response<LoginResponse>

    /**
     * Call API to recover password of specific account
     * */
    @POST("user/resetPasswordEmail")
    suspend fun resetPasswordEmail(
        @Header("Authorization") token: String = Constants.header,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Body recoverPasswordRequest: RecoverPasswordRequest
    ): Response<Any>

    /**
     * Call API to request an temporary PIN code to account user email
     *
     * @param request [SendTempPinRequest]
     *
     * @param token token type of the current user followed by its access token
     * */
    @POST("api/user-service/resetPin")
    suspend fun requestSendPinToEmail(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("userId") userId: String = Constants.USER?.userId ?: "",
        @Body request: SendTempPinRequest
    ): Response<Any>


    /**
     * Get IP info
     */
    @GET("api/user-service/getIpInfo")
    suspend fun getIpInfo(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Query("userId") userId: String = Constants.USER?.userId ?: "",
    ): Response<IpInfo>

    /**
     * Unlike most endpoints here, this is not a suspend function. It returns a Call that the
     * caller must execute or enqueue.
     */
    @GET("api/protectedmetadata/pub/configuration")
    fun getPopWindowConfiguration(
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Call<PopWindowUploadConfiguration>

    /**
     * This is the only endpoint whose query map includes device_id by default. logPopWindow relies
     * on that default when it enqueues the call.
     */
    @POST("user/logToFirehose")
    fun logFirehosPolicyWindowEvent(
        @Body policyWindowRequest: PolicyWindowRequest,
        @QueryMap queryMap: Map<String, String> = getQueryMap(true)
    ): Call<ResponseBody>

    /**
     * Set enableLimitedAdTracking flag for current user
     *
     * @param token token type of the current user followed by its access token
     * @param userId current user 's id
     * @param username current user 's username(email address)
     */
    @GET("api/user-service/dnt/{username}")
    suspend fun setEnableLimitedAdTracking(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @Header("userId") userId: String,
        @Path("username") username: String,
        @QueryMap queryMap: Map<String, String> = getQueryMap(false)
    ): Response<EnableLimitedAdTrackingResp>

    /**
     * 保存用户最后一次选择的直播频道
     */
    @POST("api/user-service/setLastWatchedChannel")
    suspend fun setLastWatchedChannel(
        @Header("Authorization") token: String = "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}",
        @QueryMap queryMap: Map<String, String> = getQueryMap(false),
        @Body request: LastWatchedChannelRequest
    ): Response<LastWatchedChannelRequest>

}
