/*
 * Runs full-screen playback of one Program on the player shared through the PlayerManager
 * singleton, and leaves layout, keys, controller, errors and season lookup to subclasses. onCreate
 * reads the program, drm and playing type from arguments, and onCreateView binds the views and
 * takes the shared player. startPlay attaches playerListener and asks the manager to play. That
 * listener's READY and ENDED handling drives the next-film popup and how the screen closes. A time
 * listener registered in onResume calls onPlayMax, which stops the stream and shows
 * PlayMaxTimeView until onContinuePlay resumes it. Firehose start and end events are paired across
 * onResume, onPause, onPlayMax and onContinuePlay, so they are never sent while that view is up.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import timber.log.Timber

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.ads.AdPoddingInterface
import com.ralsadex.tv.tclchannel.analytics.events.ChannelEnd
import com.ralsadex.tv.tclchannel.analytics.events.ChannelStart
import com.ralsadex.tv.tclchannel.analytics.events.IvtPopWindow
import com.ralsadex.tv.tclchannel.analytics.events.VODEnd
import com.ralsadex.tv.tclchannel.analytics.events.VODStart
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.Language
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.foryou.utils.RecommendListObserve
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMoviePlayerFragment
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks

import com.google.android.exoplayer2.video.VideoSize

import com.google.android.exoplayer2.source.hls.HlsManifest

/**
 * Base class for the VOD, live TV and game-movie player screens; it also listens for the play-max
 * timer and the next-film popup.
 */
