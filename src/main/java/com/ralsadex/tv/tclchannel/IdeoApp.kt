package com.ralsadex.tv.tclchannel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.util.Log
import app.auth.CognitoProviderSource
import app.auth.DefaultCognitoProviderSource
import com.google.android.exoplayer2.Tracks
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralsadex.tv.tclchannel.analytics.AnalyticsController
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.UserClickEvent
import com.ralsadex.tv.tclchannel.network.apiservice.IDEOUserApiService
import com.ralsadex.tv.tclchannel.network.aws.CognitoSyncTracker
import com.ralsadex.tv.tclchannel.network.aws.DatasetWrapper
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser
import com.ralsadex.tv.tclchannel.network.model.user.LoginRequest
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.model.user.SignupRequest
import com.ralsadex.tv.tclchannel.network.model.user.UserInfo
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.PALManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.player.IPlayerTimeListener
import com.ralsadex.tv.tclchannel.ui.policy.LoginListener
import com.ralsadex.tv.tclchannel.utils.Cost
import java.util.Timer
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber

/**
 * The application: it keeps the app-wide state (contexts, the signed-in user's steps, the Cognito
 * data set, the analytics queue and the play-time checks) in its companion object.
 */
class IdeoApp : Application() {

    private val activities = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        Timber.plant(DebugLoggingTree())
        appContext = applicationContext
        context = applicationContext
        singleStance = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        // starts the advertising id lookup
        DeviceProfile.getInstance(this)
        awsCognitoCredentialsProvider = DefaultCognitoProviderSource(appContext)
        analyticsController = AnalyticsController(appContext, awsCognitoCredentialsProvider!!)
        PALManager.initGooglePALLoader()
        // the pop-window config (and IDEOUserApiService.logPopWindow) go to the config manager
        ConfigManger.getConfigManger()
        CoroutineScope(Dispatchers.IO + IdeoAppOnCreateExceptionHandler(CoroutineExceptionHandler)).launch {
            onCreatePopWindowConfig()
        }
    }

    /**
     * Finishes every open activity; where the flavor allows it, the process is ended too.
     */
    fun exitApp() {
        activities.toList().forEach { it.finish() }
        if (FlavorConstants.isEnableSelfKill()) {
            Process.killProcess(Process.myPid())
        }
    }

    companion object {
        private const val TAG = "IdeoApp"
        private const val PREFS_NAME = "parental_password"
        private const val USER_KEY = "user"
        private const val DATASET_NAME = "user_data"
        private const val HEART_BEAT_PERIOD = 60 * 1000L
        private const val SYNC_AWS_PERIOD = 60 * 1000L

        @get:JvmName("appContext")
        @set:JvmName("appContext")
        lateinit var appContext: Context

        fun getAppContext(): Context = appContext

        @get:JvmName("context")
        @set:JvmName("context")
        lateinit var context: Context

        fun getContext(): Context = context

        @get:JvmName("singleStance")
        @set:JvmName("singleStance")
        lateinit var singleStance: IdeoApp

        fun getSingleStance(): IdeoApp = singleStance

        /** Fire TV devices have model names starting with "AFT"; known without any context. */
        val areFiretv: Boolean = Build.MODEL?.startsWith("AFT") == true

        fun isFireTv(): Boolean = areFiretv

        @get:JvmName("isSupportVoiceInputValue")
        val isSupportVoiceInput: Boolean
            get() = SpeechRecognizer.isRecognitionAvailable(appContext)

        fun isSupportVoiceInput(): Boolean = isSupportVoiceInput

        var isHdmiRemoved: Boolean = false

        /** The versionName without its "_flavor" suffix, e.g. "3.3.5.649". */
        val appVersionNameNoFlavor: String by lazy {
            (appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "")
                .substringBefore("_")
        }

        @get:JvmName("deviceIdValue")
        val deviceId: String by lazy {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }

        fun getDeviceId(): String = deviceId

        /** The device user's e-mail-like user name. */
        val defaultUsername: String
            get() = "$deviceId@device.tvplus"

        fun getusernameforlog(): String = deviceId

        @get:JvmName("coroutineExceptionHandlerValue")
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
            Log.e(TAG, "coroutine job failed： " + exception.message)
        }

        fun getCoroutineExceptionHandler(): CoroutineExceptionHandler = coroutineExceptionHandler

        fun getDebugMaxTimeCountDown(): Int = DebugSwitchs.getDebugMaxTimeCountDown()

        // key/value preferences
        fun getStringData(key: String, def: String = ""): String {
            return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, def) ?: def
        }

        fun writeString(key: String, value: String?) {
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }

        fun getIntData(key: String): Int {
            return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0)
        }

        fun writeInt(key: String, value: Int) {
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
        }

        // user and login steps
        /**
         * Loads the stored user, or (with none, or when [needCreateUser]) creates and logs in the
         * device user; then fetches the Cognito token, country, configuration and user info, and
         * opens the data set. False when the user could not be had.
         */
        suspend fun step1_initUserLogin(needCreateUser: Boolean = false): Boolean {
            Cost.start("step1_init_user")
            val storedUser = if (needCreateUser) null else Utils.getUserPrefValue(appContext, USER_KEY)
            if (storedUser == null) {
                resetUser()
                if (!checkAndInitPubKey()) {
                    Timber.tag(TAG).e("step1: no public key")
                    return false
                }
                val service = IDEOUserApiService.getInstance()
                val password = Utils.encryptByRSAPublicKey(deviceId)
                val signup = service.signupSuspend(
                    Constants.header,
                    SignupRequest(defaultUsername, password, "", defaultUsername, getusernameforlog())
                )
                Timber.tag(TAG).i("step1: create device user ${signup.code()}")
                val login = service.loginSuspend(Constants.header, LoginRequest(defaultUsername, password))
                val loginBody = login.body()
                if (!login.isSuccessful || loginBody == null) {
                    Timber.tag(TAG).e("step1: device user login fail ${login.code()}")
                    return false
                }
                updateUserAccessToken(loginBody, deviceId, deviceId)
                coroutineScope {
                    step2GetUserTokenWithDeviceId()
                }
                ConfigManger.getConfigManger()?.getUpdateConfig(true)
                step3_getUserInfo()
            } else {
                Constants.USER = storedUser
                if (Constants.isUserTokenExpired()) {
                    val refresh = IDEOUserApiService.getInstance()
                        .refreshTokenSuspend(refreshToken = storedUser.refreshToken)
                    val refreshBody = refresh.body()
                    if (!refresh.isSuccessful || refreshBody == null) {
                        Timber.tag(TAG).e("step1: refresh token fail ${refresh.code()}")
                        return false
                    }
                    updateUserAccessToken(refreshBody, storedUser.userId, storedUser.dataId)
                }
                coroutineScope {
                    step2RefreshToken()
                }
            }
            step4_initDataset(null)
            checkHbTimerIsReady()
            Cost.end("step1_init_user")
            return Constants.USER != null
        }

        /** The user name the user service knows the current user by. */
        private fun currentUsername(): String {
            return if (Utils.isLoginByEmail()) Constants.USER!!.userId else defaultUsername
        }

        /**
         * Fetches the user's Cognito token into the user. With a [callback], the data set is then
         * opened and synced, and the callback hears when the user's data is ready.
         */
        suspend fun step3_getCognitoToken(callback: ICallback? = null): Boolean {
            val user = Constants.USER
            if (user == null) {
                callback?.onFail(Exception("user is null"))
                return false
            }
            val response = IDEOUserApiService.getInstance().getCognitoTokenSuspend(username = currentUsername())
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                Timber.tag(TAG).e("get cognito token fail ${response.code()}")
                callback?.onFail(Exception("get cognito token fail ${response.code()}"), ICallback.ERROR_HTTP_NO_OK)
                return false
            }
            user.cognitoInfo = body
            Utils.saveEncryptedUserPrefValue(appContext, USER_KEY, user)
            if (callback != null) {
                step4_initDataset(callback)
            }
            return true
        }

        /** Stores the country and region of the device's address. */
        suspend fun step3_getCountryInfo(listener: LoginListener? = null) {
            val response = IDEOUserApiService.getInstance().getIpInfo()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                writeString("countryCode", body.countryCode ?: "")
                writeString("region_code", body.regionCode ?: "")
                listener?.let { notifyCountryInfoSuccess(it) }
            } else {
                Timber.tag(TAG).e("get country info fail ${response.code()}")
                listener?.let { notifyCountryInfoFail(it) }
            }
        }

        /** Fetches the user info and takes its DNT flag; with [saveUser] the user is stored again. */
        suspend fun step3_getUserInfo(saveUser: Boolean = true) {
            val response = IDEOUserApiService.getInstance().getUserInfo(username = currentUsername())
            if (!response.isSuccessful) {
                Timber.tag(TAG).e("get user info fail ${response.code()}")
                return
            }
            step3GetUserInfoDnt(response.body())
            val user = Constants.USER
            if (saveUser && user != null) {
                Utils.saveEncryptedUserPrefValue(appContext, USER_KEY, user)
            }
        }

        /**
         * Opens the user's Cognito data set and syncs it; the callback hears the end of that sync.
         */
        fun step4_initDataset(callback: ICallback?) {
            val provider = awsCognitoCredentialsProvider ?: DefaultCognitoProviderSource(appContext).also {
                awsCognitoCredentialsProvider = it
            }
            dataSet = DatasetWrapper(provider.getSyncManager(false).openOrCreateDataset(DATASET_NAME))
            CognitoSyncTracker(syncId.incrementAndGet(), callback).sync()
            startSyncAwsTimer(false)
        }

        /** Sets the user from a login (or refresh) answer and stores it. */
        fun updateUserAccessToken(loginResponse: LoginResponse, userId: String, dataId: String) {
            val old = Constants.USER
            val sameUser = old != null && old.userId == userId
            val user = LoggedInUser(
                userId,
                dataId,
                if (sameUser) old!!.displayName else null,
                loginResponse.tokenType ?: "",
                loginResponse.accessToken ?: "",
                loginResponse.refreshToken ?: (if (sameUser) old!!.refreshToken else ""),
                System.currentTimeMillis() + loginResponse.expiresIn * 1000,
                if (sameUser) old!!.dnt else false,
                if (sameUser) old!!.cognitoInfo else null
            )
            Constants.USER = user
            Utils.saveEncryptedUserPrefValue(appContext, USER_KEY, user)
        }

        fun updateUserAccessToken(email: String, response: Response<LoginResponse>) {
            response.body()?.let { updateUserAccessToken(it, email) }
        }

        fun updateUserAccessToken(loginResponse: LoginResponse, loginUser: String) {
            updateUserAccessToken(loginResponse, loginUser, loginUser)
        }

        /** Saves the DNT flag in the user's settings on the server. */
        suspend fun updateUserSetting(dnt: Boolean, callback: ICallback?) {
            val user = Constants.USER
            val response = IDEOUserApiService.getInstance()
                .setUserInfo(info = UserInfo(user?.userId, user?.displayName, dnt))
            if (response.isSuccessful) {
                callback?.onSuccess()
            } else {
                callback?.onFail(Exception("set user info fail ${response.code()}"), ICallback.ERROR_HTTP_NO_OK)
            }
        }

        /** Drops the current user and its data set, before another user logs in. */
        fun resetUser() {
            syncCognitoTimer?.cancel()
            dataSet = null
            awsCognitoCredentialsProvider = DefaultCognitoProviderSource(appContext)
            Constants.USER = null
        }

        suspend fun checkAndInitPubKey(): Boolean {
            if (!Constants.PUB_KEY.isNullOrEmpty()) {
                return true
            }
            val response = IDEOUserApiService.getInstance().getPubKey()
            if (response.isSuccessful) {
                Constants.PUB_KEY = response.body()?.publicKey
            }
            return !Constants.PUB_KEY.isNullOrEmpty()
        }

        /** Syncs the data set one last time and stops the sync timer. */
        suspend fun suspendSyncDataSet() {
            syncCognitoTimer?.cancel()
            suspendCoroutine<Unit> { continuation ->
                CognitoSyncTracker(syncId.incrementAndGet(), SyncDataSetCallback(continuation)).sync()
            }
        }

        fun LogFireBaseEvent(event: UserClickEvent) {
            FirebaseAnalytics.getInstance(appContext).logEvent(event.name, null)
        }

        // Cognito data store
        @get:JvmName("dataSetValue")
        @set:JvmName("dataSetValue")
        var dataSet: DatasetWrapper? = null

        fun getDataSet(): DatasetWrapper? = dataSet

        var awsCognitoCredentialsProvider: CognitoProviderSource? = null
        var syncCognitoTimer: Timer? = null
        var timer: Timer? = null
        private var heartBeatTask: HeartBeatTask? = null
        var lastWriteAwsTime: Long = 0
        private var lastSyncDataTime: Long = 0
        private val syncId = AtomicLong()

        fun setLastSyncDataTime(time: Long) {
            lastSyncDataTime = time
        }

        fun readFromAws(key: String): String? = dataSet?.readKey(key)

        /**
         * Puts the value in the data set; it reaches the server with the next timed sync, or at
         * once when not [delayWrite]. With no data set, it is re-opened first.
         */
        fun writeToAws(key: String, value: String, callback: ICallback?, delayWrite: Boolean) {
            val ds = dataSet
            if (ds == null) {
                CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                    com.ralsadex.tv.tclchannel.writeToAws(callback, key, value)
                }
                return
            }
            ds.put(key, value)
            lastWriteAwsTime = System.currentTimeMillis()
            if (!delayWrite) {
                startSyncAwsTimer(true)
            }
            CoroutineScope(Dispatchers.Main + coroutineExceptionHandler).launch {
                notifyWriteToAwsSuccess(callback)
            }
        }

        fun writeToMultiAws(map: Map<String, String>?, callback: ICallback?, delayWrite: Boolean) {
            val ds = dataSet
            map?.forEach { (key, value) -> ds?.put(key, value) }
            if (ds != null) {
                lastWriteAwsTime = System.currentTimeMillis()
                if (!delayWrite) {
                    startSyncAwsTimer(true)
                }
            }
            CoroutineScope(Dispatchers.Main + coroutineExceptionHandler).launch {
                com.ralsadex.tv.tclchannel.writeToMultiAws(callback)
            }
        }

        fun removeKeyFromAws(key: String, delayed: Boolean) {
            val ds = dataSet
            if (ds == null) {
                CoroutineScope(Dispatchers.Main + coroutineExceptionHandler).launch {
                    notifyWriteToAwsFail(null)
                }
                return
            }
            ds.remove(key)
            lastWriteAwsTime = System.currentTimeMillis()
            if (!delayed) {
                startSyncAwsTimer(true)
            }
        }

        /** (Re)schedules the timed sync; [now] runs the first one at once. */
        fun startSyncAwsTimer(now: Boolean) {
            syncCognitoTimer?.cancel()
            syncCognitoTimer = Timer("sync_aws").apply {
                schedule(SyncAwsTimerTask(), if (now) 0 else SYNC_AWS_PERIOD, SYNC_AWS_PERIOD)
            }
        }

        /** Syncs the data set when something was written since the last sync. */
        fun trySyncAwsDataset() {
            if (dataSet == null) return
            if (lastSyncDataTime == 0L || lastWriteAwsTime >= lastSyncDataTime) {
                lastSyncDataTime = System.currentTimeMillis()
                CognitoSyncTracker(syncId.incrementAndGet(), null).sync()
            }
        }

        /** Empties the local Cognito store and opens the data set again. */
        fun wipeLocalData() {
            val provider = awsCognitoCredentialsProvider ?: return
            val syncManager = provider.getSyncManager(false)
            syncManager.wipeData()
            dataSet = DatasetWrapper(syncManager.openOrCreateDataset(DATASET_NAME))
        }

        fun wipeLocalDataAndResyncFromServer() {
            wipeLocalData()
            setLastSyncDataTime(0)
            startSyncAwsTimer(true)
        }

        // analytics
        val firehoseEventMutext = Mutex()
        val unSendEventList: MutableList<BaseAnalyticsEvent> = mutableListOf()
        var analyticsController: AnalyticsController? = null

        /** Non-essential events are logged only while the user has not asked not to be tracked. */
        val enableLogFirehose: Boolean
            get() = Constants.USER?.dnt != true

        fun isFireHoseLogAllowed(event: BaseAnalyticsEvent, enable: Boolean): Boolean {
            return event.category == BaseAnalyticsEvent.Category.Essential || enable
        }

        fun isFireHoseLogReady(): Boolean = analyticsController != null

        fun LogFireHoseEvent(event: BaseAnalyticsEvent) {
            CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                logFireHoseEvent(event)
            }
        }

        // play-time limits
        private var playerTimeListener: IPlayerTimeListener? = null
        private var addFavPlayTimeListener: IPlayerTimeListener? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        fun registerPlayerTimeListener(listener: IPlayerTimeListener) {
            playerTimeListener = listener
        }

        fun registerAddFavPlayTimeListener(listener: IPlayerTimeListener) {
            addFavPlayTimeListener = listener
        }

        fun unRegisterPlayerTimeListener() {
            playerTimeListener = null
            addFavPlayTimeListener = null
        }

        /** Tells the player when the play time reached the longest allowed (seconds, from the config). */
        fun checkDoPlayMax() {
            val listener = playerTimeListener ?: return
            val debugMax = DebugSwitchs.getDebugMaxTime()
            val playMax = if (debugMax > 0) debugMax else ConfigManger.getConfigManger()?.playMax ?: 0
            if (playMax <= 0) return
            if (PlayerManager.getInstance().playingDuration >= playMax * 1000) {
                mainHandler.post { listener.onPlayMax(IPlayerTimeListener.TYPE_LONG_PLAY) }
            }
        }

        /** True once the play time reached the add-favourite time (seconds, from the config). */
        fun isPlayMaxTimeForFav(playingDuration: Long): Boolean {
            val debugTime = DebugSwitchs.getAddFavPlayTime()
            val favTime = if (debugTime > 0) debugTime
                else ConfigManger.getConfigManger()?.cachedConfiguration?.favoriteConfig?.addFavTime ?: 0
            if (favTime <= 0) return false
            return playingDuration >= favTime * 1000
        }

        fun checkPlayTimeForAddFav() {
            val listener = addFavPlayTimeListener ?: return
            if (isPlayMaxTimeForFav(PlayerManager.getInstance().playingDuration)) {
                mainHandler.post { listener.onPlayMax(IPlayerTimeListener.TYPE_ADD_FAV_PLAY_MAX) }
            }
        }

        /** Makes sure the heartbeat timer runs (again, after it was stopped). */
        fun checkHbTimerIsReady() {
            val task = heartBeatTask
            if (task == null || System.currentTimeMillis() - task.scheduledExecutionTime() > 2 * HEART_BEAT_PERIOD) {
                timer?.cancel()
                val newTask = HeartBeatTask()
                heartBeatTask = newTask
                timer = Timer("heart_beat").apply {
                    schedule(newTask, HEART_BEAT_PERIOD, HEART_BEAT_PERIOD)
                }
            }
        }
    }
}

