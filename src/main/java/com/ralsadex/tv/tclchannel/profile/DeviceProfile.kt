/*
 * Builds one shared device and privacy profile and uses it to fill stream and ad URLs on a
 * Program. getInstance creates the single DeviceProfile. Its init starts a background lookup that
 * stores the advertising ID and the limit-ad-tracking flag in companion fields and caches the ID
 * in preferences. updateMediaUrl then takes one of two paths. It either sends a request built
 * around a nonce from PALManager to the server and copies the converted URLs back onto the
 * Program, or it rewrites placeholder tokens locally for each source. The values dnt, COPPA and
 * CCPA are recomputed on every read from kidsMode, Constants.USER and limitAdTracking.
 */
package com.ralsadex.tv.tclchannel.profile

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.gson.Gson

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlParams
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlRequest
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.player.PALManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

import java.util.Locale
import java.util.concurrent.TimeoutException

class DeviceProfile private constructor(private val context: Context) {
    companion object {
        /**
         * Gives 1 while kids mode is on and 0 otherwise. It is sent as text in server requests and
         * substituted into local URLs.
         */
        val COPPA: Int
            get() = if (kidsMode) 1 else 0
        /**
         * Derived from the profile's dnt: dnt 0 gives "1YN-" and dnt 1 gives "1YY-". It goes
         * through getInstance with IdeoApp.context, so the first read of CCPA can itself create
         * the profile.
         */
        val CCPA: String
            get() = if (getInstance(IdeoApp.context).dnt == 0) "1YN-" else "1YY-"
        /**
         * Fixed at 0, so every GDPR token and parameter receives "0".
         */
        private const val GDPR = 0

        // App Specific
        private val appId = "com.ralsadex.tv.plus"
        val appName = IdeoApp.appContext?.getString(R.string.macro_app_name)
        private const val appDomain = "tcltv.plus"

        // TODO: Remember update app version when creating release version
        val appVersion = "3.3.5.649_android"
        private val appStoreUrl = FlavorConstants.APP_STORE_URL

        // Device specific
        private val deviceMaker = Build.MANUFACTURER
        val deviceModel = Build.PRODUCT
        val deviceType = FlavorConstants.TYPE_TV
        /**
         * Overwritten in init with the type that matches the advertising-ID lookup being started.
         */
        private var ifaType = "aaid" // default
        /**
         * Stays null until a background lookup finishes or updateMediaUrl loads the cached
         * preference. While it is null, the local URL branches skip their device-ID tokens and
         * leave them in the URL.
         */
        var advertisingID: String? = null

        /**
         * Reads instance directly, so getInstance must already have run; otherwise the lateinit
         * access throws UninitializedPropertyAccessException.
         */
        val currentDnt: String
            get() {
                return (if (IdeoApp.context == null) instance.dnt else instance.dnt).toString()
            }
        /**
         * Set by getFireTvAdvertisingID or getGoogleAdId. When true, dnt returns 1 unless an
         * earlier rule already returned 1.
         */
        var limitAdTracking = false
        /**
         * JvmField exposes kidsMode as a plain static field for Java callers, and the explicit
         * getter and setter below offer the same value through methods.
         */
        @JvmField
        var kidsMode = false

        fun getKidsMode(): Boolean = kidsMode

        fun setKidsMode(mode: Boolean) {
            kidsMode = mode
        }
        /**
         * Both switches are read once, when the companion object is initialised, so later changes
         * to DebugSwitchs have no effect on these values.
         */
        val isServerFormatStreamUrl = DebugSwitchs.isFormatStreamUrl()
        val DEBUG_STREAM_URL_REPLACE = DebugSwitchs.debugFlag()

        /**
         * Gives one of two platform labels, chosen by IdeoApp.areFiretv. It fills the platform
         * tokens in local URLs and is a request parameter.
         */
        val DEVICE_TYPE_NFL: String
            get() = if (IdeoApp.areFiretv) "firetv" else "googletv"

        /**
         * The profile keeps a Context for its whole life, which is why the lint warning is
         * suppressed. Volatile makes the assignment visible to other threads.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private lateinit var instance: DeviceProfile
        var modeFlag = false

        /**
         * The check and the creation run under the companion's lock, so two threads cannot create
         * two profiles. Only the first caller's context is kept; later contexts are ignored.
         */
        fun getInstance(context: Context): DeviceProfile {
            synchronized(this) {
                if (!::instance.isInitialized) {
                    Log.e("DeviceProfile", "initial device profile")
                    instance = DeviceProfile(context)
                }
                return instance
            }
        }

        /**
         * Fills account and privacy values into program.media. With the server switch on, this
         * happens through a request sent from inside the PAL nonce callback; otherwise it happens
         * through localFormatUrl. The same Program object, mutated, is returned.
         */
        suspend fun updateMediaUrl(
            program: Program,
            formatedUrlDone: ((StreamUrlResponse) -> Unit)?
        ): Program {
            if (DEBUG_STREAM_URL_REPLACE) Timber.i("#before updateMediaUrl ${program?.bundleId}, link:${program.media} ")
            Timber.i("before updateMediaUrl program.source: ${program.source}")
            // When either media or source is null, the program comes back unchanged and
            // formatedUrlDone is not called.
            program.media?.let { media ->
                program.source?.let { source ->
                    val genre = program.genre
                    Timber.i("source= $source, in replacing ad is= $advertisingID")
                    // The background ID lookup may not have finished yet, so the ID cached in
                    // preferences by an earlier lookup is used instead.
                    if (advertisingID.isNullOrEmpty()) {
                        val adInfoAdvertisingID =
                            Utils.getStringPrefValue(IdeoApp.appContext, "advertising_id")
                        Timber.i("in replacing ad is adInfoAdvertisingID= $adInfoAdvertisingID")
                        adInfoAdvertisingID?.let { id ->
                            advertisingID = id
                        }
                    }
                    if (isServerFormatStreamUrl) {
                        // "unknownid" stands in when the program has no bundleId, so the nonce
                        // request always has a non-null identifier.
                        val palBundleId = program.bundleId ?: "unknownid"
                        Timber.tag(PALManager.TAG_NONCE).i("start getGooglePALNonce.... ")
                        PALManager.getGooglePALNonce({ nonce ->
                            if (PALManager.DBG)
                            {
                                Timber.tag(PALManager.TAG_NONCE).i("afterGetNonce#${program.bundleId}: $nonce")
                            }
                            // The request is built inside the callback so that the fresh nonce is
                            // part of its parameters.
                            val request = instance.getStreamUrlRequest(
                                program.bundleId ?: "", media,program.vast_urls,genre, source, program.isChannel,program.provider,program.episodeId,nonce)
                            request.params.googlePAL = nonce
                            // This call blocks the current thread on a network request. It never
                            // throws, because failures come back as a response with hasConvert
                            // false.
                            val response = instance.getFormatStreamUrl(request)
                            // hasConvert is false only when the server call failed. In that case
                            // the program keeps its original media and ad URLs.
                            if (response.hasConvert) {
                                Timber.i("play(program), updateMediaUrlRes for ${program?.bundleId}")
                                program.convertedUrl = true
                                program.media = response.streamUrl
                                program.vast_urls = response.vastUrls
                            }
                            // Called with either a converted or a fallback response. The local
                            // path below never calls it.
                            formatedUrlDone?.invoke(response)
                            if (DEBUG_STREAM_URL_REPLACE) Timber.i("#after server-updateMediaUrl ${program?.bundleId}, link:${program.media} ")
                        }, palBundleId)
                    } else {
                        Timber.tag("PlayerManager").i("play(program), replace media in local.")
                        // Token replacement happens in memory with the current profile values,
                        // with no network call.
                        program.media = instance.localFormatUrl(source, media,genre)
                        if (DEBUG_STREAM_URL_REPLACE) Timber.i("#after local-updateMediaUrl ${program.bundleId}, link:${program.media} ")
                    }
                }
            }
            return program
        }

        /**
         * Starts updateMediaUrl on Dispatchers.IO in a new scope that no lifecycle owns. The
         * result comes back only through taskDone, and that happens only on the server path.
         */
        fun asynFormatUrl(program: Program?, taskDone: (StreamUrlResponse) -> Unit) {
            CoroutineScope(Dispatchers.IO).launch {
                updateMediaUrl(program!!, taskDone)
            }
        }
    }