abstract class AbstractPlayerFragment : Fragment(), Player.Listener,
    FilmFinishPopupWindow.Listener, IPlayerTimeListener, PlayMaxTimeView.IPlayMaxViewListener {

    /**
     * PLAYING_TYPE_START_NEW and PLAYING_TYPE_CONTINUE are the only values startPlay acts on; any
     * other playingType makes startPlay do nothing.
     */
    companion object {
        private const val TAG = "PlayerFragment"
        private const val PLAYING_TYPE_START_NEW = 1
        private const val PLAYING_TYPE_CONTINUE = 2
    }

    /**
     * Set to true once playback reaches the ended state, or through setFinishByEnd. While true,
     * onPause skips the history write and onDestroyView skips onDestoryFullScreen.
     */
    private var finishByEnd: Boolean = false
    /**
     * Starts as continue, but onCreate overwrites it with getInt, which yields 0 when the
     * arguments lack "key_playing_type"; saved state can overwrite it again in onCreateView.
     */
    private var playingType = 2
    /**
     * Position string passed into ChannelStart and VODStart; "-2:-2:-2" is used when the arguments
     * or the field give none.
     */
    @JvmField var programIndexInfo: String? = null
    private var fromDeepLink: Boolean = false
    @JvmField var canSwitchChannel: Boolean = false
    private var fromBanner: Boolean = false
    private var shownDialogDismissed: Boolean = false
    /**
     * True from onPause until the next onResume; onPlayMax ignores every trigger while it is set.
     */
    private var isOnPauseCalled: Boolean = false

    @JvmField var playerManager: PlayerManager? = null
    @JvmField var player: ExoPlayer? = null
    @JvmField var program: Program? = null
    private val videoUri =
        "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/WeAreGoingOnBullrun.mp4"
    private val adGoogleURL =
        "https://pubads.g.doubleclick.net/gampad/ads?iu=/21775744923/external/single_preroll_skippable&sz=640x480&ciu_szs=300x250%2C728x90&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator="
    private val adFutureTodayUrl =
        "https://tv.springserve.com/rt/SUPPLY_TAG_ID?w=1920&h=1080&player_width={{WIDTH}}&player_height={{HEIGHT}}&cb={{CACHEBUSTER}}&ip={{IP}}&ua={{USER_AGENT}}&app_bundle={{APP_BUNDLE}}&app_name={{APP_NAME}}&app_store_url={{APP_STORE_URL}}&did={{DEVICE_ID}}&us_privacy={{US_PRIVACY}}&publisher=[PUBLISHER]&app_id=[APP_ID]&app_ver={{APP_VERSION}}&device_language=[DEVICE_LANGUAGE]&genre=[GENRE]&duration=[DURATION]&content_id=[CONTENT_ID]&content_episode=[CONTENT_EPISODE]&content_title=[CONTENT_TITLE]&content_series=[CONTENT_SERIES]&pod_size=[POD_SIZE]&pod_type=[POD_TYPE]&break_pos=[BREAK_POS]&slot_pos=[SLOT_POS]&pod_max_dur=[FT_POD_DURATION]"
    /**
     * Result code set on the activity when playback ends, along with the "key_playing_progress"
     * extra.
     */
    private val sampleResultCode = 111
    private var playErrorDialog: Dialog? = null
    /**
     * The first track language with code "en" found by getCCFlag, or null when the current tracks
     * have none.
     */
    private var ccFlag: Language? = null
    @JvmField var drm: Drm? = null
    @JvmField var channel: Channel? = null
    private var channelRecommendType: String? = null

    private var adAndDebugLayout: FrameLayout? = null
    @JvmField var playerView: StyledPlayerView? = null
    @JvmField var exoPlayBackControllerRelativeLayout: CustomExoPlayBackControllerRelativeLayout? =
        null
    @JvmField var ivBigImage: ImageView? = null

    private var exoBuffering: ProgressBar? = null

    /**
     * Next-film popup, supplied by initShowNextFilmFragment or setShowNextFilmFragment. It is
     * cleared in onDestroyView, after which every ?. call on it is skipped.
     */
    private var showNextFilmFragment: FilmFinishPopupWindow? = null
    /**
     * Passed through unchanged as the last field of VODStart.
     */
    private var watchNextFilm = ""
    /**
     * Becomes true once recommendations have been fetched ahead of time at the READY state;
     * showNextFilm then shows the popup at once instead of requesting again.
     */
    @JvmField var dataRequestComplete = false
    /**
     * True while the data is fetched ahead of time, so vodProgramDataObserver stores the list
     * without showing the popup.
     */
    private var isJustRequestData = false

    /**
     * show max play time.
     */
    private var playMaxTimeView: PlayMaxTimeView? = null

    /**
     * Told when series or game-movie playback becomes ready or ends; the popup flows use it
     * instead of finishing the activity.
     */
    @JvmField var playerListenerCallback: PlayerListenerCallback? = null

    fun setPlayerListenerCallback(callback: PlayerListenerCallback?) {
        playerListenerCallback = callback
    }

    /**
     * Empty hook; the base class keeps the callback until it is replaced.
     */
    open fun clearPlayerListenerCallback() {
    }

    abstract fun getLayout(): Int

    /**
     * Reads the launch arguments before any view exists, so onCreateView can prepare the
     * controller with the program and its playing type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.e("on Create , ${hashCode()}")

        isOnPauseCalled = false
        arguments?.let {
            program = it.getParcelable("key_program")
            drm = it.getParcelable("Key_drm")
            playingType = it.getInt("key_playing_type")
            programIndexInfo =
                it.getString("key_program_indexinfo", "-2:-2:-2")
            // The deep-link flag arrives as an int; only the value 1 counts as a deep link.
            fromDeepLink = it.getInt("key_deeplink", 0) == 1
            // Channel switching is allowed only when "key_switch" holds the string "1"; a missing
            // key leaves it false.
            canSwitchChannel = ("1" == it.getString("key_switch"))
            fromBanner = it.getBoolean("key_from_banner", false)

            watchNextFilm = it.getString("key_program_extra_info2", "")
            //渠道推荐播放类型
            channelRecommendType = it.getString(
                Constants.KEY_CHNNEL_RECOMMEND_TYPE,
                Constants.DEF_CHNNEL_RECOMMEND_TYPE
            )

        }
        playerManager = PlayerManager.getInstance()
        initShowNextFilmFragment()
        // A deep-linked program is written to history as soon as the fragment is created, keyed by
        // its bundleId; programs without a bundleId are skipped.
        if (fromDeepLink) {
            val p = program
            var isc = false
            if (p != null && p.bundleId != null) {
                val mgr = if (p.isChannel()) {
                    isc = true
                    HistoryManager.getInstance()
                } else {
                    HistoryManager.getInstance()
                }
                // channels are written with position -1, VOD with position 0
                mgr.writeHistory(
                    p.bundleId!!,
                    if (isc) -1L else 0L,
                    p
                )
            }
        }
    }

    open fun initShowNextFilmFragment() {
    }

    /**
     * Order matters here: views are bound, saved state overrides the arguments, then the shared
     * player is taken before preparePlayerController and the subclass hook run.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 解析视图
        val view = inflater.inflate(getLayout(), container, false)
        // Every later player-view call goes through ?., so a layout without video_view gives no
        // controller and no accessibility delegates.
        playerView = view.findViewById(R.id.video_view)

        //set play backs view move focus to playing area.
        playerView?.setAccessibilityDelegate(playerViewAccessibilityDelete)
        exoPlayBackControllerRelativeLayout =
            playerView?.findViewById<CustomExoPlayBackControllerRelativeLayout>(R.id.exo_play_control_view)
        exoPlayBackControllerRelativeLayout?.setAccessibilityListener(playBackAccessibilityListener)
        exoBuffering = playerView?.findViewById(R.id.exo_buffering)
        exoBuffering?.setAccessibilityDelegate(progressAccessibilityDelete)
        adAndDebugLayout = view.findViewById(R.id.adlayout)
        ivBigImage = view.findViewById(R.id.iv_big_image)

        playMaxTimeView = view.findViewById(R.id.play_max_time_view)
        // The base isDisablePlayMaxView returns true, so only subclasses that override it receive
        // play-max view events.
        if (!isDisablePlayMaxView()) {
            playMaxTimeView?.setPlayMaxViewEventListener(this)
        }
        // 恢复数据
        if (savedInstanceState != null) {
            // A restored instance replaces the program and playing type read from the arguments in
            // onCreate.
            program = savedInstanceState.getParcelable("key_program")
            playingType = savedInstanceState.getInt("key_playing_type")
        }

        // In debug builds the overlay shows "Start" or "Continue" followed by the program's
        // toString.
        if (Constants.DEBUG_FULL_SCREEN_PLAYER) {
            val tvDebug = adAndDebugLayout?.findViewById<TextView>(R.id.tv_debug)
            if (tvDebug != null) {
                val info =
                    (if (playingType == PLAYING_TYPE_START_NEW) "Start" else "Continue") +
                            "\n" + program?.toString()
                tvDebug.text = info

            }
        }

        // Takes the player from the singleton, so every player fragment shares the same ExoPlayer
        // instance.
        player = PlayerManager.getInstance().getPlayer()
        playerView?.let { playView ->
            playView.setControllerVisibilityListener(playerControlViewListener)
            // The controller is prepared only when a program is known.
            program?.let { preparePlayerController(playView, it) }

        }
        // Runs last, so subclasses can rely on every base view field being bound.
        onCreateView(view)

        Timber.i("on create view  ${hashCode()}")
        return view
    }

    open fun onCreateView(view: View) {
    }

    abstract fun onKeyEvent(keyCode: Int, event: KeyEvent): Boolean

    abstract fun controllerOnVisibilityChanged(isVisible: Boolean)

    abstract fun preparePlayerController(playView: StyledPlayerView, program: Program)

    /**
     * Only VOD and live TV screens intercept keys. While the play max view is visible, it takes
     * focus and receives the key, and true tells the caller that the key was consumed.
     */
    open fun interceptKeyEvent(event: KeyEvent?): Boolean {
        if (this is VODPlayerFragment || this is LiveTVPlayerFragment<*>) {
            if (playMaxTimeView != null && playMaxTimeView!!.visibility == View.VISIBLE) {
                Timber.i(
                    "interceptKeyEvent ... to playMaxTimeView#${playMaxTimeView?.hashCode()}  " +
                            "${playMaxTimeView?.hasFocus()}"
                )
                if (playMaxTimeView?.hasFocus() == false) {
                    playMaxTimeView?.requestFocus()
                }
                // keys go to the play max view while it is shown
                playMaxTimeView?.dispatchKeyEvent(event)
                return true
            }
        }
        return false
    }

    /**
     * True while the play max view is enabled and showing, so the caller can skip its own pause
     * handling.
     */
    open fun interceptOnPause(): Boolean {
        val intercept = !notShowPlayMaxView()
        Timber.i("interceptOnPause  :$intercept  ")
        return intercept
    }

    /**
     * Same test as interceptOnPause, used on resume.
     */
    open fun interceptOnResume(): Boolean {
        val intercept = !notShowPlayMaxView()
        Timber.i("interceptOnResume  :$intercept  ")
        return intercept
    }

    /**
     * Logs an IvtPopWindow "continue" event, with the watched time for a stream or "-1" otherwise.
     * If the program type, bundleId or title is empty, it logs an error instead. Playback resumes
     * in either case.
     */
    override fun onContinuePlay(isStream: Boolean, watchedTime: Int) {
        Timber.i("play max and do  continue click, needStopStream=$isStream")
        var programType = Utils.getProgramType(this)
        if (isStream) {
            if (!TextUtils.isEmpty(programType)
                && !TextUtils.isEmpty(program?.bundleId)
                && !TextUtils.isEmpty(
                    program?.title
                )
            ) {

                IdeoApp.LogFireHoseEvent(
                    IvtPopWindow(
                        TAG,
                        programType,
                        program?.bundleId!!,
                        program?.title!!,
                        watchedTime.toString(),
                        "continue"
                    )
                )
            } else {
                Timber.tag(TAG)
                Timber.e(
                    "clickContinueBtn programType = %s, bundleId = %s, title = %s",
                    programType,
                    program?.bundleId,
                    program?.title
                )
            }
        } else {
            if (!TextUtils.isEmpty(programType)
                && !TextUtils.isEmpty(program?.bundleId)
                && !TextUtils.isEmpty(
                    program?.title
                )
            ) {

                IdeoApp.LogFireHoseEvent(
                    IvtPopWindow(
                        TAG,
                        programType,
                        program?.bundleId!!,
                        program?.title!!,
                        "-1",
                        "continue"
                    )
                )
            } else {
                Timber.tag(TAG)
                Timber.e(
                    "clickContinueBtn programType = %s, bundleId = %s, title = %s",
                    programType,
                    program?.bundleId,
                    program?.title
                )
            }
        }
        onContinuePlayFinish()
    }

    /**
     * Undoes onPlayMax: it restarts the history timer that onPlayMax cancelled, hides the view and
     * replays the stream through onContinuePlayRetry. It then re-attaches playerListener and logs
     * a fresh start event, pairing the end event sent when the view appeared.
     */
    private fun onContinuePlayFinish() {

        playerManager?.let {
            it.startHistoryTimer()
        }

        if (playMaxTimeView != null) {
            playMaxTimeView!!.visibility = View.GONE
        }

        onContinuePlayRetry()

        playerManager?.getPlayer()?.let {
            (it as ExoPlayer).addListener(playerListener)
        }

        logFirehoseEventForPlayStart(false)

    }

    /**
     * Default resume path: asks the manager to retry the current program and drm after the stop
     * done by onPlayMax.
     */
    open fun onContinuePlayRetry() {
        playerManager?.let { pm ->
            pm.retryForError(program, drm, true)
        }
    }

    /**
     * The end event is sent only when the play max view is not shown, because onPlayMax already
     * sent one when it showed the view; this keeps start and end events paired.
     */
    @SuppressLint("SuspiciousIndentation")
    override fun onPause() {
        IdeoApp.unRegisterPlayerTimeListener()
        if (!isDisablePlayMaxView()) {
            playMaxTimeView?.setPlayMaxViewEventListener(null)
        }

        Timber.e("On Pause ${hashCode()}")
        if (!finishByEnd) {
            // History is not written after the natural end, since the ended handler has already
            // run onPlayEnd.
            playerManager?.let { it.onPauseWriteHistory() }
        } else {
            Timber.d("is finish by end, not write history")
        }
        super.onPause()

        isOnPauseCalled = true
        if(notShowPlayMaxView()){
            logFirehoseEventForPlayEnd()
        }
    }

    /**
     * Clears ccFlag and then searches the current tracks. If there is no player, ccFlag keeps its
     * old value.
     */
    private fun getCCFlag() {
        val cp = player?.currentTracks
        cp?.let {
            ccFlag = null
            val ll = Utils.getLanguagesFromTrackInfo(it)
            Timber.e("ccEN lang list  = $ll")
            ccFlag = ll?.firstOrNull { l -> l.code == "en" }
            Timber.e("ccEN found = $ccFlag")

        }
    }

    /**
     * Mirrors onPause: it registers the timers again and sends a start event unless the play max
     * view is still on screen.
     */
    override fun onResume() {
        Timber.e("On Resume ${hashCode()}")

        isOnPauseCalled = false
        // Evaluated before super.onResume, while the play max view still shows its state from
        // before the pause.
        val showStop = notShowPlayMaxView()


        // isOnPauseCalled was cleared just above, so the player view is always handed back to the
        // manager on resume.
        if(!isOnPauseCalled){
            PlayerManager.getInstance().setPlayerView(playerView)
        }
        if(showStop){
            //stream progress event
            logFirehoseEventForPlayStart(true)
        }
        super.onResume()
        getCCFlag()
        // The play-max timer and view listener are registered only for subclasses that enable the
        // view; add-fav timing is registered separately.
        if (!isDisablePlayMaxView()) {
            IdeoApp.registerPlayerTimeListener(this)
            playMaxTimeView?.setPlayMaxViewEventListener(this)
        }
        if(enableNoticeAddFav()) {
            IdeoApp.registerAddFavPlayTimeListener(this)
        }
    }

    /**
     * Only the program and playing type survive recreation; drm and the other argument values are
     * read again from the arguments in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("key_program", program)
        outState.putInt("key_playing_type", playingType)

        super.onSaveInstanceState(outState)
    }

    open fun hadShowedNextFilm():Boolean{
        return false
    }

    abstract fun isSeasonLastEpisode(): Boolean

    /**
     * Defaults to disabled. Subclasses return false to get the play-max timer, key interception
     * and the pause/resume event pairing.
     */
    open fun isDisablePlayMaxView():Boolean{
        return true
    }

    open fun enableNoticeAddFav():Boolean{
        return false
    }

    /**
     * True when the view is disabled, or not VISIBLE, which includes a missing view. Example:
     * enabled and visible gives false || false = false, so events and the next-film popup are held
     * back.
     */
    fun notShowPlayMaxView(): Boolean{
        val enableShowViews = isDisablePlayMaxView()
                || playMaxTimeView?.getVisibility() != View.VISIBLE

        return enableShowViews
    }

    /**
     * For both playing types: if the manager reports a different program, the running stream is
     * stopped and a stopped event is sent. A game movie is rewound to 0, and the listener is
     * attached before play, so state changes from the new item reach this fragment.
     */
    fun startPlay() {
        val pm = PlayerManager.getInstance()
        if (DebugSwitchs.debugFlag()) {
            val playerUri =
                (pm.getPlayer() as BasePlayer?)?.currentMediaItem?.localConfiguration?.uri.toString()
            val mediaOfProgram = program?.media

            Timber.tag(TAG)
            Timber.i("startPlay playerUri = $playerUri")
            Timber.tag(TAG)
            Timber.i("startPlay mediaOfProgram = $mediaOfProgram")
        }


        // The only difference between the two branches is typeContinue = true on the continue
        // path.
        if (playingType == PLAYING_TYPE_START_NEW) {
            Timber.d("play start ... ")
            pm.getPlayer()?.let { p ->
                if (!pm.getIsDuplicateProgram(program)) {
                    Timber.d("play start ... no same id.")
                    (p as ExoPlayer).stop()
                    pm.doStreamStopedEvent()
                }
                if (program != null && program!!.isGameMovie()) {
                    (p as BasePlayer).seekTo(0L)
                }

                //重新加onplayerListener
                (p as ExoPlayer).addListener(playerListener)

                pm.play(program, fullscreen = true, drm = drm)
            }

        } else if (playingType == PLAYING_TYPE_CONTINUE) {
            Timber.d("play start ... PLAYING_TYPE_CONTINUE")
            pm.getPlayer()?.let { p ->
                if (!pm.getIsDuplicateProgram(program)) {
                    Timber.d("play start ... PLAYING_TYPE_CONTINUE no same id.")
                    (p as ExoPlayer).stop()
                    pm.doStreamStopedEvent()
                }

                if (program != null && program!!.isGameMovie()) {
                    (p as BasePlayer).seekTo(0L)
                }

                //重新加onplayerListener
                (p as ExoPlayer).addListener(playerListener)
                pm.play(program, fullscreen = true, typeContinue = true, drm = drm)
            }

        }
    }

    /**
     * Receives events from the shared player after startPlay, onContinuePlayFinish or doPlay
     * attaches it; removePlayListener detaches it at the end and in onDestroyView.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            val s1 = events
            for (i in 0 until s1.size()) {
                Timber.e("event = " + s1.get(i))
            }

            /**
             * Max time showing.
             */
            if (!isDisablePlayMaxView() &&
                notShowPlayMaxView() ) {
                /**
                 * play max time checking.
                 */
                IdeoApp.checkDoPlayMax()
            }

            if(enableNoticeAddFav()) {
                IdeoApp.checkPlayTimeForAddFav()
            }
        }

        // Builds a newline-separated list for the debug text. When the manifest is not an HlsManifest, the
        // text is cleared.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            Timber.i("timeLine = $timeline reason = $reason")

            var uri = ""
            val manifest = player?.currentManifest
            // Only an HLS multivariant playlist adds text; for example, two variant URLs give both
            // URLs, each followed by a newline.
            if (manifest is HlsManifest) {
                val lp = manifest.multivariantPlaylist
                lp?.let { alp ->
                    alp.mediaPlaylistUrls?.let { ad ->
                        for (x in ad) {

                            uri += x.toString() + '\n'
                        }
                    }
                }
            }
            adAndDebugLayout?.findViewById<TextView>(R.id.tv_debug)?.setText(uri)
        }

        // Only logs the new size; nothing is laid out here.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val tvDebug = adAndDebugLayout?.findViewById<TextView>(R.id.tv_debug)
            Timber.i("onVideoSizeChanged height = ${videoSize.height} width = ${videoSize.width}  ratio = ${videoSize.pixelWidthHeightRatio}")
        }

        // The numbers are the Player state constants: 1 idle, 2 buffering, 3 ready, 4 ended. The
        // ready and ended branches return, so only idle, buffering and unknown states reach the
        // log below.
        override fun onPlaybackStateChanged(state: Int) {
            val stateString = when (state) {
                2 -> "on Buffer"
                // Tells the manager that playback ended and marks finishByEnd before any branch
                // runs. The branches below return from this method, because run is inline.
                4 -> {
                    Timber.e("on End ${hashCode()}")
                    playerManager?.let { pm ->
                        pm.onPlayEnd()
                    }
                    finishByEnd = true
                    activity?.run {
                        Timber.tag(TAG)
                        Timber.i(
                            "STATE_ENDED playbackState = " +
                                    (playerManager?.getPlayer() as ExoPlayer?)?.playbackState +
                                    " ,playWhenReady = " +
                                    (playerManager?.getPlayer() as ExoPlayer?)?.playWhenReady
                        )

                        // A mid-season episode hands the end to the callback (for the next
                        // episode) without setting an activity result or finishing.
                        if (program != null && program!!.isSeries() && !isSeasonLastEpisode()) {
                            removePlayListener()
                            playerView?.hideController()
                            this@AbstractPlayerFragment.playerListenerCallback?.playerStateEnded()
                            return
                        }
                        // From here on the activity gets the result code with
                        // "key_playing_progress" = true before any further branch.
                        val intent = Intent()
                        intent.putExtra("key_playing_progress", true)
                        setResult(sampleResultCode, intent)
                        // Game movies keep the listener attached and hand the end to the callback.
                        if (program != null && program!!.isGameMovie()) {
                            playerView?.hideController()
                            this@AbstractPlayerFragment.playerListenerCallback?.playerStateEnded()
                            return
                        } else if (program != null && program!!.isChannel()) {
                            Timber.i("play is channel receive STATE_ENDED, ignore")
                            return
                        }
                        removePlayListener()

                        // The last episode of a season keeps its ended position; every other
                        // program is rewound to 0 and paused.
                        if (program != null
                            && program!!.isSeries()
                            && isSeasonLastEpisode()
                        ) {
                            Timber.i("play is series, and is season last episode.")
                        } else {
                            (playerManager?.getPlayer() as BasePlayer?)?.seekTo(0L)
                            (playerManager?.getPlayer() as BasePlayer?)?.pause()
                        }
                        // If the next-film popup is on screen, leaving is deferred to its cancel
                        // listener; otherwise the screen goes back for a deep link, or the
                        // activity finishes.
                        var isNextShowing = false
                        if (showNextFilmFragment?.dialog?.isShowing == true) {
                            isNextShowing = true
                        }
                        if (!isNextShowing) {
                            if (fromDeepLink) {
                                Timber.i("play end deep link, go screen back")
                                this@AbstractPlayerFragment.activity?.onBackPressed()
                            } else {
                                Timber.i("play end and show next film not showing, finish self")
                                finish()
                            }

                        } else {
                            Timber.i("play end and show next film showing,set  cancel callback: ${fromDeepLink}")
                            showNextFilmFragment?.dialog?.setOnCancelListener {
                                if (fromDeepLink) {
                                    Timber.i("play end deep link, on cancel go screen back")
                                    this@AbstractPlayerFragment.activity?.onBackPressed()

                                } else {
                                    Timber.i("in cancel listener, will do finish")
                                    finish()
                                }
                            }
                        }
                    }
                    return
                }
                1 -> "on Idle"
                // Ready: with chooseVideoMode, next-film data is fetched ahead of time so the
                // popup can appear without waiting. Game movies and series notify the callback.
                3 -> {
                    if (Constants.DEBUG_FULL_SCREEN_PLAYER) {
                        adAndDebugLayout?.visibility = View.VISIBLE
                    }
                    if (Constants.chooseVideoMode) {
                        initShowNextData()
                    } else {
                        isJustRequestData = false
                    }

                    if (program != null && program!!.isGameMovie()) {
                        this@AbstractPlayerFragment.playerListenerCallback?.playerStateReady()
                    }

                    if (program != null && program!!.isSeries()) {
                        this@AbstractPlayerFragment.playerListenerCallback?.playerStateReady()
                    }
                    return
                }
                else -> "Unrecognized player state"
            }

            Log.e(TAG, stateString)
        }


        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int
        ) {
            Timber.i("onPositionDiscontinuity old  = ${oldPosition.positionMs} new = ${newPosition.positionMs}")
        }

        // Errors go to the subclass, which decides how to retry or report.
        override fun onPlayerError(error: PlaybackException) {
            onErrorOfPlaying(error)
        }

        // Track changes refresh ccFlag, so it follows the tracks of the current item.
        override fun onTracksChanged(tracks: Tracks) {
            Timber.i("ccEN On Track Changed")
            getCCFlag()
        }
    }

    /**
     * Removes the listener from the player held in the player field, which doPlay replaces when it
     * rebuilds the player.
     */
    private fun removePlayListener() {
        Timber.i("removePlayListener #${playerListener.hashCode()}")
        player?.let { it as ExoPlayer }?.let { it.removeListener(playerListener) }
    }



    abstract fun onErrorOfPlaying(error: PlaybackException?)

    /**
     * Called at each READY state when chooseVideoMode is on. Once dataRequestComplete is true, no
     * further request is made.
     */
    private fun initShowNextData() {
        isJustRequestData = true
        // request the next film data in the background without showing it yet
        if (!dataRequestComplete) {
            showNextFilm(program)
        }
    }

    /**
     * Stops the player held by this fragment, and only when a manager is present.
     */
    override fun onShowStopStreamView() {
        Timber.i("show  stop view")
        if(playerManager != null){
            player?.let{
                (it as ExoPlayer).stop()
            }
            Timber.i("send end event for  stop view showing.")
        }
    }

    /**
     * Hides the buffering spinner from accessibility services, so it is never announced.
     */
    private val progressAccessibilityDelete  = object:View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.isVisibleToUser = false
        }
    }

    /**
     * Hides the player view node itself; focus is handled through playBackAccessibilityListener.
     */
    private val playerViewAccessibilityDelete  = object: View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.isVisibleToUser = false
        }

    }

    /**
     * When the control layout receives accessibility focus, the controller is shown, so its
     * buttons become reachable.
     */
    private val playBackAccessibilityListener = object : PlayBackAccessibilityListener {
        override fun onRequestSendAccessibilityEvent(view: View?, event: AccessibilityEvent?) {
            val t = event?.getEventType()

            if (t == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED){
                Timber.d("onRequestSendAccessibilityEvent TYPE_VIEW_ACCESSIBILITY_FOCUSED")
                playerView?.showController()
            }
        }

    }

    /**
     * Only VISIBLE and GONE are forwarded to controllerOnVisibilityChanged; INVISIBLE is ignored.
     */
    private var playerControlViewListener: StyledPlayerView.ControllerVisibilityListener = object : StyledPlayerView.ControllerVisibilityListener {
        override fun onVisibilityChanged(visibility: Int) {
            when (visibility) {
                View.VISIBLE -> controllerOnVisibilityChanged(true)
                View.GONE -> controllerOnVisibilityChanged(false)
            }
        }
    }

    /**
     * Ended is sent for mid-season series episodes and game movies; ready is sent for game movies
     * and series.
     */
    interface PlayerListenerCallback {
        fun playerStateEnded()
        fun playerStateReady()
    }

    /**
     * Tells the ad podding layer that playback stopped before pausing. When IdeoApp.isFireTv() is
     * true, the screen may sleep again.
     */
    open fun doPause(userOp: Boolean) {
        AdPoddingInterface.getAdPoddingInterface().setPlayStatus(false)
        (player as BasePlayer?)?.pause()
        if (IdeoApp.isFireTv()) {
            playerView?.setKeepScreenOn(false)
        }
    }

    /**
     * Plays only if the player's playback looper thread is alive. Otherwise it releases the
     * player, takes a new one from the manager, re-attaches the listener and view, and starts the
     * program again. Any exception falls back to retryForError.
     */
    fun doPlay(userOp: Boolean) {
        AdPoddingInterface.getAdPoddingInterface().setPlayStatus(true)
        var threadAlive = false
        try{
            (player as ExoPlayer?)?.let {
                it.playbackLooper?.thread?.let {thread->

                    if (thread.isAlive) {
                        threadAlive = true
                    }
                }

            }
            // If the looper thread cannot be read, threadAlive stays false, so the rebuild path
            // runs.
            if (threadAlive) {
                (player as BasePlayer?)?.play()
            } else {
                Timber.tag(TAG)
                Timber.e("playback thread dead")
                //restart player.
                playerManager?.releasePlayer()
                playerManager = PlayerManager.getInstance()
                player=playerManager?.getPlayer()
                player?.addListener(playerListener)
                playerManager?.setPlayerView(playerView)
                playerManager?.let{
                    it.play(program, true, true, false, drm)
                }
            }
        } catch (e:Exception){
            Timber.tag(TAG)
            Timber.e("play exception : %s", e.toString())
            playerManager?.retryForError(this.program, this.drm, true)
        }

        if (IdeoApp.isFireTv()) {
            playerView?.setKeepScreenOn(true)
        }
    }

    /**
     * Unless playback ended naturally, the manager leaves full-screen mode. The popup's listener
     * is cleared so that it cannot call back into this fragment.
     */
    override fun onDestroyView() {
        Timber.i("on onDestroy. ${hashCode()}")

        if (!finishByEnd) {
            playerManager?.let { pm ->
                pm.onDestoryFullScreen()
            }
        }
        showNextFilmFragment?.setListener(null)
        showNextFilmFragment = null
        // the player view can outlive this view as the shared player's last view; it must not
        // call back into a fragment that is gone
        playerView?.setControllerVisibilityListener(null as StyledPlayerView.ControllerVisibilityListener?)
        super.onDestroyView()

        // Runs after super.onDestroyView, so a late player event can still arrive during the base
        // teardown.
        removePlayListener()
    }

    open fun logEndEvent(){

    }

    open fun logStartEvent(isContinue: Boolean = false){
    }

    open fun playLongTimeNoticeAddFav() {
    }

    /**
     * TV programs opened from a banner send ChannelStart, with "-1" for a missing bundleId or
     * title; other TV programs use the subclass hook, which is the only place isContinue is used.
     * VOD sends VODStart keyed by episodeId for series and bundleId otherwise;
     * GameMoviePlayerFragment sends nothing.
     */
    private fun logFirehoseEventForPlayStart(isContinue: Boolean = false) {
        program?.let { p ->
            if(Utils.isTVProgram(p)){
                if (fromBanner == true) {
                    IdeoApp.LogFireHoseEvent(
                        ChannelStart(
                            this.javaClass.simpleName,
                            program?.bundleId?: "-1",
                            program?.title ?: "-1",
                            programIndexInfo?: "-2:-2:-2", ""
                        )
                    )

                }else{
                    logStartEvent(isContinue)
                }
            } else{
                val bundleId = if(p.isSeries()){
                    p.episodeId ?: "-1"
                }else {
                    p.bundleId?: "-1"
                }

                if(this !is GameMoviePlayerFragment) {
                    IdeoApp.LogFireHoseEvent(
                        VODStart(
                            this.javaClass.simpleName,
                            bundleId,
                            p.title ?: "",
                            programIndexInfo ?: "-2:-2:-2",
                            watchNextFilm
                        )
                    )
                }
            }

        }
    }

    /**
     * Mirrors logFirehoseEventForPlayStart, with the same TV/VOD split, the same "-1" fallbacks
     * and the same game-movie exclusion.
     */
    private fun logFirehoseEventForPlayEnd() {
        program?.let { p ->
            if(Utils.isTVProgram(p)){
                if (fromBanner == true) {
                    IdeoApp.LogFireHoseEvent(
                        ChannelEnd(this.javaClass.simpleName, program?.bundleId?: "-1")
                    )
                }else{
                    logEndEvent()
                }
            } else{
                val bundleId = if(p.isSeries()){
                    p.episodeId?: "-1"
                }else {
                    p.bundleId?: "-1"
                }
                if(this !is GameMoviePlayerFragment) {
                    IdeoApp.LogFireHoseEvent(
                        VODEnd(this.javaClass.simpleName, bundleId)
                    )
                }
            }

        }
    }

    /**
     * Timer trigger. Ignored while the fragment is paused, removing, detached or hidden. The
     * add-fav type goes only to playLongTimeNoticeAddFav; otherwise the stream is stopped, the
     * play max view shown and an IvtPopWindow "pop" event logged.
     */
    override fun onPlayMax(playMaxStartTime: Int) {
        Timber.i("on play max ...is view disable: ${isDisablePlayMaxView()}, " +
                "type:${playMaxStartTime}")
        if(isOnPauseCalled
            || isRemoving() || isDetached() || isHidden()){
            Timber.i("on play max but screen is not valid ignore. " +
                    "${isOnPauseCalled} ${isRemoving()}, ${isDetached()} ${isHidden()}")
            return
        }
        if(playMaxStartTime == IPlayerTimeListener.TYPE_ADD_FAV_PLAY_MAX){
            if(!enableNoticeAddFav()){
                Timber.i("ignore play max for add fav.")
            } else{
                Timber.i("on play max for add fav.")
                playLongTimeNoticeAddFav()
            }
            return
        }

        Timber.i("on play max ...is view disable: ${isDisablePlayMaxView()}")
        if(isDisablePlayMaxView()) {
            return
        }
        // A second trigger while the view is already up returns here, so the stop and the events
        // are not repeated.
        if (playMaxTimeView?.visibility == View.VISIBLE) { //显示中
           return
        }

        // The stop and view display need a player, but the history write, timer cancel and end
        // event below run whenever a manager exists.
        playerManager?.let {pm->
            Timber.i("play max start")
            pm.getPlayer()?.let {
                (it as ExoPlayer).stop()
                Timber.i("play max start do stop")
                pm.setStreamProgram(program)
                pm.doStreamStopedEvent()
                playerView?.hideController()
                if (playMaxTimeView != null) {
                    playMaxTimeView!!.visibility = View.VISIBLE

                    var programType = Utils.getProgramType(this)
                    if (!TextUtils.isEmpty(programType)
                        && !TextUtils.isEmpty(program?.bundleId)
                        && !TextUtils.isEmpty(program?.title)
                    ) {
                        IdeoApp.LogFireHoseEvent(
                            IvtPopWindow(
                                TAG,
                                programType,
                                program?.bundleId!!,
                                program?.title!!,
                                "",
                                "pop"
                            )
                        )
                    } else {
                        Timber.tag(TAG)
                        Timber.e(
                            "clickContinueBtn programType = %s, bundleId = %s, title = %s",
                            programType,
                            program?.bundleId,
                            program?.title
                        )
                    }

                }

            }

            pm.onPauseWriteHistory()

            // The history timer stays cancelled until onContinuePlayFinish restarts it.
            pm.cancelHistoryTimer()

            logFirehoseEventForPlayEnd()
            // The next-film popup is dismissed so that it does not cover the play max view; this
            // return also skips the error-dialog check below.
            if (showNextFilmFragment != null && showNextFilmFragment!!.isVisible) {
                //remove next film window.
                showNextFilmFragment!!.dismiss()
                Timber.i("dismiss next film ")
                return
            }
            if (playErrorDialog != null) {
                //remove error dialog if showing.
                playErrorDialog?.dismiss()
                Timber.i("dismiss play error dialog.")
            }

            Timber.i("play max end")

        }

    }

    /**
     * Prefers an exact channel id match. Failing that, it takes the first channel with the
     * program's bundleId. Example: channels [id 5 "x", id 7 "x"] and a program with channelId 9
     * and bundle "x" give index 0; with channelId 7 they give index 1. A null list gives null.
     */
    fun findCurrentChannel(
        channelsList: List<Channel>?,
        program: Program
    ): IndexedValue<Channel>? {
        // first channel whose bundle id matches, used when no channel id matches
        var bundleMatched: IndexedValue<Channel>? = null
        val found = channelsList?.withIndex()?.firstOrNull {
            if (it.value.id == program.channelId) {
                Timber.i("found , ${it.value.id}, p.chlid${program.channelId}, ${it.index}")
                true
            } else {
                if (bundleMatched == null && it.value.bundleId == program.bundleId) {
                    bundleMatched = it
                }
                false
            }
        }
        Timber.i(
            "find channel.id  ==  ${program.channelId}: ${found?.index}, " +
                    "channelsList.size:${channelsList?.size}, " +
                    "all:size  ${ProgramGuideManager.getInstance().getAllChannels().size} "
        )
        if (found == null) {
            Timber.i("bundle matched : ${bundleMatched?.index},${bundleMatched?.value?.bundleId}")
            return bundleMatched
        }
        return found
    }

    /**
     * showNextFilm appends one entry per request; the observer reads only the newest, and
     * removeObservers walks them all.
     */
    private var vodEntities: MutableList<RecommendListObserve> = mutableListOf()

    abstract fun getNextSeasonFirstEpisode(): Program?

    abstract fun getNextSeasonFirstSEIndexArray(): IntArray?

    private val vodProgramDataObserver: Observer<Program> = Observer {
        if (vodEntities.last().recommendList.value.isNullOrEmpty()) {
            Timber.tag("customFragment")
            Timber.e("recommendList.value is null")
            return@Observer
        }

        @Suppress("UNCHECKED_CAST")
        val list = vodEntities.last().recommendList
            .value as List<Program>
        val programList = ArrayList<Program>()
        programList.addAll(list)

        // At the last episode of a season, the next season's first episode is put at the head of
        // the list. The season/episode index array, when present, goes to the popup with it.
        if (program != null && program!!.isSeries() && isSeasonLastEpisode()) {
            val nextSeasonFirstEpisode = getNextSeasonFirstEpisode()
            if (nextSeasonFirstEpisode == null) {
                Timber.i("show next film. next season first episode is null.")
                showNextFilmFragment?.setData(programList)
            } else {
                Timber.i("show next film. next season first episode is not null")
                programList.add(0, nextSeasonFirstEpisode)
                val seIndexArray = getNextSeasonFirstSEIndexArray()
                if (seIndexArray != null) {
                    showNextFilmFragment?.setData(
                        programList,
                        seIndexArray,
                        nextSeasonFirstEpisode
                    )
                } else {
                    Timber.i("show next film. next season first episode is not null, seIndexArray is null.")
                    showNextFilmFragment?.setData(programList)
                }
            }
        } else {
            showNextFilmFragment?.setData(programList)
        }
        // A normal request shows the popup unless the play max view is up. A prefetch only marks
        // the data complete, so a later showNextFilm can show it at once.
        if (!isJustRequestData) {
            if (notShowPlayMaxView()) {
                showNextFilmFragment?.show(
                    childFragmentManager,
                    "FilmFinishPopupWindow"
                )
            } else {
                Timber.i("in max time showing. ignore show next film.")
            }
        } else {
            dataRequestComplete = true
        }
    }

    /**
     * Acts only when the popup exists and is not yet added; a null popup makes the check
     * false-free and falls to the log branch. It shows the popup from stored data, or starts a
     * request for the given program, which must not be null on that path.
     */
    fun showNextFilm(program:Program?){
        Timber.i("showNextFilm, isAdded ${showNextFilmFragment?.isAdded}  " +
                "data: ${dataRequestComplete}")
        if(showNextFilmFragment?.isAdded == false) {
            if (dataRequestComplete) {

                if (notShowPlayMaxView()) {
                    showNextFilmFragment?.show(
                        childFragmentManager,
                        "FilmFinishPopupWindow"
                    )
                } else {
                    Timber.i("in max time showing. ignore show next film.")
                }

            } else {
                vodEntities.add(RecommendListObserve(program!!))
                // The observer is bound to the activity lifecycle, so it can outlive this
                // fragment's view unless removeObservers is called.
                vodEntities.last().vodProgram
                    .observe(requireActivity(), vodProgramDataObserver)

                // The popup receives the index info from Constants.infoStr and the id of the
                // program being played.
                val b = Bundle()
                b.putString("key_program_indexinfo", Constants.infoStr)
                b.putString("key_program", program.getProgram().id)
                showNextFilmFragment?.setArguments(b)
            }
        } else{
            Timber.tag("showNextFilmFragment")
            Timber.i("showNextFilm ->  showNextFilmFragment?.isAdded")
        }
    }

    /**
     * Detaches vodProgramDataObserver from every requested entry but keeps the entries in
     * vodEntities.
     */
    fun removeObservers(){
        for (item in vodEntities) {
            item.vodProgram?.let {
                if (it.hasObservers()) {
                    it.removeObserver(vodProgramDataObserver)
                }
            }
        }
    }

    fun setShowNextFilmFragment(filmFragment: FilmFinishPopupWindow?) {
        this.showNextFilmFragment = filmFragment
    }

    fun getFromDeepLink(): Boolean {
        return fromDeepLink
    }


    fun getPlayer(): ExoPlayer? {
        return player
    }

    fun getProgram(): Program? {
        return program
    }

    fun setProgram(program: Program?) {
        this.program = program
    }

    fun getDrm(): Drm? {
        return drm
    }

    fun setDrm(drm: Drm?) {
        this.drm = drm
    }

    fun getChannel(): Channel? {
        return channel
    }

    fun setChannel(channel: Channel?) {
        this.channel = channel
    }

    fun getChannelRecommendType(): String? {
        return channelRecommendType
    }

    fun setChannelRecommendType(channelRecommendType: String?) {
        this.channelRecommendType = channelRecommendType
    }

    fun getIvBigImage(): ImageView? {
        return ivBigImage
    }

    fun getShownDialogDismissed(): Boolean {
        return shownDialogDismissed
    }

    fun setShownDialogDismissed(shownDialogDismissed: Boolean) {
        this.shownDialogDismissed = shownDialogDismissed
    }

    fun getPlayerManager(): PlayerManager? {
        return playerManager
    }


    fun getCanSwitchChannel(): Boolean {
        return canSwitchChannel
    }

    /**
     * Setting this to true makes onPause and onDestroyView act as after a natural end, skipping
     * the history write and onDestoryFullScreen.
     */
    fun setFinishByEnd(finishByEnd: Boolean) {
        this.finishByEnd = finishByEnd
    }

    /**
     * Changes how the end of playback leaves the screen: back navigation when true, finish
     * otherwise. The history entry written in onCreate is unaffected.
     */
    fun setFromDeepLink(b: Boolean) {
        fromDeepLink = b
    }

    fun getExoPlayBackControllerRelativeLayout(): CustomExoPlayBackControllerRelativeLayout? {
        return exoPlayBackControllerRelativeLayout
    }

    fun getPlayBackAccessibilityListener(): PlayBackAccessibilityListener {
        return playBackAccessibilityListener
    }

    fun getPlayerView(): StyledPlayerView? {
        return playerView
    }

    fun setPlayErrorDialog(playErrorDialog: Dialog?) {
        this.playErrorDialog = playErrorDialog
    }

    fun getDataRequestComplete() = dataRequestComplete

    /**
     * Setting this to false makes the next showNextFilm request data again instead of showing the
     * stored list.
     */
    fun setDataRequestComplete(data: Boolean) {
        this.dataRequestComplete = data
    }

    fun getAdAndDebugLayout(): FrameLayout? {
        return adAndDebugLayout
    }

    fun getCcFlag(): Language? {
        return ccFlag
    }

    fun setProgramIndexInfo(programIndexInfo: String?) {
        this.programIndexInfo = programIndexInfo
    }

    fun getProgramIndexInfo(): String? {
        return programIndexInfo
    }

    fun getShowNextFilmFragment(): FilmFinishPopupWindow? {
        return showNextFilmFragment
    }

    fun isOnPauseCalled(): Boolean {
        return isOnPauseCalled
    }

}
