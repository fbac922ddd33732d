/*
 * Shows a splash video while a background coroutine logs the user in, reads the update
 * configuration, picks a start channel, parses the launch URI into a deep-link destination, loads
 * history and program-guide data, and preloads any deep-linked program. Navigation happens only in
 * jump(), and only once data is ready, the video has ended and the activity is not paused. jump()
 * is reached from four places: the end of doInit, onVideoEnd, onResume and a successful PIN entry.
 * In kids mode, a detail deep link to content not confirmed as kids content stops the flow at a
 * PIN dialog. The fields tasks, isVideoEnded, isDataReayd, deepLinkType, startChannel and
 * startInFullScreen are written on IO threads and read on the main thread.
 */
package com.ralsadex.tv.tclchannel.ui.splash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.HeartBeat
import com.ralsadex.tv.tclchannel.analytics.events.StartAppReportContentName
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.policy.IsKidsResp
import com.ralsadex.tv.tclchannel.network.model.update.UpdateConfiguration
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PALManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.parental.IPinVerifyListener
import com.ralsadex.tv.tclchannel.ui.parental.PinInputForDeeplinkDialog
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity.DEEPLINK_DESTINATION
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import com.ralsadex.tv.tclchannel.utils.Cost
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Implements IPinVerifyListener so the deep-link PIN dialog reports its outcome through onPinOk,
 * onPinCancel and onPinFailMaxTimes.
 */
class SplashActivity2 : FragmentActivity(), IPinVerifyListener {

    companion object