    /**
     * Selects ifaType and starts the matching ID lookup. The lookup runs in the background, so
     * construction returns before advertisingID is set.
     */
    init {
        ifaType = if (IdeoApp.areFiretv) {
            getFireTvAdvertisingID()
            "afai"
        } else {
            getGoogleAdId()
            "aaid"
        }
    }

    /**
     * Reads the advertising ID and the tracking flag from secure system settings on
     * Dispatchers.IO. A nonzero limit_ad_tracking value sets limitAdTracking to true.
     */
    private fun getFireTvAdvertisingID() {
        CoroutineScope(Dispatchers.IO.plus(IdeoApp.coroutineExceptionHandler)).launch {
            try {
                val cResolver = context.contentResolver
                advertisingID = Settings.Secure.getString(
                    cResolver,
                    "advertising_id"
                )
                val adDnt =
                    Settings.Secure.getInt(cResolver, "limit_ad_tracking")
                // For example, a setting of 1 gives true and 0 gives false.
                limitAdTracking = adDnt != 0
                Timber.tag("DeviceProfile").i("ad is= $advertisingID")
                Timber.tag("DeviceProfile").i("ad dnt= $limitAdTracking")
                advertisingID?.let { id ->
                    Utils.saveStringPrefValue(
                        context,
                        "advertising_id",
                        id
                    )
                }
            } catch (exception: Settings.SettingNotFoundException) {
                Timber.tag("DeviceProfile").e("fire tv advertising_id exception : %s", exception.toString())
            }
        }
    }

