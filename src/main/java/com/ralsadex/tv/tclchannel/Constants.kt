package com.ralsadex.tv.tclchannel

import androidx.lifecycle.MutableLiveData
import com.amazonaws.regions.Regions
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.foryou.utils.StateStore
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoChatRoom
import java.nio.charset.StandardCharsets
import java.util.Base64
import timber.log.Timber

/**
 * constant value
 */
class Constants {

    companion object {

        /* enum representing the type of server we are talking to */
        enum class Server {
            DEV,
            TEST,
            PROD
        }

        // The fields that Kotlin code reads as properties and also through get/set functions are
        // @JvmField, so the functions below do not clash with their accessors.
        @JvmField
        var USER: LoggedInUser? = null
        var isAppAlreadyLaunched = false
        var isSetData = false
        @JvmField
        var isPlayed = false
        var signRoute = false
        @JvmField
        var channels: List<Channel>? = null
        @JvmField
        var channelMap: Map<String, List<Program>>? = null
        var currentIndex = 0
        @JvmField
        var chooseVideoMode = false
        @JvmField
        var playingChannel: Channel? = null
        var currentPassword = ""
        var selectTime = ""
        @JvmField
        var title = ""
        @JvmField
        var programString = ""
        @JvmField
        var infoStr = ""
        var keyIdeo = false
        var inWorldAiPrivacy = "https://inworld.ai/privacy"
        var PUB_KEY: String? = ""

        val FIREHOSE_STREAM_TYPE_DEF = 0
        private val BASE_POSTER_URL_DEV = "https://metadata-dev.example"
        private val BASE_POSTER_URL_TEST = "https://metadata-test.example"
        private val BASE_POSTER_URL_PROD = "https://cdn.example"

        // Builds the client credential that is Base64-encoded into the request header.
        private fun createFullClientType(): String {
            val secretPart = ",client_secret".replace(",", ":")
            var originalType = "client_id+" + secretPart
            originalType = originalType.replace("+", "")
            originalType = originalType.replace("z", "Z")
            originalType = originalType.replace("T", "Z")
            originalType = cutMagicNum(originalType)
            return originalType
        }

        /**
         * The order matters because removing "64" can join characters into a new "00". For
         * example, "0640" becomes "00" and then "oo".
         */
        private fun cutMagicNum(originalStr: String): String {
            var str = originalStr.replace("64", "")
            str = str.replace("A", "Z")
            str = str.replace("00", "oo")
            return str
        }

        private fun getServerType(): Server {
            // Maps the debug switch value to a server type.
            val serverType = DebugSwitchs.getServerType()
            return when (serverType) {
                0 -> Server.DEV
                2 -> Server.PROD
                else -> Server.TEST
            }
        }

        fun getUSER(): LoggedInUser? {
            return USER
        }

        fun setUSER(user: LoggedInUser?) {
            USER = user
        }

        fun isPlayed(): Boolean {
            return isPlayed
        }

        fun setPlayed(played: Boolean) {
            isPlayed = played
        }

        fun getChannels(): List<Channel>? {
            return channels
        }

        fun setChannels(list: List<Channel>?) {
            channels = list
        }

        fun getChannelMap(): Map<String, List<Program>>? {
            return channelMap
        }

        fun setChannelMap(map: Map<String, List<Program>>?) {
            channelMap = map
        }

        fun getChooseVideoMode(): Boolean {
            return chooseVideoMode
        }

        fun setChooseVideoMode(mode: Boolean) {
            chooseVideoMode = mode
        }

        fun getPlayingChannel(): Channel? {
            return playingChannel
        }

        fun setPlayingChannel(channel: Channel?) {
            playingChannel = channel
        }

        fun getTitle(): String { return title }

        fun setTitle(str: String) {
            title = str
        }

        fun setProgramString(str: String) {
            programString = str
        }
        fun getInfoStr(): String { return infoStr }

        fun setInfoStr(str: String) {
            infoStr = str
        }

        fun isProdServer(): Boolean {
            // This depends on SERVER_TYPE, which is fixed when the class loads.
            return SERVER_TYPE == Server.PROD
        }

        /**
         * A missing user counts as not expired and is only logged as a warning.
         */
        fun isUserTokenExpired(): Boolean {
            var user = USER
            if (user == null) {
                Timber.w("check user token expired, but user is null.")
                return false
            } else {
                var message = StringBuilder().append("USER!!.expiredTime:")
                message = message.append(user.expiredTime).append(", ")
                val now = System.currentTimeMillis()
                Timber.d(message.append(now).toString())
                // Expiry is compared against System.currentTimeMillis(). A token whose expiry
                // equals the current instant already counts as expired.
                return user.expiredTime <= System.currentTimeMillis()
            }
        }

        /**
         * Null, empty, http or https, and android.resource values are returned unchanged. Any
         * other value is appended to the base with no separator added, so "img/a.jpg" becomes
         * BASE_POSTER_URL + "img/a.jpg".
         */
        fun getPosterUrl(url: String?): String? {
            if ((url == null || url.length == 0) || url.startsWith("http") || url.startsWith("android.resource")) {
                return url
            }
            return BASE_POSTER_URL + url
        }

        val DEBUG_FULL_SCREEN_PLAYER: Boolean
            get() = DebugSwitchs.debugMasterURL()

        fun getCurrent_playing_channel_index(): Int {
            return current_playing_channel_index
        }

        fun setCurrent_playing_channel_index(current_playing_channel_index: Int) {
            Constants.current_playing_channel_index = current_playing_channel_index
        }

        fun getLivetvClickTime(): Long {
            return livetvClickTime
        }

        fun setLivetvClickTime(l: Long) {
            livetvClickTime = l
        }

        /**
         * This must follow the functions' companion, because getServerType() is called here. It is
         * read once at class load, so later changes to the debug switch do not apply until the
         * process restarts.
         */
        val SERVER_TYPE: Server = getServerType()

        // TEST and any other value fall to the default branch, so the poster base is always set.
        val BASE_POSTER_URL: String = when (SERVER_TYPE) {
            Server.DEV -> BASE_POSTER_URL_DEV
            Server.PROD -> BASE_POSTER_URL_PROD
            else -> BASE_POSTER_URL_TEST
        }

        // Built with its value: setting it would need the main thread at class load.
        val SHOW_DID = MutableLiveData<Boolean>(false)

        private val stateStore: StateStore = StateStore()

        /**
         * This is built once at class load. It Base64-encodes the UTF-8 bytes of the assembled
         * client credential.
         */
        val header: String = Base64.getEncoder().encodeToString(createFullClientType().toByteArray(StandardCharsets.UTF_8))

        /*
         * Amazon Firehose - describes integer value for stream type exposure
         */
        val FIREHOSE_STREAM_TYPE_EXPOSURE = 1

        // Initialize the FIREHOSE_STREAM_ADDR based on the environment
        val FIREHOSE_STREAM_ADDR: List<String> = when (SERVER_TYPE) {
            Server.DEV -> FlavorConstants.FIREHOSE_STREAM_DEV
            Server.PROD -> FlavorConstants.FIREHOSE_STREAM_PROD
            else -> FlavorConstants.FIREHOSE_STREAM_TEST
        }

        val FIREHOSE_DEFAULT_REGION: Regions = Regions.US_EAST_1

        val ideoChatRoom: IdeoChatRoom = IdeoChatRoom()

        private val myFavoriteChannel: MutableList<String> = ArrayList()
        // The value -1 stands until a channel index is set.
        @JvmField
        var current_playing_channel_index = -1

        val REQUEST_CODE_SIGINUP_INPUT = 1001
        val REQUEST_CODE_SIGIN_UP = 1000
        val FIRETV_USER_AGENT = "Mozilla/5.0 (Linux; U; Android ANDROID_VER; en-us; AFTB Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 APP_NAME/APP_VER"
        val KEY_NEED_GUIDE_RECOMMEND = "key_guide_live_recomm"
        val EROR_CODE_REGION_NOT_SUPPORT = 403
        val KEY_CHNNEL_RECOMMEND_TYPE = "key_channel_recommend_type"
        val DEF_CHNNEL_RECOMMEND_TYPE = ""

        val PREF_KEY_FIRSTIDEO = "f_ideo"

        /**
         * The pref key for the last env.
         */
        val PREF_KEY_LAST_ENV = "last_env"

        val PREF_KEY_WIPDDATA_COGNITO = "widedata_cognito"

        val PREF_KEY_INIT_COGNITO = "init_cognito"

        @JvmField
        var livetvClickTime = -1L

        // The 1000L operand makes this a long multiplication, so a large seek unit cannot overflow
        // an int. A seek unit of 10 gives 10000.
        val SEEK_FORWARD_INCREMENT: Long = 1000L * DebugSwitchs.getSeekUnit()
        val PLAYER_ACTIVITY_NAME = "PlayerActivity"
    }
}