    internal var startChannel: Channel? = null
    /**
     * Holds the single job launched inside doInit's coroutine, so it is assigned asynchronously
     * after onCreate returns. A retry reassigns it. onVideoEnd, onResume and doInit's own
     * coroutine join it before trying jump().
     */
    internal lateinit var tasks: List<Job>
    private var videoStartView: View? = null
    /**
     * Start-source label sent in StartAppReportContentName. parseDeepLink sets it to icon, remote
     * or tab, and the icon extra can then override it.
     */
    internal var contentName = "Unknown"
    private val icon = "icon"
    internal val remote = "remote"
    private val tab = "tab"
    /**
     * Set to true at the end of every preloadData branch, even when loading failed. It is one of
     * the three conditions jump() needs.
     */
    private var isDataReayd = false
    /**
     * Shared by every coroutine scope in this class. It shows a retry dialog unless the activity
     * or its fragment manager is destroyed. Cancelling the dialog exits the app, and the first
     * failure shows notice_network_error while later ones show network_error_check_network_status.
     */
    private val coroutineExceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            Timber.e("ver:3.3.5.649_android coroutine job failed： ${exception.localizedMessage}")
            exception.printStackTrace()
            if (!isDestroyed && !supportFragmentManager.isDestroyed) {
                val listener = DialogInterface.OnCancelListener { _ ->
                    Timber.i("on dlg cancel")
                    IdeoApp.singleStance.exitApp()
                }
                val dialog = CommDialog(true, listener)
                dialog.setMessage(getString(if (networkExceptionNoticed) R.string.network_error_check_network_status else R.string.notice_network_error))
                dialog.setRunnable(Runnable {
                    dialog.dismiss()
                    doInit()
                    // The video end callback has already run and will not fire again, so the retry
                    // path tries jump() itself. jump() still waits for isDataReayd, and
                    // hasGoNextScreen stops a second navigation.
                    if (isVideoEnded) {
                        jump()
                    }
                })
                UIUtils.noExceptionShowDialog(supportFragmentManager, dialog, "network_err")
                networkExceptionNoticed = true
            } else {
                Timber.e("activity or fragmentManager is destroyed")
            }
        }
    /**
     * Picks the retry message; it becomes true after the first dialog is shown.
     */
    internal var networkExceptionNoticed = false
    /**
     * Set by onVideoEnd and cleared by onNewIntent; both jump() and onResume check it.
     */
    internal var isVideoEnded = false

    /**
     * Built in gotoNextActivity, and only when startInFullScreen is true and startChannel is not
     * null.
     */
    private var startChannelToProgram: Program? = null


    // deep link
    private var deepLinkType: DEEPLINK_DESTINATION = DEEPLINK_DESTINATION.LIVETV
    /**
     * Last path segment of a two-segment launch URI. It is cleared when a lite build rejects a vod
     * link.
     */
    private var deepLinkId: String? = null
    private var deepLinkProgram: Program? = null
    private var drm: Drm? = null
    private var pinInputView: PinInputForDeeplinkDialog? = null


    // pin verification states for kids-mode deep links
    private val STATE_NO_PIN = 0
    /**
     * Set on the main thread just before the dialog is first requested. onResume shows the dialog
     * again while this state holds, for example when a pause blocked the first attempt.
     */
    private val STATE_NEED_PIN = 100
    /**
     * While the dialog is up, onResume neither joins tasks nor calls jump; navigation then waits
     * for onPinOk.
     */
    private val STATE_NEED_PIN_SHOWING = 101
    private var pinState = STATE_NO_PIN
    private var toast: Toast? = null

    /**
     * Main-looper handler used only for the delayed exit after too many PIN failures. onDestroy
     * clears and nulls it, and onPinFailMaxTimes recreates it if needed.
     */
    private var uiHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * jump() and showPinCodeInputView return early while this is set; onResume clears it and
     * retries.
     */
    private var hasPause = false
    /**
     * Keeps the fade-out to one run even if the prepared callback fires again.
     */
    private var hasStart = false
    /**
     * Checked and set inside the synchronized jump(), so gotoNextActivity runs at most once per
     * instance.
     */
    private var hasGoNextScreen = false
    /**
     * Copied from the app-start response's isBigScreen. It turns a LIVETV launch from the icon or
     * a one-segment URI into LIVETV_DETAIL.
     */
    private var startInFullScreen = false

    /**
     * Index info passed to the player for two-segment deep links; the start-channel full-screen
     * case passes "-3:-3:-3" instead.
     */
    private val FROM_TAB = "-1:-1:-1"
    /**
     * Nullable because it comes from a safe call. The join paths call jump() only when it is
     * exactly false, so true or null (no ConfigManger instance) leaves navigation to the update
     * dialog or to verifyPinCodeOk.
     */
    internal var isUpdate: Boolean? = false

    /**
     * Registered in onCreate and unregistered in doInit when no update is needed. Exit closes the
     * whole app, and update hands off to updateApp.
     */
    private val updateDialogInterface = object : ConfigManger.UpdateDialogInterface {
        override fun exit() {
            Timber.i("update -> exit")
            IdeoApp.singleStance.exitApp()
        }

        override fun update() {
            Timber.i("update ->")
            ConfigManger.getConfigManger()?.updateApp(applicationContext)
        }
    }

    /**
     * Back exits the whole app instead of just finishing the splash screen.
     */
    override fun onBackPressed() {
        Timber.i("on back pressed....")
        IdeoApp.singleStance.exitApp()
    }

    /**
     * doInit starts before the video is set up, so loading overlaps playback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val startTime = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        Timber.tag("parseDeepLink")
        Timber.i(
            StringBuilder("parseDeepLink policy2: ").append(Utils.getStartAppDataPathString(intent.data?.pathSegments))
                .append(", action:").append(intent.action).append("  extra:")
                .append(intent.getStringExtra("icon")).toString()
        )
        setContentView(R.layout.activity_splash_2)
        videoStartView = findViewById<View>(R.id.splash_video_start_bg)
        ConfigManger.getConfigManger()?.setUpdateDialogInterface(updateDialogInterface)
        doInit()
        // The splash video fades the start background out when it starts and moves on when it ends.
        val splashVideo = findViewById<VideoView>(R.id.splash_video)
        splashVideo.setOnPreparedListener { startPlayVideo() }
        splashVideo.setOnCompletionListener { onVideoEnd() }
        // The error handler returns true and treats a playback failure as the end of the video, so
        // a broken video cannot block startup.
        splashVideo.setOnErrorListener { _, _, _ -> onVideoEnd(); true }
        // Plays the bundled raw resource through an android.resource URI built from the package
        // name and resource id.
        splashVideo.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.splash_video))
        splashVideo.start()
        Log.d("COST", "splash onCrate: " + (System.currentTimeMillis() - startTime))
    }

    /**
     * A parent coroutine on IO launches one child job that does all steps in order, then joins it
     * and calls jump() if isUpdate is false. The log here shows deepLinkType and deepLinkId before
     * this run parses them: defaults on the first run, earlier values on a retry.
     */
    internal fun doInit() {
        Timber.tag("DEEP")
        Timber.i(
            StringBuilder("type:").append(deepLinkType).append(",  id:").append(deepLinkId).toString()
        )
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            tasks = listOf(
                launch(context = Dispatchers.IO) {
                    val step1Timer = Cost("step1")
                    IdeoApp.step1_initUserLogin()
                    step1Timer.end()
                    // Kids mode is on only for email login and only when the stored "kids_mode"
                    // value parses as true; String.toBoolean ignores case, so "TRUE" also counts.
                    DeviceProfile.kidsMode = Utils.isLoginByEmail() && Utils.readFromAWS("kids_mode").toBoolean()
                    IdeoApp.LogFireHoseEvent(HeartBeat(Utils.getTopActivity() ?: "Unknown"))
                    val configTimer = Cost("step config")

                    var configuration = ConfigManger.getConfigManger()?.getUpdateConfig(false)
                    configTimer.end()
                    Timber.e("start check  GOOGLE PAL")
                    // When isEnalbeGooglePAL reports false for this configuration,
                    // PALManager.disableGooglePALNonce is called before any playback starts.
                    if (!ConfigManger.isEnalbeGooglePAL(configuration)) {
                        PALManager.disableGooglePALNonce()
                    }
                    // A forced first recommended cell skips the app-start request and always opens
                    // without a start channel or full screen.
                    if (configuration?.isForceToFirstRecomendCell == true) {
                        Timber.tag("SplashActivity2")
                        Timber.e("doInit. force recommend first cell.")
                        startChannel = null
                        startInFullScreen = false
                        ProgramGuideUtil.FORCE_RECOMMEND_LIST_FIRST = true
                    } else {
                        // get first channel
                        try {
                            // Only the first returned channel is used. A null body or an empty
                            // list resets the start channel so later steps see a consistent "no
                            // start channel" state. Other failing codes, apart from the region
                            // code, leave both fields as they were.
                            val response = NetworkUtils.tclChannelApiService.getAppStart()
                            Timber.tag("SplashActivity2")
                            Timber.i("doInit.getAppStart(), response.code=${response.code()}")
                            if (response.isSuccessful) {
                                val appStartResponse = response.body()
                                if (appStartResponse != null) {
                                    val channels = appStartResponse.channels
                                    if (channels != null && channels.isNotEmpty()) {
                                        startChannel = channels[0]
                                        startInFullScreen = appStartResponse.isBigScreen
                                        Timber.tag("SplashActivity2")
                                        Timber.i(
                                            "getAppStart.channel.bundleId="
                                                    + channels[0].bundleId
                                                    + "  "
                                                    + appStartResponse.screenType
                                        )
                                    } else {
                                        startChannel = null
                                        startInFullScreen = false
                                    }
                                } else {
                                    startChannel = null
                                    startInFullScreen = false
                                }
                            } else if (response.code() == Constants.EROR_CODE_REGION_NOT_SUPPORT) {
                                withContext(Dispatchers.Main) { showRegionDialog() }
                                startChannel = null
                                startInFullScreen = false

                                return@launch
                            }
                        } catch (e: Exception) {
                            startChannel = null
                            startInFullScreen = false
                            Timber.tag("SplashActivity2")
                            Timber.e("doInit.getAppStart(), e:${e.message}")
                        }
                    }


                    Timber.i("UA:" + PlayerManager.EXOPLAYER_USER_AGENT)

                    val parseDeepTimer = Cost("parseDeep")
                    // isUpdate is set inside the child job, so the parent reads the final value
                    // after joinAll.
                    isUpdate = ConfigManger.getConfigManger()?.checkIsUpdate(this@SplashActivity2, configuration)
                    parseDeepLink(configuration)
                    // The one recognised icon extra value overrides the contentName that
                    // parseDeepLink just set.
                    val fromApp = intent.getStringExtra("icon")
                    fromApp?.let {
                        when (it) {
                            "ICON_TCL_TV_PLUS" -> contentName = remote
                        }
                    }
                    Timber.i("start source = ${contentName}，DeviceProfile.kidsMode:${DeviceProfile.kidsMode} ")

                    IdeoApp.LogFireHoseEvent(StartAppReportContentName(this@SplashActivity2::class.java.simpleName, contentName))
                    parseDeepTimer.end()

                    Cost.start("loadHistory")
                    HistoryManager.getInstance().loadHistory()
                    Cost.end("loadHistory")

                    // Suspends until the program-guide request's separate job completes, so the
                    // adult check and preloadData run after the guide request.
                    getProgram()
                    // A PIN is needed only in kids mode, only for a detail destination, and only
                    // when the program is not confirmed as kids content. preloadData is skipped
                    // here, so isDataReayd stays false until onPinOk runs verifyPinCodeOk.
                    if (DeviceProfile.kidsMode && (deepLinkType == DEEPLINK_DESTINATION.LIVETV_DETAIL || deepLinkType == DEEPLINK_DESTINATION.VOD_DETAIL) && checkDeepLinkProgramIsAdult()) {
                        // the pin dialog has to be shown on the main thread
                        launch(Dispatchers.Main) {
                            pinState = STATE_NEED_PIN
                            Timber.i("showPinCodeInputView .... current t: " + Thread.currentThread().name)
                            showPinCodeInputView()
                        }
                    } else {
                        pinState = STATE_NO_PIN
                        preloadData()
                    }


                    // The update dialog's buttons decide what happens next; automatic navigation
                    // is skipped because isUpdate is true.
                    if (isUpdate == true) {
                        launch(Dispatchers.Main) {
                            Timber.i("showUpdateDialog .... current t: " + Thread.currentThread().name)
                            ConfigManger.getConfigManger()?.showUpdateDialog(this@SplashActivity2)
                        }
                    } else {
                        ConfigManger.getConfigManger()?.setUpdateDialogInterface(null)
                    }
                }
            )
            // Example: if data is ready before the video ends, this jump() returns because
            // isVideoEnded is false, and the coroutine started in onVideoEnd later navigates.
            tasks.joinAll()
            if (isUpdate == false) {
                jump()
            }
        }
    }

    /**
     * Uses its own scope with the shared handler. A failing guide request shows the retry dialog
     * without cancelling the init job. join() returns normally even when that job failed.
     */
    internal suspend fun getProgram(){
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                val cost = Cost("requestProgram")
                ProgramGuideManager.getInstance().requestingProgramGuideDataFromCategory(null)
                cost.end()
        }.join()
    }


    /**
     * Fades the start background from fully opaque to transparent over 1200 ms. fillAfter keeps it
     * transparent once the animation ends.
     */
    fun startPlayVideo() {
        if (!hasStart) {
            hasStart = true
            val animation = AlphaAnimation(1f, 0f)
            animation.duration = 1200
            animation.fillAfter = true
            videoStartView?.startAnimation(animation)
        }
    }

    /**
     * Completion and error both arrive here, and only the first call counts. It waits for the init
     * job on IO before trying to navigate.
     */
    fun onVideoEnd() {
        if (isVideoEnded) {
            Timber.i("has video ended, ignore.")
            return
        }
        isVideoEnded = true


        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {

            tasks.joinAll()

            Timber.i("onVideoEnd  after join all")
            if (isUpdate == false) {
                jump()
            }
        }
    }

    /**
     * Called from IO coroutines and the main thread. The lock makes checking and setting
     * hasGoNextScreen atomic, so two callers cannot both navigate. It is a no-op while finishing,
     * while paused, before data is ready or before the video ends.
     */
    @Synchronized
    internal fun jump() {
        if (isFinishing) {
            return
        }
        if (hasPause) {
            return
        }

        if (isDataReayd && isVideoEnded && !hasGoNextScreen) {
            FlavorConstants.hasNormalStarted()
            hasGoNextScreen = true
            gotoNextActivity()
        }
    }

    /**
     * Settles the final destination from the URI shape and the start-channel result, then opens
     * the player or the main screen and finishes.
     */
    fun gotoNextActivity() {
        Timber.tag("Splash")
        Timber.i(StringBuilder(" from: ").append(contentName).append(", path:").append(intent.data?.pathSegments?.size).append(" go play: ").append(startInFullScreen).append(" start: ").append(startChannel?.bundleId).append(" type: ").append(deepLinkType).toString())
        // Android's Uri returns an empty list for a missing path, so this null check is true only
        // when the intent carries no data at all, that is, a plain icon launch.
        if (intent.data?.pathSegments == null) {
            contentName = icon
            deepLinkType = if (startInFullScreen) DEEPLINK_DESTINATION.LIVETV_DETAIL else DEEPLINK_DESTINATION.LIVETV
        }
        if (intent.data?.pathSegments != null && intent.data?.pathSegments?.size == 1) {
            if (deepLinkType == DEEPLINK_DESTINATION.LIVETV && startInFullScreen) {
                deepLinkType = DEEPLINK_DESTINATION.LIVETV_DETAIL
            }
        }
        // Only a full-screen start with a start channel gets a Program for the player.
        if (startInFullScreen && startChannel != null) {
            startChannelToProgram = Channel.toProgram(startChannel!!)
        }
        Timber.tag("Slash")
        Timber.i(StringBuilder("deepLinkType: ").append(deepLinkType).append(' ').toString())
        when (deepLinkType) {
            DEEPLINK_DESTINATION.VOD_DETAIL, DEEPLINK_DESTINATION.LIVETV_DETAIL -> {
                val intent = Intent(this@SplashActivity2, PlayerActivity::class.java)
                intent.putExtra("key_playing_type", 1)
                intent.putExtra("Key_drm", drm)
                val indexInfo: String
                // The flag is true only for LIVETV_DETAIL reached from an icon or one-segment
                // launch, which is the full-screen start-channel case. Example: a URI with path
                // /live/<id> has two segments, so it passes deepLinkProgram with FROM_TAB.
                var deepLink = if (deepLinkType == DEEPLINK_DESTINATION.LIVETV_DETAIL) {
                    val fromTv = (this@SplashActivity2.intent.data?.pathSegments == null || this@SplashActivity2.intent.data?.pathSegments?.size == 1)
                    if (fromTv) {
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
                if (deepLink) {
                    intent.putExtra("key_switch", "1")
                    intent.putExtra("key_deeplink", 2)
                    intent.putExtra("key_program", startChannelToProgram)
                    indexInfo = "-3:-3:-3"
                } else {
                    intent.putExtra("key_switch", "1")
                    intent.putExtra("key_deeplink", 1)
                    intent.putExtra("key_program", deepLinkProgram)
                    indexInfo = FROM_TAB
                }
                intent.putExtra("key_program_indexinfo", indexInfo)
                intent.data = this@SplashActivity2.intent.data
                startActivity(intent)
                finish()
            }

            DEEPLINK_DESTINATION.LIVETV, DEEPLINK_DESTINATION.YOURTV_PLUS -> {
                val intent = Intent(this@SplashActivity2, MainActivity::class.java)
                intent.data = this.intent.data
                // When both checks match, the second putExtra for "param2" overwrites the first,
                // so startChannel's bundleId wins.
                if (startChannelToProgram != null) {
                    Timber.tag("SplashActivity2")
                    Timber.i(StringBuilder("gotoNextActivity(), it.bundleId = ").append(startChannelToProgram!!.bundleId).toString())
                    intent.putExtra("param2", startChannelToProgram!!.bundleId)
                }
                if (startChannel != null) {
                    Timber.tag("SplashActivity2")
                    Timber.i(StringBuilder("gotoNextActivity(), it.bundleId = ").append(startChannel!!.bundleId).toString())
                    intent.putExtra("param2", startChannel!!.bundleId)
                }
                startActivity(intent)
            }

            else -> {
            }
        }
        // Runs for every destination, so a type with no branch closes the splash without opening
        // another screen.
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Blocks jump() and the PIN dialog until onResume; navigation missed while paused is
        // retried there.
        hasPause = true
    }


    private fun showToast(messageRes: Int) {
        // Cancels any earlier toast so messages do not queue up.
        toast?.cancel()
        toast = Toast.makeText(this, messageRes, Toast.LENGTH_LONG)
        toast?.show()
    }

    /**
     * Used when deep-linked content cannot be loaded; gotoNextActivity then opens MainActivity on
     * live TV.
     */
    private fun displayFailOverDeepLinkDestination() {
        Timber.e("deep link fail, go to livetv program  screen.")
        deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
    }


    /**
     * Maps the URI path to a destination. With one segment, "vod" gives YOURTV_PLUS and "live"
     * gives LIVETV, and any other value keeps the current type. With two segments, "vod" gives
     * VOD_DETAIL and "live" gives LIVETV_DETAIL, and the last segment becomes deepLinkId. Any
     * other size, including zero, changes nothing but the log.
     */
    internal fun parseDeepLink(configuration: UpdateConfiguration?) {
        if (intent.data?.pathSegments == null) {
            contentName = icon
            Timber.tag("parseDeepLink")
            Timber.i(StringBuilder(" path null ").append(startInFullScreen).toString())
            deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
        } else {
            intent.data?.let { uri ->
                uri.pathSegments?.let { segments ->
                    when (segments.size) {
                        1 -> {
                            contentName = remote
                            val type = segments.first()
                            if ("vod" == type) {
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.YOURTV_PLUS
                            } else if ("live" == type) {
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
                            }

                            if (configuration != null) {
                                val change = Utils.getChangeFromConfiguration(this, intent.data?.pathSegments!!, configuration)
                                // A change value of 1 swaps the two list destinations. Example:
                                // path /vod with change 1 ends as LIVETV, unless a lite build then
                                // forces LIVETV anyway.
                                if (change == 1) {
                                    if (deepLinkType == PolicyActivity.DEEPLINK_DESTINATION.YOURTV_PLUS) {
                                        deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
                                    } else if (deepLinkType == PolicyActivity.DEEPLINK_DESTINATION.LIVETV) {
                                        deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.YOURTV_PLUS
                                    }
                                }
                            }
                            if (FlavorConstants.IS_LITE) {
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
                            }

                        }

                        2 -> {
                            contentName = tab
                            deepLinkId = segments.last()
                            val type = segments.first()
                            if ("vod" == type) {
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.VOD_DETAIL
                            } else if ("live" == type) {
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV_DETAIL
                            }


                            // Lite builds have no VOD detail, so the id is dropped and the link
                            // opens live TV.
                            if (FlavorConstants.IS_LITE && deepLinkType == PolicyActivity.DEEPLINK_DESTINATION.VOD_DETAIL) {
                                Timber.i("lite not support vod, reset to live")
                                deepLinkId = null
                                deepLinkType = PolicyActivity.DEEPLINK_DESTINATION.LIVETV
                            }
                        }
                    }
                    Timber.tag("parseDeepLink")
                    Timber.i(StringBuilder(" path size  ").append(segments.size).append(", from:  ").append(contentName).append(' ').toString())
                }
            }
        }
        Timber.tag("parseDeepLink")
        Timber.i(StringBuilder("parseDeepLink: ").append(Utils.getStartAppDataPathString(intent.data?.pathSegments)).append(", action:").append(intent.action).append(",  from:").append(contentName).toString())
    }

    /**
     * Makes a blocking execute() call, so it must run off the main thread; doInit calls it from
     * IO. It returns false only for a successful response whose body says isKids. Error responses
     * and a null body count as adult and lead to a PIN. deepLinkId must be set, which holds for
     * both detail types.
     */
    internal fun checkDeepLinkProgramIsAdult(): Boolean {
        val type = if ((deepLinkType == DEEPLINK_DESTINATION.LIVETV_DETAIL)) "channel" else "avod"
        val isKidsResp =
            NetworkUtils.tclChannelApiService.isProgramIsKids(bundleId = deepLinkId!!, type = type).execute()

        Timber.d("isKidsResp: ${isKidsResp.body()}")
        if (isKidsResp.isSuccessful) {
            val data = isKidsResp.body() as IsKidsResp?
            if (data != null && data.isKids) {
                return false
            }
        } else {
            Timber.e("check program is adult. ${isKidsResp.errorBody()?.string()}")
        }
        return true
    }

    /**
     * Each branch sets isDataReayd even when loading fails; failures fall back to LIVETV. When
     * deepLinkId is null, the let block is skipped and the data still counts as ready.
     */
    internal suspend fun preloadData() {
        when (deepLinkType) {
            DEEPLINK_DESTINATION.LIVETV_DETAIL -> {
                deepLinkId?.let { deepLinkId ->
                    val program =
                        ProgramGuideManager.getInstance().preloadChannelForDeepLinkSync(deepLinkId)
                    // The DRM info is read from the guide's deep-link channel whether or not a
                    // program was found.
                    drm=ProgramGuideManager.getInstance().getDeepLinkChannel()?.drm

                    if(program!=null){
                        deepLinkProgram = program
                    }else{
                        displayFailOverDeepLinkDestination()
                    }
                }
                isDataReayd = true
            }

            DEEPLINK_DESTINATION.VOD_DETAIL -> {
                deepLinkId?.let { deepLinkId ->
                    val response = NetworkUtils.tclChannelApiService.getVodProgramDetailSuspend(program_id = deepLinkId)
                    if (response.isSuccessful) {
                        deepLinkProgram = (response.body() as VodProgram?)?.program
                        drm = deepLinkProgram?.drm
                    } else {
                        displayFailOverDeepLinkDestination()
                    }
                }
                isDataReayd = true
            }

            else -> {
                Timber.d("preloadData ")
                isDataReayd = true
            }
        }
    }

    /**
     * Does nothing while paused; pinState stays STATE_NEED_PIN, so onResume calls this again. The
     * dialog and its listener are created only once and reused.
     */
    internal fun showPinCodeInputView() {
        Timber.d("showPinCodeInputView .... enter ,${pinState}")
        if (hasPause) {
            return
        }
        if (pinInputView == null) {
            pinInputView = PinInputForDeeplinkDialog(this)
            initPinInput()
        }
        if (pinInputView?.isShowing == false) {
            pinInputView?.show()
        }
        pinState = STATE_NEED_PIN_SHOWING
        Timber.d("showPinCodeInputView .... exit ,${pinState}")

    }

    private fun initPinInput() {
        pinInputView?.setVerifyListener(this)
        pinInputView?.requestDefaultFocus()
    }

    private fun hidePinInput() {
        // Dismisses only a dialog that is currently showing.
        if (pinInputView?.isShowing != true) {
            return
        }
        pinInputView?.dismiss()
    }

    /**
     * Loads the deep-linked data after a correct PIN, then tries jump(). This path does not check
     * isUpdate. If the video has not ended yet, onVideoEnd navigates later.
     */
    private fun verifyPinCodeOk() {
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            preloadData()
            jump()
        }
    }

    override fun onPinOk() {
        hidePinInput()
        verifyPinCodeOk()
    }

    /**
     * Cancelling the PIN exits the app instead of falling back to another screen.
     */
    override fun onPinCancel() {
        IdeoApp.singleStance.exitApp()
    }

    override fun onPinFailMaxTimes() {
        hidePinInput()
        showToast(R.string.splash_temp_switch_mode_fail_max_times)
        if (uiHandler == null) uiHandler = Handler(Looper.getMainLooper())
        // The 1500 ms delay leaves the long toast visible before the app exits. onDestroy removes
        // this callback if the activity goes first.
        uiHandler?.postDelayed({ IdeoApp.singleStance.exitApp() }, 1500)
    }


    /**
     * While a PIN is still needed, it retries the dialog. While the dialog is showing, it waits.
     * Otherwise, if the video already ended, it re-joins the init job and retries the navigation a
     * pause may have blocked.
     */
    override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()
        hasPause = false
        Timber.d("onResume .... enter ," + pinState + " " + isVideoEnded)
        if (pinState == STATE_NEED_PIN) {
            showPinCodeInputView()
        } else if (pinState != STATE_NEED_PIN_SHOWING) {
            if (isVideoEnded) {
                CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                    tasks.joinAll()
                    if (isUpdate == false) {
                        jump()
                    }
                }
            }
        }
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        // Only the flag is reset, so jump() waits for another onVideoEnd; the launch URI is not
        // parsed again.
        isVideoEnded = false
    }

    override fun onDestroy() {
        // Cancels the toast and drops the pending delayed exit so neither outlives the activity.
        super.onDestroy()
        if (toast != null) {
            toast?.cancel()
        }
        if (uiHandler != null) {
            uiHandler?.removeCallbacksAndMessages(null)
            uiHandler = null
        }
    }

    /**
     * Resizes the dialog layout to the 400dp by 179dp dimensions and hides the resend button. It
     * is not cancelable, so Okay, which exits the app, is the only way out.
     */
    private fun showRegionDialog() {
        CommNoticeDialog(this@SplashActivity2).run {
            val layout = findViewById<LinearLayout>(R.id.layout_dialog)
            val params = layout?.layoutParams
            params?.width = resources.getDimension(R.dimen.dimens_400dp).toInt()
            params?.height = resources.getDimension(R.dimen.dimens_179dp).toInt()
            layout?.layoutParams = params
            setTitle(R.string.sign_age_alert)
            setNoticeContent(getString(R.string.not_support_country_or_region_content))
            setBtnView(getString(R.string.sign_confirmation_okay), R.id.btn_okay) {
                dismiss()
                IdeoApp.singleStance.exitApp()
            }
            findViewById<View>(R.id.btn_resent)?.visibility = View.GONE
            setCancelable(false)
            show()
        }
    }

}