    /**
     * Width and height are fixed at 1920 by 1080 whatever the actual screen, and they are used for
     * every width and height token.
     */
    private val deviceWidth: Int
        get() {
            return 1920
        }

    private val deviceHeight: Int
        get() {
            return 1080
        }

    /**
     * Posts the request synchronously through execute(). If no body comes back, it returns the
     * original stream and ad URLs marked as not converted, so callers can always use the result.
     */
    private fun getFormatStreamUrl(streamUrlRequest: StreamUrlRequest): StreamUrlResponse {
        if (DEBUG_STREAM_URL_REPLACE) Timber.tag("DeviceProfile").i("#formatStreamUrl streamUrlRequest=${Gson().toJson(streamUrlRequest)}")
        else Timber.tag("DeviceProfile").i("#formatStreamUrl end")

        var streamUrlResponse: StreamUrlResponse? = null
        val start = System.currentTimeMillis()
        try {
            val jdoc =
                NetworkUtils.getTclChannelApiService().formatStreamUrl(body = streamUrlRequest)
            val response = jdoc.execute()
            streamUrlResponse = response.body()
            // A null body means a non-success HTTP status or an empty reply. The code and the
            // error body are logged.
            if (streamUrlResponse == null) {
                val rawResp = response.raw()
                val errorReason: StringBuilder =
                    StringBuilder("#formatStreamUrl body is null, ")
                errorReason.append("code=").append(rawResp.code).append(", ")
                    .append(response.errorBody())
                Timber.tag("DeviceProfile").e(errorReason.toString())
            }
        } catch (ex2: Exception) {
            Timber.tag("DeviceProfile").i("#formatStreamUrl  fail. ex:${ex2.localizedMessage}")
        }
        val end = System.currentTimeMillis()
        Timber.tag("DeviceProfile").i("#formatStreamUrl time=${(end - start)}")
        if (streamUrlResponse == null) {
            Timber.tag("DeviceProfile").i("#formatStreamUrl fail use original url.")
            return StreamUrlResponse(streamUrlRequest.streamUrl, streamUrlRequest.vastUrls, false)
        }
        // Any non-null body counts as converted, whatever its contents.
        streamUrlResponse.hasConvert = true
        return streamUrlResponse
    }

    private fun getStreamUrlRequest(
        bundleId: String,
        media:String,
        vastUrls: List<String>?,
        genre: List<String>?,
        source:String,
        isChannel:Boolean,
        provider:String?,
        episodeId:String? = null,
        palNonce: String = ""
    ): StreamUrlRequest {
        // The arguments are positional, so their order must match the StreamUrlParams constructor.
        // Language is fixed to "en", OS to "Android", and the timestamp is in milliseconds. An
        // empty or null genre list becomes emptyList().
        val streamUrlParams = StreamUrlParams(
            advertisingID?:"",
            appDomain,
            appId,
            appName?:"",
            appStoreUrl,
            appVersion,
            CCPA,
            provider?:"",
            COPPA.toString(),
            deviceHeight.toString(),
            "en",
            deviceMaker,
            deviceModel,
            deviceType,
            DEVICE_TYPE_NFL,
            deviceWidth.toString(),
            dnt.toString(),
            GDPR.toString(), genre?.takeIf { it.isNotEmpty() } ?: emptyList(), ifaType,
            kidsMode.toString(), limitAdTracking.toString(), "Android",
            System.currentTimeMillis().toString(),
            PlayerManager.EXOPLAYER_USER_AGENT,
            googlePAL = palNonce)
        // Programs marked as channels are sent as "channel" and all others as "avod". A null
        // episodeId becomes an empty contentId.
        val streamUrlRequest:StreamUrlRequest = StreamUrlRequest(
            bundleId,streamUrlParams,source,media,
            if (isChannel) "channel" else "avod", vastUrls,
            contentId = episodeId?:"")
        return streamUrlRequest
    }