internal suspend fun onCreatePopWindowConfig(){
    // execute() blocks the current thread, and its errors propagate to the caller.
    val result = com.ralsadex.tv.tclchannel.network.apiservice.IDEOUserApiService.getInstance().getPopWindowConfiguration().execute()
    // A failed response or empty body leaves the config unchanged.
    if(result.isSuccessful) {
        result.body()?.let {
            com.ralsadex.tv.tclchannel.player.ConfigManger.configManger?.setPopWindowConfig(it)
        }
        timber.log.Timber.i("get pop window final config:${com.ralsadex.tv.tclchannel.player.ConfigManger.configManger?.uploadPopWindowEvent()} ")
    }

}

class IdeoAppOnCreateExceptionHandler (key: CoroutineExceptionHandler.Key)  :AbstractCoroutineContextElement(key),CoroutineExceptionHandler{
    /**
     * Logs one fixed message. The exception itself is neither logged nor rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        timber.log.Timber.e("Get pop window meet exception.")
    }
}

/**
 * Whether or not the provider is set, both timers are cancelled and the dataset is re-initialised
 * before any write.
 */
private suspend fun writeToAws(callback: ICallback?, key: String, value: String) {
    when (IdeoApp.awsCognitoCredentialsProvider) {
        null -> {
            timber.log.Timber.e("aws provider  is null.")
            IdeoApp.syncCognitoTimer?.cancel()
            IdeoApp.timer?.cancel()
            IdeoApp.step4_initDataset(null)
        }
        else -> {
            timber.log.Timber.e("aws provider  is not null.")
            IdeoApp.syncCognitoTimer?.cancel()
            IdeoApp.timer?.cancel()
            IdeoApp.step4_initDataset(null)
        }
    }
    // Re-init can leave dataSet null. The write is then skipped and the callback fails on the main
    // thread.
    if (IdeoApp.dataSet == null){
        timber.log.Timber.i("Step 4: restart data set also is null")
        callback?.let {
            withContext(Dispatchers.Main){
                it.onFail(Exception("data set is null"))
            }
        }
        return
    }
    IdeoApp.dataSet?.put(key,value)
    // Stamped only after a put was issued.
    IdeoApp.lastWriteAwsTime = System.currentTimeMillis()
    timber.log.Timber.i("after do re-init ok, write data ok")
    callback?.let {
        withContext(Dispatchers.Main){
            it.onSuccess()
        }
    }
}

/**
 * Writes nothing. It only reports whether dataSet exists, on the caller's thread.
 */
internal suspend fun writeToMultiAws(callback: ICallback?) {
    if (IdeoApp.dataSet == null){
        callback?.onFail(Exception("data set is null"))
        return
    }


    callback?.onSuccess()
}

/** Collects the non-null languages of a track group's formats; null when the group's type is not 3. */
internal object LanguageListLambda : (Tracks.Group) -> List<String>? {
    override fun invoke(timeline: Tracks.Group): List<String>? {
        return if (timeline.mediaTrackGroup.type != 3) null
        else (0 until timeline.length).map { timeline.getTrackFormat(it) }.mapNotNull {
            // Null languages are dropped, so a type-3 group can yield an empty list.
            it.language
        }
    }
}

suspend fun logFireHoseEvent(event: BaseAnalyticsEvent) {
    // The mutex keeps the add and the flush below from interleaving when several coroutines log at
    // once.
    IdeoApp.firehoseEventMutext.withLock {
        if (!DeviceProfile.kidsMode && IdeoApp.isFireHoseLogAllowed(event, IdeoApp.enableLogFirehose)) {
            // The event is queued before the readiness check so it is kept until a later flush can
            // send it.
            IdeoApp.unSendEventList.add(event)
            if (IdeoApp.isFireHoseLogReady()) {
                // Drop every queued event the analytics controller accepted
                IdeoApp.unSendEventList.removeAll {
                    IdeoApp.analyticsController?.onEvent(it) == true
                }
            }
        } else {
            Log.e("IdeoApp", "Logging ${event.action} is not allowed   ${DeviceProfile.kidsMode}")
        }
        Log.i("IdeoApp", "unsend query: " + IdeoApp.unSendEventList.size)
    }
}

/**
 * Failure is reported through onGetCountryInfoFail, which always receives false here.
 */
suspend fun notifyCountryInfoFail(listener: LoginListener) {
    listener.onGetCountryInfoFail(false)
}

/**
 * Country success is reported through onCompete(true), not a country-specific callback.
 */
suspend fun notifyCountryInfoSuccess(listener: LoginListener) {
    listener.onCompete(true)
}

/**
 * This always reports the same data-set-is-null failure; a null callback is ignored.
 */
suspend fun notifyWriteToAwsFail(callback: ICallback?) {
    callback?.onFail(Exception("data set is null"))
}

/**
 * A null callback makes this a no-op; nothing here suspends.
 */
suspend fun notifyWriteToAwsSuccess(callback: ICallback?) {
    callback?.onSuccess()
}

//get token with device Id
suspend fun CoroutineScope.step2GetUserTokenWithDeviceId() {
    // The token and country lookups run together on IO threads, and this returns only once both
    // have finished.
    val refreshUserToken = async(Dispatchers.IO) {
        Cost.start("step2a_get_Cognito_db")
        IdeoApp.step3_getCognitoToken()
        Cost.end("step2a_get_Cognito_db")
    }
    val getCountry = async(Dispatchers.IO) {
        Cost.start("step2a_get_cn")
        IdeoApp.step3_getCountryInfo()
        Cost.end("step2a_get_cn")
    }
    getCountry.await()
    refreshUserToken.await()
}

/**
 * Refresh token
 */
suspend fun CoroutineScope.step2RefreshToken() {
    // This also fetches the update config and the user info, and all four requests run at the
    // same time on IO threads.
    val refreshUserToken = async(Dispatchers.IO) {
        Cost.start("step2b_get_Cognito_db")
        IdeoApp.step3_getCognitoToken()
        Cost.end("step2b_get_Cognito_db")
    }

    val getCountry = async(Dispatchers.IO) {
        Cost.start("step2b_get_cn")
        IdeoApp.step3_getCountryInfo()
        Cost.end("step2b_get_cn")
    }

    val jobUserInfo = async(Dispatchers.IO) {
        Cost.start("step3_get_Info")
        IdeoApp.step3_getUserInfo(false)
        Cost.end("step3_get_Info")
    }

    val getConfiguration = async(Dispatchers.IO) {
        Cost.start("step3_get_update")
        ConfigManger.getConfigManger()?.getUpdateConfig(true)
        Cost.end("step3_get_update")
    }

    // This returns only after all four finish, and the await order does not change how long that
    // takes.
    getConfiguration.await()
    refreshUserToken.await()
    getCountry.await()
    jobUserInfo.await() // wait get user info

}

/**
 * A null userInfo skips every update below.
 */
suspend fun step3GetUserInfoDnt(userInfo: UserInfo?) = userInfo?.let {
    // Only available == true gives true; false and null both give false.
    var dnt = if (userInfo.available == true) true else false
    if (userInfo.available == null) {// not set user. dnt
        Timber.i("not set uesr. dnt, set it to server, $dnt")
        IdeoApp.updateUserSetting(dnt, null)
    }
    Constants.USER?.dnt = dnt // refresh constant user's dnt flag.
    Timber.e("constant dnt = ${Constants.USER?.dnt}")
}

/**
 * Resumes a suspended caller; a continuation resumes only once, so only one callback may fire.
 */
class SyncDataSetCallback(private val continuation: Continuation<Unit>) : ICallback {
    /**
     * A null exception still fails the caller, with a generic one.
     */
    override fun onFail(e: Exception?, token: Int) {
        Timber.tag("AWSTCL")
        Timber.e("syncDataSet resume fail ex:$e, $token!")
        // 呼叫 resumeWith 返回异常结果
        continuation.resumeWith(Result.failure(e ?: Exception("Unknown")))
    }

    override fun onSuccess() {
        Timber.tag("AWSTCL")
        Timber.d("syncDataSet done resume !")
        // 表示一个无返回值的操作，在Kotlin中使用Unit表示
        continuation.resumeWith(Result.success(Unit))
    }
}
