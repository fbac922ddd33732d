/*
 * Declares the Retrofit endpoints for the channel backend: live EPG, channels, programs, VOD,
 * home, trending, search, prompts, exit toast, configuration and stream URL formatting. Every
 * endpoint's default arguments supply an Authorization header built from USER's token type and
 * access token, plus the shared queryMap, which is rebuilt from current user and device state each
 * time it is read. Callers obtain the service through getInstance(), which builds it once from
 * BASE_URL via createService(). Plain methods return a Call that the caller must execute or
 * enqueue; suspend methods return a Response directly.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import com.ralsadex.tv.tclchannel.Constants.SERVER_TYPE
import com.ralsadex.tv.tclchannel.Constants.Companion.Server
import com.ralsadex.tv.tclchannel.Constants.USER
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.IdeoApp.Companion.getStringData
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.EPG
import com.ralsadex.tv.tclchannel.network.model.favorite.Trending
import com.ralsadex.tv.tclchannel.network.model.homepage.Home
import com.ralsadex.tv.tclchannel.network.model.livetv.AppStartResponse
import com.ralsadex.tv.tclchannel.network.model.livetv.CategoriesPromptResp
import com.ralsadex.tv.tclchannel.network.model.livetv.LiveChannelCategory
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.livetv.RespRecommend
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlRequest
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.network.model.policy.IsKidsResp
import com.ralsadex.tv.tclchannel.network.model.search.SearchResponse
import com.ralsadex.tv.tclchannel.network.model.update.UpdateConfiguration
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetention

import timber.log.Timber

import com.google.gson.Gson

import app.tv.TvSeries

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import java.util.concurrent.TimeUnit

interface TCLChannelApiService {

  /**
   * start and end default to null, and Retrofit leaves null query values out of the URL, so by
   * default only recommendation_version=v2 and the common parameters are sent. If USER is null,
   * the default header renders as the text "null null".
   */
  @GET("v1/epg/recommendation")
  fun getLiveRecommend(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("recommendation_version") recommendation_version: String? = "v2",
    @Query("start") start: String? = null,
    @Query("end") end: String? = null
  ): Call<RespRecommend>

  @GET("v1/epg/channel/detail")
  fun getChannelListByBundleIds(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: List<String>,
  ): Call<List<Channel>>

  /**
   * Unlike getChannelListByBundleIds, ids is a single String here, so any joining of several ids
   * is up to the caller; the Response wrapper lets the caller inspect the HTTP status.
   */
  @GET("v1/epg/channel/detail")
  suspend fun getChannelDetailSuspend(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: String,
  ): Response<List<Channel>>

  /**
   * start and end have no defaults, so every caller must pass the time window along with the list
   * of channel ids.
   */
  @GET("v1/epg/programlist/by/channelids")
  fun getEPGByChannelId(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("start") start: String,
    @Query("end") end: String,
    @Query("ids") bundleIds: List<String>,
  ): Call<List<Channel>>

  @GET("v1/appstart")
  suspend fun getAppStart(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap
  ): Response<AppStartResponse>

  /**
   * With the default null, ids is omitted from the request entirely.
   */
  @GET("v1/epg/program/detail")
  fun getProgram(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: String? = null,
  ): Call<List<Program>>

  @GET("v1/configuration")
  fun getUpdateConfiguration(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<UpdateConfiguration>

  @GET("v1/epg/program/detail")
  suspend fun getProgramSuspend(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: String? = null,
  ): Response<List<Program>>

  @GET("v1/epg/programlist/by/category")
  fun getEPGByCategory(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("category_id") categoryID: String,
    @Query("type") type: String,
  ): Call<EPG>

  /**
   * The seri_id argument is substituted into the {seri_id} segment of the relative path, which is
   * then resolved against the base URL.
   */
  @GET("v1/vod/series/{seri_id}")
  fun getVodTVSeri(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @Path("seri_id") seri_id: String,
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<TvSeries>
  /**
   * Same relative-path scheme as the v1 endpoints, only under the v2 prefix.
   */
  @GET("v2/livetab")
  fun getCategoriesV2(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<LiveChannelCategory>

  @GET("v1/vod/programs/detail")
  fun getVodListByBundleIds(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: List<String>,
  ): Call<List<Program>>

  @GET("v1/vod/programs/{program_id}")
  fun getVodProgramDetail(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @Path("program_id") program_id: String,
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<VodProgram>

  @GET("v1/vod/programs/{program_id}")
  suspend fun getVodProgramDetailSuspend(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @Path("program_id") program_id: String,
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Response<VodProgram>

  @GET("v1/vod/episode")
  fun getEpisodeProgramlsByIds(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("ids") bundleIds: List<String>,
  ): Call<List<Program>>

  @GET("v1/vod/recommend/programs/{program_id}")
  fun getRecommend(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @Path("program_id") program_id: String,
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<List<Program>>

  @GET("v1/is-kids-friendly")
  fun isProgramIsKids(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Query("bundle_id") bundleId: String,
    @Query("type") type: String,
  ): Call<IsKidsResp>

  @GET("v1/hometab")
  fun getHomepage(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<Home>

    /**
     * Takes only the defaults, so it can be called with no arguments.
     */
    @GET("v1/exit/toast")
    fun getExitRetention(
        @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
        @QueryMap paramQuery: Map<String, String> = queryMap,
    ): Call<ExitRetention>

  @GET("v1/trend")
  fun getTrending(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<Trending>

  /**
   * Both query maps are added to the URL, so searchParam is sent alongside the common parameters;
   * a key present in both would appear twice.
   */
  @GET("v2/search")
    fun getSearchProgram(
        @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
        @QueryMap paramQuery: Map<String, String> = queryMap,
        @QueryMap searchParam : Map<String, String>
    ): Call<SearchResponse>
  @GET("v2/live/prompt")
  fun getLivePrompts(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
  ): Call<CategoriesPromptResp>
  /**
   * The request body is serialized to JSON by the Gson converter installed in createService.
   */
  @POST("v1/format-stream-url")
  fun formatStreamUrl(
    @Header("Authorization") Authorization: String = "${USER?.tokenType} ${USER?.accessToken}",
    @QueryMap paramQuery: Map<String, String> = queryMap,
    @Body  body : StreamUrlRequest): Call<StreamUrlResponse>
  companion object {
    // Cached instance that is filled on the first getInstance() call and reused after that.
    private var ideoService: TCLChannelApiService? = null

    private  var port =8000

    // Each base URL ends in a slash because every endpoint path is relative, for example
    // v1/hometab is appended after protectedmetadata/.
    private var BASE_URL_DEV = "https://channel-gateway-dev.example/api/protectedmetadata/"
    private var BASE_URL_GATEWAY_TEST = "https://gateway-test.example/api/protectedmetadata/"

    private var BASE_URL_GATEWAY_PROD = "https://gateway-prod.example/api/protectedmetadata/"

    // Evaluated once, when the companion object is initialised. DEV and PROD pick their own URL,
    // and every other SERVER_TYPE falls back to the test gateway; the result then passes through
    // NetworkUtils.serverUrl.
    private var BASE_URL = NetworkUtils.serverUrl(when (SERVER_TYPE) {
      Server.DEV -> BASE_URL_DEV
      Server.PROD -> BASE_URL_GATEWAY_PROD
      else -> BASE_URL_GATEWAY_TEST
    })

    // The getter builds a new map on every access, so each request's default picks up the current
    // USER, device profile and stored region. A missing user id or device field becomes an empty
    // string, country falls back to US and state to unknown.
    val queryMap: Map<String, String>
      get() {
        val commonQuery: MutableMap<String, String> = mutableMapOf()
        commonQuery["userId"] = USER?.userId?:""
        commonQuery["device_id"] =IdeoApp.getDeviceId()
        commonQuery["device_type"] =DeviceProfile.deviceType ?: ""
        commonQuery["device_model"] =DeviceProfile.deviceModel ?: ""
        commonQuery["app_version"] =DeviceProfile.appVersion ?: ""
        commonQuery["country_code"] =getStringData("countryCode","US")
        commonQuery["kids_mode"] =DeviceProfile.getKidsMode().toString()
        commonQuery["state_code"] = getStringData("region_code", "unknown")
        return commonQuery;
      }

      // Logs only some of the common values (device type, model, app version, country and kids
      // mode), not the full map.
      fun printCommMap(){
           Timber.i("COMM QUERY: "+DeviceProfile.deviceType +"."+DeviceProfile.deviceModel +","+DeviceProfile.appVersion +", "+getStringData("countryCode","US")+"  "+DeviceProfile.kidsMode +" ")
      }

    // The first call builds the service from BASE_URL and later calls return that same object, so
    // a host change made after the first call has no effect on it.
    fun getInstance(): TCLChannelApiService {
      if (ideoService == null) {
        ideoService = createService(BASE_URL)
      }
      return ideoService!!
    }

    // Can also be called directly with another host; that returns a new, uncached service built
    // with the same client configuration.
    fun createService(host: String = BASE_URL): TCLChannelApiService {
      val logging = HttpLoggingInterceptor()
      // Full request and response bodies are logged only when the debug flag is on; otherwise
      // logging is switched off.
      if (DebugSwitchs.debugFlag()) {
        logging.level = HttpLoggingInterceptor.Level.BODY
      } else {
        logging.level = HttpLoggingInterceptor.Level.NONE
      }
      // Connect, read and write timeouts are each 30 seconds.
      val httpClient = OkHttpClient().newBuilder().apply {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
        // OkHttp runs application interceptors in the order they are added, so logging is
        // outermost, then RefreshTokenIntercepter, then RetryInterceptor(1) closest to the
        // network.
        addInterceptor(logging)
        addInterceptor(RefreshTokenIntercepter.getInstance())
        addInterceptor(RetryInterceptor(1))
      }

      var xustvRetrofit: Retrofit
      // The Gson converter decodes every response body into the model type named in each method's
      // return type.
      xustvRetrofit = Retrofit.Builder()
        .client(httpClient.build())
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .baseUrl(host)
        .build()
     // Retrofit returns a proxy object that implements this interface from its annotations.
     return xustvRetrofit.create(TCLChannelApiService::class.java)
    }
  }
}