    /**
     * Chooses a placeholder syntax by source name, lowercased with Locale.ROOT so mixed-case
     * values match. String.replace swaps every literal occurrence and leaves tokens that are
     * absent untouched. Unknown sources fall to the else branch.
     */
    private fun localFormatUrl(source:String,media:String,genre:List<String>?): String {
        var media = media
        when (source.toLowerCase(Locale.ROOT)) {
            "nfl" -> {
                // The device-ID token is filled only when advertisingID is known; otherwise the
                // URL keeps the token.
                media = advertisingID?.let { media.replace("%7BDEVICE_ID%7D", it) } ?: media
                // Both privacy tokens receive the same CCPA value, and the child token receives
                // COPPA, for example "1" in kids mode.
                media = media.replace("%7BPLATFORM_CHILD%7D", DEVICE_TYPE_NFL)
                    .replace("%7BUS_PRIVACY%7D", CCPA)
                    .replace("%7BCPPA%7D", CCPA)
                    .replace("(TAG-FOR-CHILD-DIRECT-BOOLEAN)", "$COPPA")
                    .replace("%7BDNT%7D", "$dnt")
                    .replace("%7BDEVICE_WIDTH%7D", deviceWidth.toString())
                    .replace("%7BDEVICE_HEIGHT%7D", deviceHeight.toString())
                Timber.i("old media= $media")
                return media
            }
            "plex" -> {
                media = advertisingID?.let { media.replace("%7B%7BDID%7D%7D", it) } ?: media
                media = media.replace("%7B%7BDNT%7D%7D", "$dnt")
                 .replace("%7B%7BAppVersion%7D%7D", "$appVersion")
                 .replace("%7B%7BappPackage%7D%7D", "$appId")

                // This branch uses double-braced tokens, and the device and player tokens below
                // match those that finishFormat handles.
                media = media.replace("%7B%7BAppStoreUrl%7D%7D", "$appStoreUrl")
                media = media.replace("%7B%7BDeviceMake%7D%7D", "$deviceMaker")
                 .replace("%7B%7BDeviceModel%7D%7D", "$deviceModel")
                 .replace("%7B%7BoperatingSystem%7D%7D", "Android")
                 .replace("%7B%7BplayerWidth%7D%7D", deviceWidth.toString())
                .replace(
                    "%7B%7BplayerHeight%7D%7D",
                    deviceHeight.toString()
                )
                Timber.i("old media= $media")
                return media
            }

            "ottera"->{
                // Fills the app tokens here, then hands the GDPR token and the device and player
                // tokens over to finishFormat.
                media = advertisingID?.let { media.replace("%7B%7BDID%7D%7D", it) } ?: media
                media = media.replace("%7B%7BappName%7D%7D", "$appName")
                    .replace("%7B%7BappPackage%7D%7D", "$appId")
                    .replace("%7B%7BAppDomain%7D%7D", "$appDomain")
                    .replace("%7B%7BAppVersion%7D%7D", "$appVersion")
                    .replace("%7B%7BAppStoreUrl%7D%7D", "$appStoreUrl")
                    .replace("%7B%7BDNT%7D%7D", "$dnt")
                    .replace("%7B%7BUsPrivacy%7D%7D", "$CCPA")
                return finishFormat(media, "$GDPR", "%7B%7BGdpr%7D%7D")
            }

            "amagi"->{
                // These tokens are whole key=value pairs, so only parameters that still read
                // exactly REPLACE_ME are changed.
                media = advertisingID?.let { media.replace("device[did]=REPLACE_ME", "device[did]=$it") } ?: media
                media = media.replace("device[dnt]=REPLACE_ME", "device[dnt]=$dnt")
                    .replace("app_bundle=REPLACE_ME", "app_bundle=$appId")
                    .replace("app_name=REPLACE_ME", "app_name=$appName")
                    .replace("app_store_url=REPLACE_ME", "app_store_url=$appStoreUrl")
                    .replace("gdpr=REPLACE_ME", "gdpr=$GDPR") .replace("us_privacy=REPLACE_ME", "us_privacy=$CCPA")
                // The genre list goes in through its toString. For example, ["a","b"] becomes
                // "genre=[a, b]", and a null list becomes "genre=null".
                media = media.replace("genre=REPLACE_ME", "genre=${genre}")

                Timber.i("old media= $media")
                return media
            }

            "xumo"->{
                // One known ID fills all three bracketed ID tokens.
                media = if (advertisingID != null) {
                    media.replace("%5BIFA%5D", advertisingID ?: "")
                        .replace("%5BDID%5D", "$advertisingID")
                        .replace("%5BDEVICE_ID%5D", "$advertisingID")
                } else media
                // The device-type token receives the fixed value "3-connected_tv" rather than
                // deviceType.
                media = media.replace("%5BIFA_TYPE%5D", "$ifaType")
                    .replace("%5BLMT%5D", dnt.toString())
                    .replace("%5BAPP_NAME%5D", "$appName")
                    .replace("%5BAPP_VERSION%5D", "$appVersion")
                    .replace("%5BTCL_APP_BUNDLE%5D", "$appId")
                    .replace("%5BDEVICE_MAKE%5D", "$deviceMaker")
                    .replace("%5BDEVICE_MODEL%5D", "$deviceModel")
                    .replace("%5BDEVICE_TYPE%5D", "3-connected_tv")
                    .replace("%5BUS_PRIVACY%5D", "$CCPA")
                    .replace("%5BTCL_APP_STORE_URL%5D", "$appStoreUrl")
                // apply serves only to read the current URL as this. For example, "u?x=1" becomes
                // "u?x=1&declaredCC1Language=en", and a URL that already holds that parameter is
                // left as it is.
                media.apply {
                    media = if (!this.contains("&declaredCC1Language")) {
                        "${this}&declaredCC1Language=en"
                    } else {
                        this
                    }
                }

                Timber.i("old media= $media")
                return media
            }
            "frequency" -> {
                // These tokens are also key=value pairs with upper-case markers, for example
                // "ads.dnt=DNT" becomes "ads.dnt=1" when dnt is 1.
                media = advertisingID?.let {
                    media.replace("ads.device_id=DID", "ads.device_id=$it")
                } ?: media
                media = media.replace("ads.dnt=DNT", "ads.dnt=$dnt")
                    .replace("ads.app_bundle=APP_BUNDLE", "ads.app_bundle=$appId")
                    .replace("ads.app_name=APP_NAME", "ads.app_name=$appName")
                    .replace("ads.app_store_url=APP_STORE_URL", "ads.app_store_url=$appStoreUrl")
                    .replace("ads.ifa_type=IFA_TYPE", "ads.ifa_type=$ifaType")
                    .replace("ads.us_privacy=US_PRIVACY", "ads.us_privacy=$CCPA")
                Timber.i("old media= $media")
                return media
            }

            "futuretoday" -> {
                media = if (advertisingID != null) {
                    media.replace("%5BDID%5D", advertisingID ?: "")
                } else media
                // The cache-buster is the current time in seconds, for example 12345678 ms gives
                // "12345", so repeated calls produce different URLs.
                media = media.replace("%5BAPP_BUNDLE%5D", "$appId")
                    .replace("%5BAPP_NAME%5D", "$appName")
                    .replace("%5BLIMITED_AD_TRACKING%5D", dnt.toString())
                    .replace("%5BUS_PRIVACY%5D", "$CCPA")
                    .replace("%5BIFA_TYPE%5D", "$ifaType")
                    .replace("%5BDEVICE_MAKE%5D", "$deviceMaker")
                    .replace("%5BDEVICE_TYPE%5D", "$deviceType")
                    .replace("%5BDEVICE_MODEL%5D", "$deviceModel")
                    .replace("%5BAPP_STORE_URL%5D", "$appStoreUrl")
                    .replace("%5BAPP_VERSION%5D", "$appVersion")
                    .replace(
                        "%5BCACHEBUSTER%5D",
                        (System.currentTimeMillis() / 1000).toString()
                    )
                // The user agent is the same one the player sends.
                media = media.replace(
                    "%5BUA%5D",
                    PlayerManager.EXOPLAYER_USER_AGENT.toString()
                )
                Timber.i("old media= $media")
                return media
            }
            "newid" -> {
                // When advertisingID is known, both the device-ID and IFA tokens receive it.
                media = if (advertisingID != null) {
                    media.replace("%5BDEVICE_ID%5D", advertisingID ?: "")
                        .replace("%5BIFA%5D", "$advertisingID")
                } else media
                media = media.replace("%5BIFA_TYPE%5D", "$ifaType")
                    .replace("%5BLMT%5D", dnt.toString())
                    .replace("%5BGDPR%5D", "$GDPR")
                    .replace("%5BUS_PRIVACY%5D", "$CCPA")
                    .replace("%5BAPP_STOREURL%5D", "$appStoreUrl")
                    .replace("%5BAPP_BUNDLE%5D", "$appId")
                    .replace("%5BAPP_NAME%5D", "$appName")
                    .replace("%5BAPP_VERSION%5D", "$appVersion")
                    .replace("%5BDEVICE_TYPE%5D", "$deviceType")
                    .replace("%5BDEVICE_MAKE%5D", "$deviceMaker")
                    .replace("%5BDEVICE_MODEL%5D", "$deviceModel")

                Timber.i("old media= $media")
                return media
            }
            "wurl"-> {
                // Uses single-braced tokens and fills only the device ID, the privacy values, the
                // app details and the device details, with no width or height.
                media = advertisingID?.let { media.replace("%7BDEVICE_ID%7D", it) } ?: media
                media = media.replace("%7BIFA_TYPE%7D", "$ifaType")
                    .replace("%7BDNT%7D", dnt.toString())
                    .replace("%7BAPP_NAME%7D", "$appName")
                    .replace("%7BAPP_BUNDLE%7D", "$appId")
                    .replace("%7BUS_PRIVACY%7D", "$CCPA")
                    .replace("%7BGDPR%7D", GDPR.toString())
                    .replace("%7BAPP_STORE_URL%7D", "$appStoreUrl")
                    .replace("%7BDEVICE_MAKE%7D", "$deviceMaker")
                    .replace("%7BDEVICE_MODEL%7D", "$deviceModel")
                Timber.i("old media= $media")
                return media
            }
            else -> {
                // The default branch covers the widest single-braced token set, including width,
                // height, COPPA and privacy.
                media = advertisingID?.let { media.replace("%7BDEVICE_ID%7D", it) } ?: media
                media = media.replace("%7BAPP_NAME%7D", "$appName")
                    .replace("%7BAPP_BUNDLE%7D", "$appId")
                    .replace("%7BAPP_STORE_URL%7D", "$appStoreUrl")
                    .replace("%7BAPP_VERSION%7D", "$appVersion")
                    .replace("%7BDEVICE_MAKE%7D", "$deviceMaker")
                    .replace("%7BDEVICE_MODEL%7D", "$deviceModel")
                    .replace("%7BDEVICE_TYPE%7D", "$deviceType")
                    .replace("%7BDEVICE_WIDTH%7D", deviceWidth.toString())
                    .replace("%7BDEVICE_HEIGHT%7D", deviceHeight.toString())
                    .replace("%7BIFA_TYPE%7D", "$ifaType")
                    .replace("%7BDNT%7D", dnt.toString())
                media = media.replace("%7BCOPPA%7D", COPPA.toString())
                    .replace("%7BUS_PRIVACY%7D", "$CCPA")
                Timber.i("old media= $media")
                return media
            }
        }
    }

    /**
     * The GDPR parameter shadows the companion constant, and the find token is replaced with that
     * parameter. The device and player tokens are then filled.
     */
    private fun finishFormat(media: String, GDPR: String, find: String): String {
        var tempMedia: String = media
        tempMedia = tempMedia.replace(find, "$GDPR")
            .replace("%7B%7BDeviceMake%7D%7D", "$deviceMaker").replace("%7B%7BDeviceModel%7D%7D", "$deviceModel")
            .replace("%7B%7BoperatingSystem%7D%7D", "Android")
            .replace("%7B%7BplayerWidth%7D%7D", "${deviceWidth}").replace("%7B%7BplayerHeight%7D%7D", "${deviceHeight}")

        Timber.i("old media= $tempMedia")
        return tempMedia
    }

    /**
     * Returns 1 in three cases, checked in this order: kids mode is on, the user has dnt set, or
     * ad tracking is limited. Otherwise it returns 0. For example, with kids mode off, no user and
     * limitAdTracking true, the result is 1.
     */
    val dnt: Int
        get() {
            if (kidsMode) {
                Timber.tag("new").e("return place 0")
                return 1
            } else if (Constants.USER?.dnt == true) {
                Timber.tag("new").e("return place 1")
                return 1
            } else {
                if (limitAdTracking) {
                    Timber.tag("new").e(" return place 2")
                    return 1
                } else {
                    Timber.tag("new").e("return place 3")
                    return 0
                }

            }
        }

        /**
         * Holds the last result of the ID lookup. It is still null when the lookup has not
         * finished or has failed.
         */
        var adInfo: AdvertisingIdClient.Info? = null
        /**
         * Asks the advertising ID client on Dispatchers.IO, because getAdvertisingIdInfo blocks
         * and must not run on the main thread. It then copies the tracking flag and the ID into
         * the companion fields and caches the ID.
         */
        fun getGoogleAdId() {
            CoroutineScope(Dispatchers.IO.plus(IdeoApp.coroutineExceptionHandler)).launch {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    adInfo?.apply {
                        limitAdTracking = isLimitAdTrackingEnabled
                    }
                    if (limitAdTracking) {
                        Log.e("DeviceProfile", "user opt out ad tracking")
                    }
                    // The ID may be null. In that case nothing is saved, and the earlier cached
                    // value remains available to updateMediaUrl.
                    advertisingID = adInfo?.id
                    Log.i("DeviceProfile", "ad is= ${adInfo?.id}")
                    Log.i("DeviceProfile", "ad dnt= ${adInfo?.isLimitAdTrackingEnabled}")
                    advertisingID?.let { id -> Utils.saveStringPrefValue(context, "advertising_id", id) }
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                    Log.e("DeviceProfile", "Google Service not available")
                } catch (e: TimeoutException) {
                    Log.e("DeviceProfile", "Google Service timeout , redo it")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

    }

    /**
     * Only exact key={{TOKEN}} pairs are replaced. The user agent is fixed to "GoogleTV_3.0" and
     * the device language to "en".
     */
    fun updateVodAdUrl(vast_url: String): String {
        var media = vast_url

        media = media.replace("ua={{USER_AGENT}}", "ua=GoogleTV_3.0")
            .replace("app_bundle={{APP_BUNDLE}}", "app_bundle=$appId")
            .replace("app_name={{APP_NAME}}", "app_name=$appName")
            .replace("did={{DEVICE_ID}}", "did=$advertisingID")
            .replace("dnt={{DNT}}", "dnt=$dnt")
            .replace("device_language={{QP_DEVICE_LANGUAGE}}", "device_language=en")
        return media
    }

    /**
     * Runs only when bundleId and source are present and vast_urls is non-empty. return@let leaves
     * just the inner block, so in every case the same program is returned.
     */
    suspend fun updateVodAdUrlList(program: Program?): Program? {
        program?.bundleId?.let { bundleId ->
            program.source?.let { source ->
                if (program.vast_urls.isNullOrEmpty()) {
                    return@let
                }
                Timber.tag(PALManager.TAG_NONCE).i("start getGooglePALNonce. for vast urls")
                val palBundleId = program.bundleId ?: "unknownid"
                PALManager.getGooglePALNonce({ nonce ->
                    val request1 = getStreamUrlRequest(bundleId,program.media ?: "",program.vast_urls,program.genre,source,program.isChannel,program.provider,program.episodeId,nonce)
                    val sresponse = getFormatStreamUrl(request1)
                    // Copies the results only when the server converted the URLs and returned ad
                    // URLs, so an empty ad list keeps the program's current values.
                    if (sresponse.hasConvert && !sresponse.vastUrls.isNullOrEmpty()) {
                        if (DEBUG_STREAM_URL_REPLACE) {
                            Timber.tag("DeviceProfile").i("updateVodAdUrlList=${Gson().toJson(sresponse)}")
                        } else
                        {
                            Timber.tag("DeviceProfile").i("updateVodAdUrlList end , url-convert:${sresponse.hasConvert}")
                        }
                        program.convertedUrl = true
                        program.media = sresponse.streamUrl
                        program.vast_urls = sresponse.vastUrls
                    }
                }, palBundleId)
            }
        }
        return program
    }
}
