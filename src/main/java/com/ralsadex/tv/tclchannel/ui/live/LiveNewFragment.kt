/*
 * Runs a TV live tab that previews the selected channel in an embedded ExoPlayer beside a category
 * menu, a channel guide grid, a horizontal recommended row and a details panel. onResume either
 * reloads through ProgramGuideManager, whose callback lands in onRequestDataDone and then
 * refreshUiWithNewData, or restores the previous playing and focused lines. The playback paths
 * (doInternalPlayProgram, playCategoryChannel and the recommend helpers) all end in doPlay, which
 * hands a Program to PlayerManager. Focus callbacks refresh the details panel and restart a
 * countdown job. LiveLineManager and static Constants fields carry the playing-line state, and the
 * hasInStop and isNeedStopUpdateUI flags block playback and countdowns while the tab is stopped or
 * hidden.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import com.bumptech.glide.request.target.CustomViewTarget
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.copyFrom
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import timber.log.Timber as LOG
import android.content.Intent
import com.bumptech.glide.Glide
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import timber.log.Timber
import androidx.recyclerview.widget.RecyclerView
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import android.text.Html
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewEnd
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import java.util.ArrayList
import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import com.bumptech.glide.RequestManager
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewStart
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewStart
import com.ralsadex.tv.tclchannel.ui.UIUtils
import java.util.concurrent.CancellationException
import android.net.Uri
import android.os.Bundle
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ViewHolderTask
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.analytics.events.Click
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.view.LayoutInflater
import androidx.leanback.widget.setFocusOutAllowed
import androidx.leanback.widget.setFocusOutSideAllowed
import com.bumptech.glide.request.transition.Transition
import com.ralsadex.tv.tclchannel.analytics.events.Exposure
import com.ralsadex.tv.tclchannel.ui.cache.VodManager
import com.ralsadex.tv.tclchannel.analytics.events.Subscribe
import com.ralsadex.tv.tclchannel.handleBehindLiveWindowException
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The optional side menu is passed to the tab base class, and the sideMenu calls below reach it.
 * The fragment is its own listener for the category menu, the guide items, the recommend row, the
 * visibility helper, the guide overlay and the data request, so most of its overrides are
 * callbacks from those views and managers.
 */
class LiveNewFragment(menu: ISideMenu? = null) :
    AbstractTabFragment(menu), ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener, Player.Listener, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    /**
     * Read once when the fragment is constructed; the DBG?.let log blocks below run whenever it is
     * non-null.
     */
    private var DBG: Boolean? = DebugSwitchs.debugFlag()
    lateinit var programguideRoot: ChannelListView // programgude右边的grid view列表
    private lateinit var programDescView: TextView                  //program 描述
    lateinit var programDetailsTime: TextView // program描述中的time
    private lateinit var programGenreView: LinearLayout             //program 标签
    private lateinit var programTitleView: TextView                 //program title
    lateinit var livetvCategoryMenuView: LivetvCategoryVerticalGridView // 左侧category列表
    private lateinit var player_view: StyledPlayerView

    /**
     * Nullable and checked at each use; onKeyDown and onKeyUp return false at once while it is
     * null, and refreshUiWithNewData shows it only when recommend data is non-empty.
     */
    private var livetvNewRecommendList: HorizontalGridView? = null

    lateinit var doingProgress: View
    lateinit var genreSapcer: View
    lateinit var errorMessage: TextView
    lateinit var chlLogo: ImageView
    private lateinit var adLayout: FrameLayout
    private lateinit var playInFullNotice: TextView
    lateinit var playInFullTime: TextView
    /**
     * Built in onCreateView around adLayout. setPlayerViewShowPlaceHolder loads a poster into it,
     * and onResourceReady sets that poster as the adLayout background, which covers the player
     * until the READY state hides adLayout.
     */
    private lateinit var viewTarget: CustomViewTarget<FrameLayout, Drawable>

    /**
     * Fetched again from PlayerManager in onCreateView and onResume. It can be null, which is why
     * the state checks fall back to Player.STATE_IDLE and use safe calls.
     */
    private var player: ExoPlayer? = null

    /**
     * A value of -1 means not measured yet; updateScreenChannelInfo and onFocusPromtOuter fill it
     * from the logo width dimension before a logo is loaded.
     */
    private var chlLogoSize = -1
    private var renreTextSize = -1.0f

    /**
     * Cached on first use in setProgramGenres so the dimension is read only once for all genre
     * labels.
     */
    private var rightMargin = -1
    /**
     * Set when category data arrives; isDataIsInvalid passes it to ProgramGuideManager to decide
     * whether onResume must reload. It starts at 0 before any load.
     */
    private var lastUpdateTime: Long = 0
    /**
     * Chooses the failure text: the first failure shows notice_network_error, and every later one
     * shows network_error_check_network_status.
     */
    private var networkExceptionNoticed = false

    /**
     * The shared guide manager, cast to the Program type; it holds the channel list, the
     * channel-to-programs map and the detail requests used below.
     */
    private val programGuideManager: ProgramGuideManager<Program> =
        ProgramGuideManager.getInstance() as ProgramGuideManager<Program>
    /**
     * setState returns early when the new state equals this one; the object states compare by
     * identity and Error compares by its message, so two errors with the same text do not show a
     * second dialog.
     */
    private var currentState: State = State.INIT

    /**
     * Filled from the fragment arguments in onCreate or from switchToProgramWithBundleId, and read
     * then cleared by refreshUiWithNewData or onResume so a requested channel is acted on once.
     */
    private var channleBundleId: String? = null // just for record bundleId from remote UI
    private var channleUiId: String? = null // just for record uiId from remote UI

    /**
     * trackEvent compares against it to send the matching preview-end event, and resetTrackEvent
     * clears it on pause.
     */
    private var currentPreviewProgram: Program? = null // program for preview.
    /**
     * Also the program that the countdown, onPlayerError retries and goFullScreen work from.
     */
    private var currentClickProgram: Program? = null // program for full screen play.

    private var liveRecommendData: List<ChannelLine>? = null
    private var livetvNewRecommendListAdapter: RecommendAdapter? = null
    private var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>? = null

    /**
     * Asynchronous detail callbacks compare their result against this by id and drop results for a
     * program that is no longer focused.
     */
    private var focusProgram: Program? = null // giving a program when press up or left or right key.

    /**
     * True while the guide grid is scrolling; onItemFocusChange ignores recommend-row focus during
     * that time.
     */
    private var programListScroll = false
    private var detailsRootSpacer: Space? = null

    /**
     * Analytics positions subtract 1 for index 0 and one more when index 1 is the favourite
     * category. Example: [A, Fav, News] puts News at 2 - 1 - 1 = 0.
     */
    private var uiCategoryList: List<UICategoryItem> = ArrayList()
    /**
     * Main-thread handler for the delayed guide setup and the guide removal; onDestroyView removes
     * all of its pending callbacks.
     */
    private val progressUpdateHandler = Handler(Looper.getMainLooper())

    private val channelManager = ChannelManager.instance
    private var liveLineManager = LiveLineManager.instance
    /**
     * Set when leaving the category menu to the left while the recommend row is visible, so
     * onItemFocusChange ignores the focus the row gets during that move. It is cleared in
     * onResume, onBack and restoreFocus.
     */
    private var goInleftSideMenu = false

    /**
     * The running countdown job; stopCountDown cancels it before any new one starts.
     */
    private var countJob: Job? = null
    private var guideView: GuideView? = null
    private var focusHelperView: View? = null
    /**
     * hasInStop is set in onStop and cleared in onStart and onResume; hasPause brackets onPause
     * and onResume. startDoCountDown refuses to start while either is true.
     */
    private var hasInStop = false
    private var hasPause = false
    /**
     * Only set to true in this class, by goFullScreen and onClickPromptOuter.
     */
    internal var hasGotoFullPlay = false
    /**
     * restoreFocus reads this to choose between the recommend row and the category menu when focus
     * returns to the fragment.
     */
    private var lastFocusRecomendRow = false
    /**
     * Mirrors the reminder-replace dialog; while true, needStopCountDown blocks new countdowns.
     */
    private var reminderReplaceShowing = false


    /**
     * INIT is the start value, refreshUIByLoadingData sets Loading, and refreshUiWithNewData sets
     * Content or Error. setState handles INIT and Loading in the same else branch.
     */
    sealed class State {
        object INIT : State()
        object Loading : State()
        object Content : State()
        data class Error(val errorMessage: String?) : State()
    }

    /**
     * True until onRequestDataDone sets hasLoadData; setState(Loading) sets it back to false.
     */
    private fun DataNotInit() = !hasLoadData

    /**
     * Makes Constants.channels and Constants.channelMap contain this channel, then runs nextTask.
     * If the channel has no programs, they are first fetched from ChannelManager by bundleId and
     * the method re-enters itself with them filled in. bundleId and id are asserted non-null.
     */
    internal fun addChannelInPlayList(channel: Channel?, nextTask: ()-> Unit) {
        if (channel == null) {
            LOG.w("channel is null, ignore for click add channel.")
            return
        }
        val programs = channel.programs
        if (programs == null || programs.isEmpty()) {
            // programs are missing, fetch them from the channel cache first
            channelManager.getItem(
                channel.bundleId!!,
                object : ICacheCallBack<Channel> {
                    override fun dataOk(picklist: List<Channel>, cpidLcnList: List<String>?) {
                        // The cache answer can arrive after the fragment detached or the user
                        // moved on, so the result is used only while this channel is still the
                        // playing line.
                        val isPlayingChannel = if (isScreenAlive()) {
                            liveLineManager.isPlayChannel(channel.id!!)
                        } else {
                            false
                        }
                        LOG.i("done get from chl manager....")
                        if (ChannelManager.isInvalidPrograms(picklist)) {
                            LOG.e("pick list data is not valid  false , ${picklist.isEmpty()}")
                            // With no valid programs, nextTask still runs for the playing channel
                            // without adding it to the play list.
                            if (isPlayingChannel) {
                                nextTask.invoke()
                            }
                            return
                        }
                        // The first cached entry supplies the programs, which are rebuilt for this
                        // channel's id.
                        val channel2 = picklist[0] as Channel
                        channel.programs = channel2.deepCopyProgramList(channel.id!!).toMutableList()
                        // For a channel whose URL was converted, every program is marked converted
                        // and given the channel's media so each one plays the channel stream.
                        if (channel.isConvertedUrl && channel.programs != null) {
                            for (it in channel.programs!!) {
                                it.isConvertedUrl = true
                                it.media = channel.media
                            }
                        }
                        if (isPlayingChannel) {
                            addChannelInPlayList(channel, nextTask )
                        }
                    }

                    override fun onFail(errorCode: Int, msg: String?) {
                        LOG.w(" click recommend, add channel from cache fail, add it in full screen.")
                        val isPlayingChannel = if (isScreenAlive()) {
                            liveLineManager.isPlayChannel(channel.id!!)
                        } else {
                            false
                        }
                        if (isPlayingChannel) {
                            nextTask.invoke()
                        } else {
                            LOG.w(" click recommend, add channel from cache fail, not playing ignore")
                        }
                    }
                }
            )

        } else {
            // The play list is a new list of all guide channels with this channel appended, and
            // the map is a LinkedHashMap that keeps guide order and adds or replaces this
            // channel's entry by id.
            val channels = ArrayList(programGuideManager.getAllChannels())
            channels.add(channel)
            Constants.channels = channels
            val channelMap: MutableMap<String, List<Program>> = LinkedHashMap()
            channelMap.putAll(programGuideManager.getChannelsProgramMap())
            channelMap[channel.id!!] = channel.programs
            Constants.channelMap = channelMap
            nextTask.invoke()
        }

    }

    /**
     * Only guide lines are cleared; a playing recommend-row line is left as it is.
     */
    private fun clearProgramGuidPlayingState() {
        val currentPlayChannel = liveLineManager.getPlayingChannel()
        if (currentPlayChannel != null && !currentPlayChannel.isRecommendV2Row) {
            programguideRoot.clearChannelPlayingState(currentPlayChannel)
        }
    }


    /**
     * Indexes inside the list come back unchanged. A null list gives -1. An index past the end is
     * remapped to the position of Constants.playingChannel by bundleId, or -1. Example: size 5,
     * index 7, matching bundle at position 2 gives 2.
     */
    private fun correctPlayingIndex(index: Int, uiNotifyList: List<Channel>?): Int {
        var vi = index
        LOG.i("before correct index : $index, size:${uiNotifyList?.size}")
        if (uiNotifyList == null) {
            vi = -1
        }
        if (uiNotifyList != null && index >= uiNotifyList.size) {
            val currentPlayedChannel: Channel? = Constants.playingChannel
            LOG.i("index > size, should is a unfav channel , ${currentPlayedChannel?.shortName()}")
            vi = -1
            if (currentPlayedChannel != null) {
                var i = 0
                for (channel in uiNotifyList) {
                    if (channel.bundleId == currentPlayedChannel.bundleId) {
                        vi = i
                        break
                    }
                    ++i
                }
            }
        }
        LOG.i("after correct index : $vi")
        return vi
    }

    /**
     * Plays a program for a line. It fills missing source and drm from the line, picks between
     * re-dispatching the READY state and showing a placeholder poster, then overwrites bundleId,
     * source and drm from the line and calls doPlay. It does nothing once the fragment has stopped
     * or the tab is hidden.
     */
    private fun doInternalPlayProgram(uiProgram: Program, chl: ChannelLine?) {
        if (isNeedStopUpdateUI || hasInStop) {
            LOG.i("doInternalPlayProgram ->  in background  ignore this play.")
            return
        }

        LOG.d("doInternalPlayProgram: uiProgram: $uiProgram")

        // For a series, the history record with the same bundleId is copied onto the program
        // before playing.
        if (uiProgram.isSeries) {
            val history = HistoryManager.getInstance().find(uiProgram.bundleId)
            uiProgram.copyFrom(history)
        }

        LOG.d("doInternalPlayProgram: uiProgram: $uiProgram")


        currentClickProgram = uiProgram

        // DRM starts from the line; inside the let it also becomes true when the program itself
        // carries drm.
        var isDrm = chl?.drm != null
        LOG.e("doInternalPlayProgram currentClickProgram.source = ${currentClickProgram?.source} ,Channel.source = " + chl?.channel?.source)
        if (currentClickProgram?.source == null && currentClickProgram != null) {
            currentClickProgram?.source = chl?.channel?.source
        }
        if (currentClickProgram?.drm == null && currentClickProgram != null) {
            currentClickProgram?.drm = chl?.drm
        }

        LOG.i(
            "doInternalPlayProgram  .. ,play :${chl?.shortName()}, drm:$isDrm"
                    + ", currentClick: ${currentClickProgram?.toShortString()}"
        )

        currentClickProgram?.let {
            with(PlayerManager.instance) {
                if (!isDrm) {
                    isDrm = it.drm != null
                }
                if (DebugSwitchs.debugFlag()) {
                    LOG.tag("PlayerManager").i(
                        "doInternalPlayProgram: bundleID = %s, \n isDrmProgram = %s,\n currentPlayedDrm = %s",
                        it.bundleId, isDrm, it
                    )
                }

                // With no player, the state is treated as idle, which leads to the placeholder
                // branch.
                val playerState = player?.playbackState ?: Player.STATE_IDLE
                val playWhenReady = player?.playWhenReady
                val isDuplicateProgram = getIsDuplicateProgram(it)
                LOG.tag(TAG).i("doInternalPlayProgram: playerState: $playerState ,playWhenReady: $playWhenReady, isDrmProgram:$isDrm, isDuplicateProgram:$isDuplicateProgram")

                val FULL_STATE = Player.STATE_READY
                // Example: DRM program, same media, state 3 (READY): the first branch fails on
                // isDrm, the second on the duplicate check, and the third re-dispatches READY. Any
                // state below READY with a new program, such as 2 (BUFFERING), shows the
                // placeholder.
                when {
                    // A non-DRM duplicate in READY or ENDED needs no new placeholder; only READY
                    // is re-dispatched, so the player view shows and adLayout hides.
                    !isDrm && isDuplicateProgram && playerState >= FULL_STATE -> {
                        if (isDuplicateProgram && playerState == FULL_STATE) {
                            LOG.tag(TAG).i("doInternalPlayProgram: media is same, playerState already is ready.")
                            playerListener.onPlaybackStateChanged(playerState)
                        }
                    }
                    // A new program while the player is ready and set to play re-dispatches READY,
                    // so the current frame stays visible rather than the poster.
                    !isDuplicateProgram && playWhenReady == true && playerState == FULL_STATE -> {
                        LOG.i(
                            "doInternalPlayProgram  new program " + ("uiProgram.bundleId "
                                    + uiProgram.bundleId)
                                    + " ,chl.getBundleId() = " + chl?.itemBundleId
                        )
                        playerListener.onPlaybackStateChanged(playerState)
                    }
                    isDuplicateProgram && playerState == FULL_STATE -> {
                        LOG.tag(TAG).i("doInternalPlayProgram: media is same, playerState already is ready.")
                        playerListener.onPlaybackStateChanged(playerState)
                    }
                    else -> {
                        LOG.i("doInternalPlayProgram: set placeholder")
                        setPlayerViewShowPlaceHolder(chl)
                    }
                }
                // The final bundleId, source and drm come from the line and replace any values set
                // above; when chl is null all three become null.
                it.bundleId = chl?.itemBundleId
                it.source = chl?.source
                it.drm = chl?.drm
                doPlay(this, getProgram(it, chl), chl?.channel)
            }
        }
    }


    /**
     * Passed into the coroutine context in refreshUIByLoadingData, so a failure in the guide
     * request goes to this handler.
     */
    val requestDataExceptionHandler: CoroutineExceptionHandler =
        RequestDataExceptionHandler(this)

    /**
     * On API 28 and later, consumes every unhandled key except that KEYCODE_D passes through while
     * the focus helper is visible. On older APIs the value is null and onCreateView adds nothing.
     */
    private val focusHelperUnhandledKeyEventListener: View.OnUnhandledKeyEventListener? =
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) View.OnUnhandledKeyEventListener { v, event ->
            if(focusHelperView!!.visibility == View.VISIBLE){
                LOG.i("mainView Unhandled focusHelperView:${focusHelperView!!.findFocus()}","info")
                if (event.keyCode == KeyEvent.KEYCODE_D) {
                    return@OnUnhandledKeyEventListener false
                } else {
                    return@OnUnhandledKeyEventListener true
                }
            }
            true
        } else null

    /**
     * Added to the player in each doPlay and removed in onStop. READY reveals the player view and
     * hides the poster overlay; ENDED prepares the player again and restarts it from the
     * beginning.
     */
    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            LOG.tag("PLAYERIMG").d(
                "#LIVE #${hashCode()}  onPlayerStateChanged: " +
                        "playbackState:$playbackState , isPlaying:${player?.isPlaying}" +
                        ", player:${player?.hashCode()}"
            )
            when (playbackState) {
                Player.STATE_READY -> {
                    player_view.visibility = View.VISIBLE
                    adLayout.visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    player?.apply {
                        prepare()
                        // seekTo(int, long) targets the first media item at position 0 before
                        // playback restarts.
                        seekTo(0, 0)
                        play()
                    }
                }
                else -> {
                }
            }
        }

        // Forwards errors to the fragment's own onPlayerError, which holds the retry rules.
        override fun onPlayerError(error: PlaybackException) {
            this@LiveNewFragment.onPlayerError(error)
        }
    }

    /**
     * doFocuseOnTopTableMenu sets it and setLivetvMaxHeight clears it.
     */
    private var hasDoFocusOnTopTableMenu = false
    /**
     * True after onStop or when the tab is hidden, false again in onResume; doPlay,
     * doInternalPlayProgram and startDoCountDown do nothing while it is true.
     */
    var isNeedStopUpdateUI = false

    private var hasLoadData = false

    ////////////////////////////////////////////////Focus listener////////////////////////////////////////////////
    private var firstFocusLine: ChannelLine? = null




    companion object {
        const val TAG = "LiveNewFragment"
        private const val ENABLE_SELECTION_SWITCH_CATEGORY = true
        /**
         * The two guide heights chosen in refreshUiWithNewData: the max height when the recommend
         * row is hidden, the normal one when it shows.
         */
        private val programListMaxHeight = IdeoApp.getContext().resources.getDimensionPixelSize(
            R.dimen.livetv_channel_listview_no_recommend_height
        )
        private val programListNormalHeight = IdeoApp.getContext().resources.getDimensionPixelSize(
            R.dimen.livetv_channel_listview_height
        )

        // yellow block deliver
        private val DP_15 = IdeoApp.getContext().resources.getDimensionPixelSize(
            R.dimen.centerroot_big_margin_bottom
        )
        /**
         * The bottom spacer margin used when the recommend row is visible; DP_15 is used when it
         * is hidden.
         */
        private val DP_10 = IdeoApp.getContext().resources.getDimensionPixelSize(
            R.dimen.centerroot_small_margin_bottom
        )

        /**
         * UP moves focus to the recommend row if it is visible, or else to the top menu; DOWN
         * focuses the guide. Each key returns false even after moving focus, so the event still
         * reaches other handlers.
         */
        private fun handleFocusKeyEvent(
            liveNewV2Fragment: LiveNewFragment,
            v: View,
            event: KeyEvent
        ): Boolean {
            return when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (liveNewV2Fragment.livetvNewRecommendList != null &&
                        liveNewV2Fragment.livetvNewRecommendList!!.visibility == View.VISIBLE
                    ) {
                        liveNewV2Fragment.livetvNewRecommendList?.requestFocus()
                    } else {
                        liveNewV2Fragment.doFocuseOnTopTableMenu()
                    }
                    return false
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    liveNewV2Fragment.programguideRoot.requestFocus()
                    false
                }

                else -> false
            }
        }
    }

    /**
     * Hands a program to PlayerManager. For a different program with a current media item, it sets
     * the stream program and clears the items; for the same program, it resumes only a fully
     * paused player. It then adds the listener, starts play with the channel's drm and logs
     * preview analytics. It does nothing while stopped or hidden.
     */
    private fun doPlay(playmgr: PlayerManager, play: Program, chl: Channel?) {
        if (!hasInStop && !isNeedStopUpdateUI) {
            // The channel's drm replaces whatever drm the program carried, including null.
            play.drm = chl?.drm
            val exp: ExoPlayer? = playmgr.getPlayer()
            if (exp != null) {
                if (DebugSwitchs.debugFlag()) {
                    val uri = exp.currentMediaItem?.localConfiguration?.uri.toString()
                    val ppname: String? = play.media
                    Timber.tag(TAG)
                    Timber.i("doPlay uriOfPlayer = $uri")
                    Timber.tag(TAG)
                    Timber.i("doPlay mediaOfProgram = $ppname")
                }
                Timber.tag("PLAYERIMG")
                Timber.d(
                    "#LIVETV, add player Listener in play #" +
                            playerListener.hashCode() + '}'
                )

                val same = playmgr.getIsDuplicateProgram(play)

                if (!same) {
                    Timber.tag(TAG)
                    Timber.i(
                        "doPlay play, no same id."
                    )
                    val uriTemp = exp.currentMediaItem?.localConfiguration?.uri

                    if (uriTemp != null) {
                        Timber.tag(TAG)
                        Timber.i("currentMediaUri is not null.")
                        // if current program is not null, try change.
                        play.let { p ->
                            p.let { pg ->
                                playmgr.setStreamProgram(
                                    pg
                                )
                            }
                        }
                        // ExoPlayer's clearMediaItems empties the playlist, so the previous stream
                        // is not left loaded when play starts the new one.
                        exp.clearMediaItems()
                    }
                } else {
                    Timber.tag(TAG)
                    Timber.i(
                        "isPlaying=" + exp.isPlaying + ",playWhenReady=" + exp.playWhenReady
                    )
                    // The same program paused on purpose (not playing and not set to play) is
                    // resumed; one that is buffering with playWhenReady true is left alone.
                    if (!exp.isPlaying && !exp.playWhenReady) {
                        exp.play()
                    }
                }

                exp.addListener(playerListener)
                // Keeps the formatted stream url on the program once it is ready.
                val formatedUrlDone = LiveNewFragmentDoPlay1FormatedUrlDone1(play)
                playmgr.play(
                    play,
                    false, false, false,
                    chl?.drm,
                    formatedUrlDone
                )

                // Runs only when a player exists, so the preview analytics follow the programs
                // actually handed to the player.
                trackEvent(play)
            }
        } else {
            Timber.i("do play. in back ground. ignore this.")
        }
    }

    /**
     * Matches by category id and returns -1 when none matches; the analytics callers then get -2,
     * or -3 with a favourite category.
     */
    private fun findCategoryIndex(uiCategoryData: UICategoryItem): Int {
        var index = 0
        for (category in uiCategoryList) {
            if (category.id == uiCategoryData.id) {
                return index
            }

            index++
        }

        return -1
    }

    /**
     * Marks the line as playing in the guide, plays its current program, moves the focus marker,
     * refreshes the details through onFocusProgramItemOuter, scrolls to it and restarts the
     * countdown. When the line has no current program, it retries with the first channel line of
     * the guide.
     */
    private fun focusAndSelectionPlayChannel(line: ChannelLine) {
        val p = programguideRoot?.findLinePlayingProgram(line)
        if (p != null) {
            // clear channel play status.
            val prevplayline = programguideRoot?.getPlayingChannel()
            // The previous playing line is cleared only when it differs, so a replay of the same
            // line keeps its playing state.
            if (prevplayline != line) {
                programguideRoot?.clearChannelPlayingState(prevplayline)
            }
            programguideRoot?.setPlayChannel(line)
            doInternalPlayProgram(p, line)

            val prevPlayLine = programguideRoot?.getCurrentFocusChannel()
            programguideRoot?.setCurrentFocusChannel(line)
            if (!ChannelLine.isSameId(prevPlayLine, line)) {
                programguideRoot?.clearChannelSelected(prevPlayLine)
            }
            onFocusProgramItemOuter(null, p, true, line, true)
            programguideRoot?.scrollToChannel(line)

            startDoCountDown()
        } else {
            Timber.d("FIXME, back to livetv, not find the current program! use first plaing line ")
            val firstLine = liveLineManager?.findFirstChannelLine()
            if (firstLine != null) {
                focusAndSelectionPlayChannel(firstLine)
            } else {
                Timber.e("FIXME, find first category line fail. should not come here. ")
            }
        }
    }

    /**
     * With no requested bundle id, the outer channel is returned unchanged. With one, the result
     * is the channel of the matching non-favourite line, or null if none is found, and the outer
     * channel is discarded.
     */
    private fun getOuterPlaying(outer: Channel?, oidname: String?, did: String? = null): Channel? {
        var result = outer;
        if (oidname != null) {
            val line = liveLineManager?.findNotFavChannelWithBundleId(oidname, did)
            result = line?.channel
            Timber.i("get outer playing: out.bid:$oidname,  result:${result?.id},${result?.bundleId} ");
        }

        return result;
    }

    /**
     * Changes the program in place and returns the same instance. For channel programs,
     * channelName comes from the line's channel, or from the prompt title when the line has no
     * channel.
     */
    private fun getProgram(
        program: Program,
        line: ChannelLine?
    ): Program {
        if (program.isChannel) {
            program.channelName = if (line?.channel == null) {
                line?.prompt?.title
            } else {
                line.channel?.chlname
            }
        }

        return program
    }

    /**
     * Resolves the program now playing on a recommend channel and runs playingTask with it. It
     * uses the loaded schedule when that has a playing entry, and otherwise fetches from
     * ChannelManager. Asynchronous results run the task only while this channel is still the
     * playing line.
     */
    private fun getRecommendChannelPayingProgram(
        channel: Channel,
        playingTask: (playing: Program) -> Unit
    ) {
        if (!channel.programs.isNullOrEmpty()) {
            val playing = channel.playingProgram
            if (playing != null) {
                playingTask(playing)
                return
            }
            Timber.w(
                "recommend  channel is program,but list is null try get list " +
                        channel.bundleId + "."
            )
        }
        channelManager?.getItem(channel.bundleId, object : ICacheCallBack<Channel> {
            override fun dataOk(
                picklist: List<Channel>,
                imgs: List<String>?
            ) {
                val isPlayerChannel = if (isScreenAlive()) {
                    liveLineManager.isPlayChannel(channel.id!!)
                } else {
                    false
                }
                if (ChannelManager.isInvalidPrograms(picklist)) {
                    Timber.e(
                        "click recommend item, " +
                                "but data ok but data is empty. "
                    )
                    // Invalid cache data reuses the failure path, so a still-playing channel falls
                    // back to the channel played as a program.
                    onFail(ChannelManager.ERROR_NO_CHANNEL, "No exist channel")
                } else {
                    val rp = (picklist[0] as Channel)
                    channel.programs = rp.deepCopyProgramList(channel.id!!).toMutableList()
                    val playing = channel.playingProgram

                    DBG?.let {
                        Timber.i(
                            "get Recommend Channel Paying Program " +
                                    " on," + channel.programs?.size
                        )
                    }

                    if (playing == null) {
                        Timber.w("click recommend item," + "Unable to open schedule!")
                        onFail(ChannelManager.ERROR_NO_CHANNEL, "channel no playing program")
                    } else {
                        // When the channel URL was converted but its programs were not, every
                        // program gets the channel's media before playing.
                        if (playing.notConvertedUrl() &&
                            channel.isConvertedUrl
                        ) {
                            DBG?.let {
                                Timber.i(
                                    "get Recommend Channel Paying Program " +
                                            " update format url. " + channel.bundleId
                                )
                            }
                            channel.programs.forEach { p ->
                                p.convertedUrl = true
                                p.media = channel.media
                            }
                        }

                        if (isPlayerChannel) {
                            playingTask(playing)
                        }
                    }
                }
            }

            override fun onFail(errorCode: Int, message: String?) {
                Timber.e("click recommend item, but fail: $errorCode.$message ")
                if (isScreenAlive() && liveLineManager.isPlayChannel(channel.id!!)) {
                    // The fallback plays the channel itself as a program so the preview does not
                    // stay empty.
                    playingTask(channel.createChannelAsProgram())
                }
            }
        })
    }

    /**
     * Records the program as current, and when DEBUG_GOTO_FULL_SCREEN is on, starts PlayerActivity
     * with the program, drm, analytics position, recommend type, playing type and switch flag. It
     * adds the channel to history first. The countdown is stopped and its views hidden in both
     * cases.
     */
    internal fun goFullScreen(channel: Channel?, p: Program, startCount: String?, playingType: Int) {
        channel?.updateChlInfoInProgram(p)
        Timber.d("will play program : " + p.title)

        hasGotoFullPlay = true
        updateCurrentMedia(p)
        currentClickProgram = p

        if (ProgramGuideManager.DEBUG_GOTO_FULL_SCREEN) {
            Timber.tag("startCount")
            Timber.d("go to screen!, " + p.media)
            val intent = Intent(requireContext(), PlayerActivity::class.java)

            Timber.tag("PlayerActivity")
            Timber.e("before open PlayerActivity," + Gson().toJson(p))

            p.channelName = channel?.chlname
            intent.putExtra("key_program", p)
            intent.putExtra("Key_drm", channel?.drm)
            Timber.e("channelStartEventMoreInfo = $startCount")
            intent.putExtra("key_program_indexinfo", startCount)
            intent.putExtra(
                Constants.KEY_CHNNEL_RECOMMEND_TYPE,
                channel?.recommendType ?: Constants.DEF_CHNNEL_RECOMMEND_TYPE
            )
            intent.putExtra("key_playing_type", playingType)
            intent.putExtra("key_switch", "1")
            // add live history
            channel?.let { HistoryManager.getInstance().addCachedChlForHistory(it) }
            startActivity(intent)
        }

        stopCountDown(true)
    }

    /**
     * Stores side-menu index 0 under key_fragment_index, moves to that menu entry and hides the
     * countdown.
     */
    private fun gotoLeftSideMenu() {
        IdeoApp.writeInt("key_fragment_index", 0)
        sideMenu?.goToMenu(0)
        stopCountDown(true)
    }

    /**
     * Shows details for a focused recommend item. It restarts the countdown, keeps the row focused
     * and records the focus line. It shows the playing program when the loaded schedule has one;
     * otherwise it shows channel details and fetches programs with the cache-hours option. Async
     * results apply only while this channel is still the focused line.
     */
    private fun handleRecommendItemFocused(channel: ChannelLine?) {
        Timber.i(
            "handle Recommend Item Focused: " +
                    channel?.channel?.shortName()
        )

        startDoCountDown()
        if (livetvNewRecommendList != null && livetvNewRecommendList!!.hasFocus() == false) {
            livetvNewRecommendList?.requestFocus()
            Timber.i("handleRecommendItemFocused -> request focus")
        }

        liveLineManager.focusLine = channel
        val channelHandle: Channel
        // Both the line and its channel are asserted non-null.
        channel!!.channel.let {
            channelHandle = it!!
        }

        /**
         * prompt item, try get prompt data
         */
        val requestManager = Glide.with(this)
        if (!channelHandle.programs.isNullOrEmpty()) {
            val playing = channelHandle.playingProgram
            if (playing != null) {
                updateProgramDetails(playing, channelHandle)
                loadChannelLogo(channelHandle)
                return
            }
            // Channel-level details fill the panel at once while the fetch below looks for a
            // playing program.
            updatePromptDefaultDetails(null, requestManager, channelHandle, false)
            loadChannelLogo(channelHandle)
            Timber.w(
                "recommend  channel is program,but list is null try get list " +
                        channelHandle.bundleId + ". "
            )
        }
        channelManager?.getItem(
            channelHandle.bundleId,
            object : ICacheCallBack<Channel> {
                override fun dataOk(
                    picklist: List<Channel>,
                    imgs: List<String>?
                ) {
                    // Focus, not playback, decides here, because this path only updates the
                    // details panel.
                    val isPlayerChannel = if (isScreenAlive()) {
                        liveLineManager.isCurrentFoucusChannel(channelHandle.id!!)
                    } else {
                        false
                    }
                    if (ChannelManager.isInvalidPrograms(picklist)) {
                        Timber.i("ondata ok but data is empty. ")
                        if (isPlayerChannel) {
                            updatePromptDefaultDetails(
                                null, requestManager,
                                channelHandle, false
                            )
                        } else {
                            return
                        }
                    } else {
                        channelHandle.programs =
                            (picklist[0] as Channel).deepCopyProgramList(channelHandle.id!!).toMutableList()
                        DBG?.let {
                            Timber.i(
                                "fill program list for recommend item(" + channelHandle.bundleId +
                                        ") focused. " + channelHandle.programs.size
                            )
                        }
                        channelHandle.playingProgram.let {
                            if (it != null) {
                                Timber.i("recommend item focus has playing update converted url")
                                // Converted-URL channels push their media onto every program, as
                                // in the playback path.
                                if (channelHandle.isConvertedUrl &&
                                    it.notConvertedUrl()
                                ) {
                                    channelHandle.programs.forEach { p ->
                                        p.convertedUrl = true
                                        p.media = channelHandle.media
                                    }
                                }
                                if (isPlayerChannel) {
                                    updateProgramDetails(it, channelHandle)
                                }
                            }
                        }

                        if (isPlayerChannel) {

                        } else {
                            return
                        }
                    }

                    // Reached only while the channel is still focused; the other cases return
                    // earlier.
                    loadChannelLogo(channelHandle)
                }

                override fun onFail(errorCode: Int, message: String?) {
                    Timber.i("prompt chl details fail, use default to show")
                    if (isScreenAlive() && liveLineManager.isCurrentFoucusChannel(channelHandle.id!!)) {
                        updatePromptDefaultDetails(
                            null, requestManager,
                            channelHandle, false
                        )
                        loadChannelLogo(channelHandle)
                    }
                }
            }, mapOf("hours" to ProgramGuideManager.CACHE_TIME_HOURS)
        )
    }

    /**
     * Needs at least two categories and a favourite at index 1; the analytics and default-category
     * code shift indexes by one when this is true.
     */
    private fun hasFavCategory(): Boolean {
        return uiCategoryList.size > 1 && uiCategoryList[1].isFav
    }

    /**
     * whether has selected channel
     */
    private fun hasSelectedChannel(): Boolean {
        return programguideRoot.getPlayingChannel() != null
    }

    /**
     * True only when the row is visible, focused and its focused child is at adapter position 0.
     */
    private fun isFocusFirstRecommendItem(): Boolean {
        /// only check first item
        return livetvNewRecommendList?.let {
            if (it.visibility == View.VISIBLE) {
                if(it.hasFocus() && it.focusedChild != null) {
                    return@let  it.getChildAdapterPosition(it.focusedChild) == 0
                }
            }
            return@let false
        }
            ?:false
    }

    /**
     * Matches by id only, so a refreshed copy of the same program still counts as focused.
     */
    private fun isFocusProgram(epg : Program, currentProgram: Program?) : Boolean {
        return epg.id == currentProgram?.id
    }

    /**
     * True for a channel that came from the favourites list but whose bundle is no longer a
     * favourite.
     */
    private fun isLineRemovedByUnFav(channel: Channel?) : Boolean{
        return channel != null && channel.isFavId && !FavoriteManager.getInstance().isFav(channel.bundleId, true)
    }

    /**
     * Line form of the check above, using the line's fav flag and item bundle id.
     */
    private fun isLineRemovedByUnFav(channel: ChannelLine) : Boolean{
        return channel.isFav && !FavoriteManager.getInstance().isFav(channel.itemBundleId, true)
    }

    /**
     * current recommend is play item
     */
    private fun isRecommendPlayingHasFocus(line: ChannelLine?) : Boolean {
        val index = liveLineManager.findRecommendIndex(line!!)
        livetvNewRecommendList?.let {
            if (it.focusedChild != null) {
                if (index == it.getChildAdapterPosition(it.focusedChild)) {
                    Timber.i("isRecommendPlayingHasFocus : $index, ${line.lineId}")
                    return true
                }
            }
        }

        return false
    }

    /**
     * Used by every asynchronous callback to skip UI work once the fragment is detached, removing,
     * or has no context.
     */
    internal fun isScreenAlive(): Boolean {
        return !isDetached && context != null && !isRemoving
    }

    private fun loadChannelLogo(chl : Channel?) {
        //load bar logo
        val requestManager = Glide.with(this)
        // Clearing cancels any earlier request on chlLogo, so a slower logo for a previous channel
        // cannot replace this one.
        requestManager.clear(chlLogo)
        val requestBuilder = requestManager
            .load(Constants.getPosterUrl(chl?.highLightLogo))
            .centerInside()
            .override(chlLogoSize, chlLogoSize)
        requestBuilder.placeholder(R.drawable.default_channel_logo)
            .error(R.drawable.default_channel_logo)
            .into(chlLogo)
    }

    /**
     * need stop channel info count down
     */
    private fun needStopCountDown(): Boolean {
        // Only an open reminder-replace dialog blocks a countdown.
        if (reminderReplaceShowing) {
            return true
        }

        return false
    }

    private fun onItemFocusChangeLambda59(fragment: LiveNewFragment) {
        fragment.guideView?.removeGuideView()
    }

    private fun onBackLambda13(holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
    }

    private fun onRequestDataNotSupportLambda24(dialog: CommNoticeDialog, view: View) {
        dialog.dismiss()
        IdeoApp.getSingleStance().exitApp()
    }

    /**
     * Joins the recommend category constant, the recommend type and the index with colons, such as
     * ...:hot:3 for index 3 of type hot.
     */
    internal fun packageRecommendEventPosInfo(index : Int, recommendType : String) : String {
        return "${BaseAnalyticsEvent.EVENT_CATEGORY_RECOMMEND}:$recommendType:$index"
    }

    private fun packageEventPosInfo(category: String, categoryIndex : Int, lineIndex : Int) : String {
        return "${category}:$categoryIndex:$lineIndex"
    }

    /**
     * Builds the analytics position for the chosen line and then opens full screen with
     * currentIndex as the playing type. The default -2:-2:-2 is kept when the program is null or
     * lacks a channel id in the screen-info case, and a null program then fails the assertion at
     * the goFullScreen call.
     */
    internal fun playProgramGoFullScreen(
        program: Program?,
        currentIndex: Int,
        playChannel: ChannelLine,
        screenInfo: Boolean
    ) {
        var posinfo = "-2:-2:-2"

        program?.let {
            //if program is empty, do not send analytics event
            val hasFavourite = if (hasFavCategory()) 1 else 0
            // recommend line
            if (playChannel.type == 14) {
                val position = liveLineManager.getRecommendLinePos(playChannel)
                posinfo = packageRecommendEventPosInfo(position, playChannel.channel?.recommendType ?: "")
            } else if (screenInfo) {
                if (it.channelId != null) {
                    val cate = playChannel.category
                    // Uses indexOf on the category object, then removes index 0 and the favourite
                    // slot. Example: [A, Fav, Sports] with Sports gives 2 - 1 - 1 = 0.
                    val categoryIndex = uiCategoryList.indexOf(cate) - 1 - hasFavourite
                    val index = programguideRoot.findLineIndexInCategory(playChannel)
                    posinfo = packageEventPosInfo(cate.name, categoryIndex, index)
                }
            } else {
                val chlCategoryIndex = programguideRoot.findLineIndexInCategory(playChannel)
                Timber.e("chlCategoryIndex  = $chlCategoryIndex")
                // Uses the category selected in the menu rather than the line's own category.
                posinfo = packageEventPosInfo(playChannel.cate.name,
                    livetvCategoryMenuView.getSelectedIndex() - 1 - hasFavourite,
                    chlCategoryIndex
                )
            }
        }
        goFullScreen(playChannel.channel, program!!, posinfo, currentIndex)
    }

    private fun playRecommendLinePlayingProgram(line: ChannelLine) {
        getRecommendChannelPayingProgram(line.channel!!) {
            this.doInternalPlayProgram(it, line)
        }
    }

    /**
     * Plays the line's current program from the guide. It selects the category, marks the line as
     * playing, scrolls to it and fills a missing source or bundleId from the channel. It then
     * applies the same READY-or-placeholder rules as doInternalPlayProgram, calls doPlay and
     * restarts the countdown. A null line or a missing schedule returns early.
     */
    private fun playCategoryChannel(item: UICategoryItem, line: ChannelLine?) {
        livetvCategoryMenuView.updateSelectedCategory(item)
        livetvCategoryMenuView.visibility = View.VISIBLE

        if (line == null) {
            Timber.e("FIXME, not found category channel! ")
            return
        }

        Timber.apply {
            d("focusOnCategoryChnnanel -${item.name} channel: ${line.lineId} ")
        }

        // set program
        val schedule = programguideRoot.findChannelCurrentPlayingProgram(line.lineId)
        if (schedule == null) {
            Timber.e("FIXME, not find program for channel : " + line.shortName() + "!")
            return
        }

        liveLineManager.setPlayChannel(line)

        programguideRoot.scrollToChannel(line)
        Timber.e("playCategoryChannel schedule.source = ${schedule.source} ,currentChannel.source = ${line.channel?.source}")
        if (schedule.source == null)
            schedule.source = line.channel?.source
        if (schedule.bundleId == null)
            schedule.bundleId = line.channel?.bundleId
        currentClickProgram = schedule
        Timber.e("new url  : "+schedule.media)
        val hasDrm = line.drm != null
        val playerManager = PlayerManager.instance
        // 1 is Player.STATE_IDLE, the state assumed without a player; 3 below is
        // Player.STATE_READY.
        var playerState = 1
        var playWhenReady: Boolean? = null
        Timber.d("playCategoryChannel, play :${line.shortName()}, drm:${hasDrm}, currentClick: ${currentClickProgram?.toShortString()}")
        player?.let {
            playerState = it.playbackState
        }
        player?.let {
            playWhenReady = it.playWhenReady
        }
        Timber.tag(TAG);Timber.i("playCategoryChannel: playerState: $playerState ,playWhenReady: $playWhenReady")
        // Non-DRM, same media and READY or later: only READY re-dispatches, so the visible frame
        // stays.
        if (!hasDrm && playerManager.getIsDuplicateProgram(schedule)
            && playerState >= 3) {
            if (playerManager.getIsDuplicateProgram(schedule)
                && playerState == 3) {
                Timber.tag(TAG);Timber.i("playCategoryChannel: media is same, playerState already is ready.")
                //dispatch the ready state again for the unchanged media
                playerListener.onPlaybackStateChanged(playerState)
            }
        } else if (!playerManager.getIsDuplicateProgram(schedule)
            && playWhenReady == true
            && playerState == 3) {
            //dispatch the ready state again for the new program
            Timber.i("playCategoryChannel newProgram.bundleId ${schedule.bundleId} ,currentChannel.getBundleId() = ${line.itemBundleId}");
            playerListener.onPlaybackStateChanged(playerState)
        } else {
            Timber.d("playCategoryChannel: set placeholder")
            setPlayerViewShowPlaceHolder(line)
        }
        // bundleId and source from the line replace the values filled above; drm is set from the
        // channel inside doPlay.
        schedule.bundleId = line.itemBundleId
        schedule.source = line.source
        val program = getProgram(schedule, line)
        doPlay(PlayerManager.instance, program, line.channel)

        startDoCountDown()
    }

    /**
     * setting play program(with focus line)
     */
    private fun playDefaultCategoryChannel(categories: List<ChannelLine>?) {
        val hasFav = programGuideManager.hasFavChannel()
        var defCategory = uiCategoryList[1]
        if (hasFav) {
            defCategory = uiCategoryList[2]
        }
        Timber.tag("loadepg") ;Timber.i("playDefaultCategoryChannel, $defCategory")

        livetvCategoryMenuView.setData(uiCategoryList)
        livetvCategoryMenuView.visibility = View.VISIBLE

        val line = programguideRoot.getCategoryChannel(categories, defCategory)
        programguideRoot.setPlayChannel(line)
        firstFocusLine = line

        programguideRoot.setCurrentFocusChannel(line)
        programguideRoot.setData(categories, this@LiveNewFragment)

        playCategoryChannel(defCategory, line!!)

        updateScreenChannelInfo(line)

        programguideRoot.requestFocus()
    }

    private fun onMenuClickedLambda52(holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
    }

    private fun onBackLambda15(fragment: LiveNewFragment, holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
        fragment.liveLineManager.setCurrentFocusChannel(fragment.livetvNewRecommendListAdapter?.getItemByPos(0)!!)
    }

    private fun onBackLambda14(fragment: LiveNewFragment, playingChannel: ChannelLine, holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
        fragment.programguideRoot?.clearFocus()
        fragment.liveLineManager.setCurrentFocusChannel(playingChannel)
    }

    private fun onBackLambda12(holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
    }

    /**
     * Rebuilds the whole tab after data arrives. It publishes the channel lists to Constants,
     * sizes the recommend row and guide, and picks what to play: a requested bundle id first, then
     * the last playing line, then the default recommendation or the default category. Finally it
     * may schedule the recommend guide. It returns at once after onStop.
     */
    private fun refreshUiWithNewData() {
        if (hasInStop) return

        Timber.tag("loadepg")
        Timber.d("refreshUiWithNewData in live screen. ")


        // Dropping the old guide keeps onItemFocusChange from trying to remove a guide that
        // belongs to the previous data.
        guideView = null


        val channels = programGuideManager.getAllChannels()
        val channelMap = programGuideManager.getChannelsProgramMap()

        val allData = liveLineManager.allData

        // An empty channel list or program map shows the Error state and skips all selection
        // logic.
        if (channels.isEmpty() || channelMap.isEmpty()) {
            setState(State.Error(getString(R.string.livetv_error_no_data_load)))
        } else {

            val pre_current_playing_channel_index = Constants.current_playing_channel_index

            Timber.i("refreshUiWithNewData -> $pre_current_playing_channel_index,${Constants.channels?.size}  ")

            // The corrected index and its channel are only logged; both globals are cleared right
            // after.
            val current_playing_channel_index = correctPlayingIndex(Constants.current_playing_channel_index, Constants.channels)
            Constants.current_playing_channel_index = -1
            Constants.playingChannel = null
            if (Constants.channels == null) {
                Timber.d("refreshUiWithNewData in live screen. and full playing chl null")

            } else {

                val playChannle = if (current_playing_channel_index > 0) Constants.channels!!.get(current_playing_channel_index) else null
                Timber.d("refreshUiWithNewData in live screen. and full playing chl: ${playChannle?.shortName()}")
            }


            Timber.i("set data ...")
            // The play list is reset to the guide's channels, replacing any list built by
            // addChannelInPlayList.
            Constants.channels = channels
            Constants.channelMap = channelMap

            setState(State.Content)

            livetvNewRecommendListVisibleHelper?.reset()

            programguideRoot.resetItemVisibleHelper()

            livetvNewRecommendListAdapter?.setData(liveRecommendData)
            // The row is shown only for non-empty recommend data. The spacer margin and the guide
            // height follow it, and reassigning layoutParams makes Android lay the view out again
            // with the new values.
            livetvNewRecommendList?.isVisible = (liveRecommendData?.isNotEmpty()) == true
            var epgTopMax = false
            if (livetvNewRecommendList?.isVisible == true) {
                detailsRootSpacer?.apply {
                    (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = DP_10
                    layoutParams = layoutParams
                }
            } else {
                epgTopMax = true
                detailsRootSpacer?.apply {
                    (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = DP_15
                    this.layoutParams = layoutParams
                }
            }

            programguideRoot.layoutParams.height =
                if (epgTopMax) programListMaxHeight else programListNormalHeight
            programguideRoot.layoutParams = programguideRoot.layoutParams

            programguideRoot.setData(allData, this)
            livetvCategoryMenuView.setData(uiCategoryList)
            livetvCategoryMenuView.visibility = View.VISIBLE

            // Local copies shadow the fields, which are cleared first so a later refresh cannot
            // act on the same request again.
            run {
                val channleBundleId = channleBundleId
                val channleUiId = channleUiId
                this.channleBundleId = null
                this.channleUiId = null

                Timber.i("refreshUiWithNewData, channleBundleId=$channleBundleId")


                // Constants.playingChannel was already cleared above, so a non-null result here
                // comes only from a requested bundle id.
                val outer_Playing = getOuterPlaying(Constants.playingChannel, channleBundleId, channleUiId)
                resetOuterPlayingFlag()
                if (null == outer_Playing) {
                    Timber.i("out playing is null, try last.")


                    val lastPlaying = liveLineManager.getPlayingChannel()
                    if (null == lastPlaying) {
                        Timber.i(
                            "playing channel null, find default channel. default-recommend: ${ProgramGuideUtil.DEFAULT_RECOMMEND_LIST} "
                                    + "force_recommend_first: ${ProgramGuideUtil.FORCE_RECOMMEND_LIST_FIRST} "
                        )

                        val defaultRecommend = liveLineManager.getDefaultRecommend()

                        // The default recommendation is played only when a recommend-first option
                        // is on and such a line exists; otherwise the default category plays.
                        if ((ProgramGuideUtil.DEFAULT_RECOMMEND_LIST || ProgramGuideUtil.FORCE_RECOMMEND_LIST_FIRST) && null != defaultRecommend) {

                            selectionAndPlayRecommendLine(defaultRecommend)
                            firstFocusLine = defaultRecommend
                            programguideRoot.addFirstlayoutCheck()
                        } else {

                            playDefaultCategoryChannel(allData)

                            livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()
                        }
                    } else {
                        // A remembered line is restored either in the guide, by focusing and
                        // playing its category, or in the recommend row.
                        firstFocusLine = lastPlaying
                        if (!lastPlaying.isRecommendV2Row) {
                            val category = lastPlaying.category

                            livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()
                            liveLineManager.setCurrentFocusChannel(lastPlaying)
                            programguideRoot.requestFocus()
                            Timber.d("try find playing channel livetvCategoryMenuView.clear focus.")
                            playCategoryChannel(category!!, lastPlaying)
                            updateScreenChannelInfo(lastPlaying)
                        } else {
                            Timber.i("last channel is recommend, selection and play line ${lastPlaying.lineId}")
                            selectionAndPlayRecommendLine(lastPlaying)
                            programguideRoot.addFirstlayoutCheck()
                        }
                    }
                } else {

                    val wantFocusLine = liveLineManager.findlineForChannel(outer_Playing)
                    firstFocusLine = wantFocusLine

                    val category = wantFocusLine.category
                    if (wantFocusLine.isRecommendV2Row) {

                        selectionAndPlayRecommendLine(wantFocusLine)
                        programguideRoot.addFirstlayoutCheck()
                    } else {
                        livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()


                        Timber.i("has want line, focus and selected  line ${wantFocusLine.shortName()}")

                        programguideRoot.requestFocus()

                        playCategoryChannel(category!!, wantFocusLine)

                        updateScreenChannelInfo(wantFocusLine)
                    }
                }
            }
        }

        // If the first focus landed on the recommend row, the guide preference is turned off and
        // nothing is shown. Otherwise, with the row visible and the preference still true, the
        // guide is set up 100 ms later on the main handler.
        if (livetvNewRecommendList?.isVisible == true && firstFocusLine != null && firstFocusLine!!.isRecommendV2Row) {
            Timber.tag("GuideView")
            Timber.i(" first focus is Recommend, ignore this.")
            Utils.savePrefValue(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, false)
            firstFocusLine = null
        } else if (livetvNewRecommendList?.isVisible == true && Utils.getPrefValueDefaultWithDef(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, true)) {
            progressUpdateHandler.postDelayed({
                context?.let { cx ->

                    val configManger = ConfigManger.getConfigManger()
                    val cacheResp = configManger?.cachedConfiguration
                    val guideRecommend = cacheResp?.guideRecommend
                    // The guide overlay is the default when no cached config says otherwise; the
                    // toast path turns the preference off at once.
                    val gudeRecommendMode = cacheResp?.gudeRecommendMode ?: true

                    if (gudeRecommendMode) {
                        val guide = GuideView(cx)
                        guideRecommend?.apply {
                            guide.setup(imagePath, text, duration, gudeRecommendMode)
                        }

                        // The guide is attached to the recommend row inside the root
                        // ConstraintLayout, with this fragment as its listener, which later
                        // receives onNeedShowGuide and onRemove.
                        guide.addGuide(lifecycle, livetvNewRecommendList!!, requireView() as ConstraintLayout, this)
                        this.guideView = guide
                    } else {
                        val textContent = guideRecommend?.text
                        val defaultContent = "By using the <b>BACK</b> button, you can quickly return to<br> the recommended channel bar for browsing."

                        Toast.makeText(cx, Html.fromHtml(textContent ?: defaultContent), Toast.LENGTH_LONG).show()
                        Utils.savePrefValue(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, false)
                    }


                }

            }, 100)
        }
    }

    /**
     * Clears both the local request fields and the static outer-playing globals, so the same outer
     * channel is not applied twice.
     */
    private fun resetOuterPlayingFlag() {

        channleBundleId = null
        channleUiId = null
        Constants.playingChannel = null
        Constants.current_playing_channel_index = -1
    }

    /**
     * Sends the end event for the current preview and clears it, so the next trackEvent sends only
     * a start.
     */
    private fun resetTrackEvent() {
        if (currentPreviewProgram != null) {
            if (currentPreviewProgram!!.isChannel) {
                IdeoApp.LogFireHoseEvent(ChannelPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            } else {
                IdeoApp.LogFireHoseEvent(VodPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            }
            currentPreviewProgram = null
        } else {
            Timber.tag(TAG)
            Timber.i("resetTrackEvent, currentPreviewProgram is null")
        }
    }


    /**
     * Moves selection and playback to a recommend line. It drops guide focus and the guide's
     * playing mark, records the line as playing and focused, selects its row position and focuses
     * that view once it is bound, then resolves and plays the playing program.
     */
    private fun selectionAndPlayRecommendLine(line: ChannelLine) {
        Timber.i("selection And Play RecommendLine : ${line.lineId}")
        programguideRoot.clearFocus()

        clearProgramGuidPlayingState()
        liveLineManager.setPlayChannel(line)
        liveLineManager.setCurrentFocusChannel(line)


        val lastRecommendPosition = liveLineManager.findRecommendIndex(line)
        livetvNewRecommendList?.setSelectedPosition(lastRecommendPosition) {
            it.itemView.requestFocus()
            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
        }

        val currentChannel = line.channel!!
        // Playback and the countdown restart wait for the playing program, which may come from an
        // asynchronous fetch and is skipped if the line stops being the playing one.
        getRecommendChannelPayingProgram(currentChannel) { currentProgram ->
            doInternalPlayProgram(currentProgram, line).also {

                startDoCountDown()
            }
        }


    }

    /**
     * Only resets the top-menu focus flag.
     */
    private fun setLivetvMaxHeight() {
        hasDoFocusOnTopTableMenu = false
    }


    /**
     * Shows the player view with adLayout on top and loads the line's poster into viewTarget, with
     * the default background as thumbnail and placeholder. With no context, the views become
     * visible but nothing is loaded.
     */
    private fun setPlayerViewShowPlaceHolder(line: ChannelLine?) {
        Timber.d("setPlayerViewShowPlaceHolder")
        player_view.visibility = View.VISIBLE
        adLayout.visibility = View.VISIBLE
        context?.let {
            Glide.with(it)
                .load(Constants.getPosterUrl(line?.getPictureHM()))
                .thumbnail(Glide.with(it).load(R.drawable.default_background))
                .placeholder(R.drawable.default_background).into(viewTarget)
        }
    }

    /**
     * 更新标签集合，同时控制显示。
     */
    private fun setProgramGenres(genres: List<String>?) {
        if (genres != null) {
            val tmp = ArrayList<String>()
            var jj = 0
            for (g in genres) {
                if (TextUtils.isEmpty(g)) {
                    continue
                }
                // 最多显示3个标签
                if (jj >= 3) {
                    break
                }
                val str: String = g.trim().toString()
                if (TextUtils.isEmpty(str)) {
                    continue
                }
                tmp.add(str)
                jj++
            }
            programGenreView.removeAllViews()
            for (genre in tmp) {
                val tx = TextView(context)
                tx.isFocusable = false
                tx.isFocusableInTouchMode = false
                tx.setPadding(resources.getDimension(R.dimen.dimens_9dp).toInt(), 0, resources.getDimension(R.dimen.dimens_9dp).toInt(), 0)
                tx.setBackgroundResource(R.drawable.round_label)
                tx.gravity = Gravity.CENTER
                tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                tx.setTextColor(Color.WHITE)
                tx.text = genre.toString().capitalize()
                tx.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                if (rightMargin == -1) {
                    rightMargin = resources.getDimensionPixelSize(R.dimen.livetv_genre_margin_right)
                }
                layoutParams.rightMargin = rightMargin
                tx.layoutParams = layoutParams
                programGenreView.addView(tx)
            }
            if (programGenreView.childCount > 0) {
                programGenreView.visibility = View.VISIBLE
                genreSapcer.visibility = View.VISIBLE
                return
            }
        }
        programGenreView.visibility = View.GONE
        genreSapcer.visibility = View.GONE
    }

    /**
     * 统一开启自动播放倒计时。
     *
     */
    private fun startDoCountDown() {
        if (isNeedStopUpdateUI) {
            return
        }
        if (needStopCountDown()) {
            return
        }

        Timber.tag("startCount")
        Timber.d("start do count down. stop first, hasInStop:" + hasInStop + ", " + hasPause)
        if (ProgramGuideManager.DEBUG_STOP_LIVETV_COUNTDONE) {
            return
        }
        stopCountDown(false)

        if (hasInStop || hasPause) {
            Timber.i("start count down , but in $hasInStop, $hasPause ignore.")
            return
        }
        updateCountDonwViewsVisibilty(View.VISIBLE)
        countJob = currentClickProgram?.let { countDown(null, it, ProgramGuideUtil.FULL_SCREEN_TIMEOUT_LIVE_TAB) }
    }

    /**
     * 取消倒计时。
     *
     * @param updateVisibility false， 是否同步通知fragment views。
     */
    private fun stopCountDown(updateVisibility: Boolean) {
        // The job reference is kept after cancel; cancelling a finished job again has no effect in
        // coroutines.
        if (countJob != null) {
            countJob?.cancel(CancellationException("start new job!").apply { this.initCause(null) })
            Timber.tag("startCount")
            Timber.d("stop do count down!")
        }
        if (updateVisibility) {
            updateCountDonwViewsVisibilty(View.INVISIBLE)
        }
    }

    /**
     * Track analysis metrics event.
     *
     */
    private fun trackEvent(program: Program) {
        if (currentPreviewProgram == null) {
            //第一次选中的节目单。
            if(program.isChannel) {
                IdeoApp.LogFireHoseEvent(
                    ChannelPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            } else {
                IdeoApp.LogFireHoseEvent(
                    VodPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            }
        } else {
            val pIsChannel = currentPreviewProgram?.isChannel ?: false
            if(pIsChannel) {
                IdeoApp.LogFireHoseEvent(ChannelPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            } else {
                IdeoApp.LogFireHoseEvent(VodPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            }
            if(program.isChannel) {
                IdeoApp.LogFireHoseEvent(
                    ChannelPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            } else {
                IdeoApp.LogFireHoseEvent(
                    VodPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            }
        }
        currentPreviewProgram = program
    }

    /**
     * 更新界面上，countdown views can visible.
     *
     * @param visibility View.GONE, VISIBLE...
     */
    private fun updateCountDonwViewsVisibilty(visibility: Int) {
        Timber.d("update count down view: ${visibility==View.VISIBLE}")
        // The guards allow calls before onCreateView has assigned these views.
        if (::playInFullTime.isInitialized) {
            playInFullTime.visibility = visibility
        }
        if (::playInFullNotice.isInitialized) {
            playInFullNotice.visibility = visibility
        }
    }

    /**
     * 页面层当前高亮节目单控制。
     *
     * @param tag 当前节目单。
     */
    private fun updateCurrentMedia(tag: Program) {
        Timber.d("update current click Media, channel:" + tag.channelId + ", program:" + tag.toShortString())
        currentClickProgram = tag
    }

    private fun updateCurrentTimeIndicator(startTime: Long) {
    }

    private fun updateFocusProgram(program: Program, channel: Channel? = null) {
        focusProgram = program
    }

    /**
     * 更新当前页面上的节目单详细信息。
     */
    private fun updateProgramDetails(program: Program, channel: Channel? = null) {

        program.getProgram().let { detail ->
            programDetailsTime.visibility = View.VISIBLE
            updateFocusProgram(program.getProgram(), channel)
            if (TextUtils.isEmpty(detail.desc)) {
                // request details
                programGuideManager.requestGetProgramDetails(detail, object : IRequestDataCallback<Program> {
                    override fun onRequestDataDone(itemlist: List<Program>, o1: Any?) {
                        val p = itemlist[0]
                        if (p != null && this@LiveNewFragment.isScreenAlive()) {

                            if (p.id == focusProgram?.id) {
                                programDescView.text = p.desc
                                setProgramGenres(p.genre)
                                programTitleView.text = detail.title
                                // The time range comes from the outer program, while title,
                                // description and genre come from the inner detail.
                                programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(program.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(program.endTime)

                                detail.desc = p.desc
                                detail.genre = p.genre
                            }
                        }
                    }

                    override fun onRequestDataFail(msg: String) {
                        Timber.w("fail, request p.desc. i: ${detail.id}")
                    }

                    override fun onRequestDataNotSupport(msg: String) {
                        Timber.w("not support, request p.desc. i: ${detail.id}")
                    }
                })
            } else {

                // re-show
                setProgramGenres(detail.genre)
                programTitleView.text = detail.title
                programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(program.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(program.endTime)

                programDescView.text = UIUtils.getShortDesc(detail.shortDesc, detail.desc)
            }
        }
    }

    /**
     * 显示一个频道预览。
     * channel logo, program.
     */
    private fun updatePromptChannelDetails(channel: Channel, requestManager: RequestManager) {
        Timber.i("ondata ok data:" + channel.shortName() + ". ")


        requestManager.clear(chlLogo)
        requestManager.load(Constants.getPosterUrl(channel.highLightLogo))
            .override(chlLogoSize, chlLogoSize).centerInside().placeholder(R.drawable.default_channel_logo).error(R.drawable.default_channel_logo)
            .into(chlLogo)

        val playingProgram = channel.playingProgram
        if (null == playingProgram) {
            setProgramGenres(null)
            programTitleView.text = ""
            programDetailsTime.visibility = View.INVISIBLE
            genreSapcer.visibility = View.GONE
            programDescView.text = ""
        } else {
            setProgramGenres(playingProgram.genre)
            programTitleView.text = playingProgram.title
            genreSapcer.visibility = View.VISIBLE
            programDetailsTime.visibility = View.VISIBLE
            programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(playingProgram.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(playingProgram.endTime)

            programDescView.text = UIUtils.getShortDesc(playingProgram.shortDesc, playingProgram.desc)
        }
    }

    /**
     * 刷新界面显示程序单信息。
     *
     * @param program 有值时，程序单。
     * @param channel 有值时，channel所播放的程序单。
     * @param loadLogo 是否需要重新显示logo信息。
     */
    private fun updatePromptDefaultDetails(program: Program?, requestManager: RequestManager, channel: Channel? = null, loadLogo: Boolean = true) {

        val des: String
        val title: String?
        val genre: List<String>?
        //logo picture
        val poster: String?

        requestManager.clear(chlLogo)
        if (null != program) {
            genre = program.genre
            title = program.title
            des = UIUtils.getShortDesc(program.shortDesc, program.desc)
            poster = Constants.getPosterUrl(program.getSmallestAvailableHorizontalPoster())
        } else {
            genre = channel?.genre
            title = channel?.name
            des = channel?.description ?: ""
            poster = Constants.getPosterUrl(channel?.smallestAvailableHorizontalPoster)
        }

        if (loadLogo) {
            requestManager.load(poster).override(chlLogoSize, chlLogoSize).centerInside().placeholder(R.drawable.default_channel_logo).error(R.drawable.default_channel_logo)
                .into(chlLogo)
        }
        setProgramGenres(genre)
        programTitleView.text = title
        programDetailsTime.visibility = View.INVISIBLE
        programDetailsTime.text = ""
        genreSapcer.visibility = View.GONE
        programDescView.text = des
    }

    /**
     * VOD posters are center-cropped into the logo view, while channel logos are fitted inside.
     */
    private fun updatePromptVodDetails(program: Program, requestManager: RequestManager) {
        requestManager.clear(chlLogo)
        val poster = Constants.getPosterUrl(program.getSmallestAvailableHorizontalPoster())
        requestManager.load(poster).override(chlLogoSize, chlLogoSize).centerCrop().placeholder(R.drawable.default_channel_logo).error(R.drawable.default_channel_logo)
            .into(chlLogo)
        setProgramGenres(program.genre)
        programTitleView.text = program.title
        programDetailsTime.visibility = View.INVISIBLE
        genreSapcer.visibility = View.GONE
        programDescView.text = UIUtils.getShortDesc(program.shortDesc, program.desc)
    }

    /**
     * 将当前选中的频道同步展示到首屏上。
     *
     * @param chl 当前播放的频道。
     */
    private fun updateScreenChannelInfo(chl: ChannelLine) {
        val c = chl.category
        if (c.id != UICategoryItem.ID_RECOMMEND) {
            livetvCategoryMenuView.updateSelectedCategory(c)
        }
        if (chlLogoSize == -1) chlLogoSize = UIUtils.getDp2pixSize(R.dimen.livetv_channel_logoview_w)
        if (chl.type == 12) {
            Timber.i(" update channel logo, type is recommend. ignore.")
        } else {
            loadChannelLogo(chl.channel)
        }
    }

    /**
     * 对外接口。
     * 取消当前界面开启的节目单倒计时。
     *
     */
    override fun cancelCountDown() {
        stopCountDown(true)
    }

    /**
     * Stops and hides the countdown, moves focus to the top table menu and clears focus from both
     * lists.
     */
    fun doFocuseOnTopTableMenu(){
        hasDoFocusOnTopTableMenu = true
        stopCountDown(true)
        Timber.i("focus on top")
        val sm = sideMenu
        sm?.focusOnTopTableMenu()
        programguideRoot.clearFocus()
        livetvNewRecommendList?.clearFocus()
    }

    /**
     * Lets the visibility helper map row positions to lines for exposure events.
     */
    override fun getItemForAdapterPos(position: Int): ChannelLine? {
        return livetvNewRecommendListAdapter?.getItemByPos(position)
    }

    override fun getListView(): BaseGridView {
        return livetvNewRecommendList!!
    }

    /**
     * Asks ProgramGuideManager whether data loaded at lastUpdateTime is too old; onResume reloads
     * when it returns true.
     */
    fun isDataIsInvalid(): Boolean {
        val needGetDataFromNetwork = programGuideManager.isNeedGetDataFromNetwork(lastUpdateTime)
        Timber.i("data is  invalid ?:$needGetDataFromNetwork")
        return needGetDataFromNetwork
    }

    /**
     * Returns true when it moved focus itself and false to let the host handle back. Not Content,
     * fewer than two categories, or the lite flavor at the top level return false. A focused
     * category menu collapses and acts as a click on its selected category.
     */
    override fun onBack(): Boolean {
        if(currentState !=State.Content ) {
            Timber.d(" onBack currentState:$currentState ")
            return false
        }
        Timber.d(" category: focus: ${livetvCategoryMenuView.hasFocus()},  grid:${programguideRoot.hasFocus()} ")
        if(uiCategoryList.size<=1){
            Timber.i(" back, category data wrong.")
            return false
        }
        if(livetvCategoryMenuView.hasFocus()){
            livetvCategoryMenuView.setExpendState(false)
            onMenuClicked( livetvCategoryMenuView.getSelectedCategory()!!)
            livetvCategoryMenuView.updateSelectedCategory( livetvCategoryMenuView.getSelectedCategory())
            Timber.i(" back, category has focus, do click category.")
            return true
        }
        goInleftSideMenu = false
        var playing: ChannelLine? = liveLineManager.getPlayingChannel()
        val playingRecommend = playing?.isRecommendV2Row
        Timber.i("playing is:${playing?.lineId},type:${playing?.type}  focus:${liveLineManager.focusLine?.lineId},type:${liveLineManager.focusLine?.type}")
        // In the recommend row, back walks focus toward the playing item, then the first item,
        // then the top menu.
        if(livetvNewRecommendList?.hasFocus() == true){
            if(playingRecommend==true){
                // Back from the playing recommend item goes to the top menu, or back to the host
                // in the lite flavor.
                if(  isRecommendPlayingHasFocus(playing!!)){
                    if(FlavorConstants.IS_LITE)return  false
                    if(livetvCategoryMenuView.hasFocus()){
                        livetvCategoryMenuView.clearFocus()
                    }
                    livetvCategoryMenuView.setExpendState(false)
                    doFocuseOnTopTableMenu()
                    return true
                }
                else{
                    // Back from another recommend item selects the playing one and focuses it once
                    // its view is bound.
                    val p = liveLineManager.findRecommendIndex(playing!!)
                    livetvNewRecommendList?.setSelectedPosition(p, object : ViewHolderTask {
                        override fun run(viewHolder: RecyclerView.ViewHolder?) {
                            viewHolder?.itemView?.requestFocus()
                        }
                    })
                    return true
                }
            }
            else{
                // The first item leaves for the top menu, except in the lite flavor; any other
                // item jumps to position 0.
                if(isFocusFirstRecommendItem()){
                    if(!FlavorConstants.IS_LITE){
                        doFocuseOnTopTableMenu()
                        Timber.i("playing not recommend and recommend has focus, back to top")
                        return true
                    }
                    else return false
                }
                else{
                    livetvNewRecommendList?.setSelectedPosition(0, object : ViewHolderTask {
                        override fun run(viewHolder: RecyclerView.ViewHolder?) {
                            viewHolder?.itemView?.requestFocus()
                        }
                    })
                    return true
                }
            }
        }
        // In the guide, back goes to the playing recommend item, or from the playing guide line to
        // the row or the top menu, or else back to the playing guide line.
        if(programguideRoot.hasFocus()){
            if(playingRecommend==true){
                val p = liveLineManager.findRecommendIndex(playing!!)
                // move focus onto the playing recommend item and fold the category menu
                livetvNewRecommendList?.setSelectedPosition(p, object : ViewHolderTask {
                    override fun run(viewHolder: RecyclerView.ViewHolder?) {
                        viewHolder?.itemView?.requestFocus()
                        livetvCategoryMenuView.setExpendState(false)
                    }
                })
                return  true
            }else{
                if(programguideRoot.isPlayingHasFocus()){
                    Timber.i(" playing has focus. try focus  recommend list")
                    if(livetvNewRecommendList != null && livetvNewRecommendList!!.visibility == View.VISIBLE){
                        livetvNewRecommendList?.setSelectedPosition(0, object : ViewHolderTask {
                            override fun run(viewHolder: RecyclerView.ViewHolder?) {
                                viewHolder?.itemView?.requestFocus()
                                livetvCategoryMenuView.setExpendState(false)
                            }
                        })
                        return true
                    }
                    else{
                        if(FlavorConstants.IS_LITE)return  false
                        Timber.i("onback no recommend list, focus on tab.")
                        livetvCategoryMenuView.setExpendState(false)
                        doFocuseOnTopTableMenu()
                        return true
                    }
                }
                else{
                    // Focus is elsewhere in the guide, so it returns to the playing line; a null
                    // playing line fails the assertion.
                    Timber.i(" playing not focus. try focus  playing program list")
                    val chl = liveLineManager.getPlayingChannel()
                    Timber.i("request playing focus. scroll to channel.  ${chl?.shortName()}")
                    programguideRoot.requestFocus()
                    programguideRoot.scrollToChannel(chl!!)
                    livetvCategoryMenuView.setExpendState(false)
                    return true
                }
            }
        }
        Timber.i("FIXME,recommend list  not focus , program list not focus, on back.")
        // With neither list focused, the lite flavor lets the host handle back and the others go
        // to the top menu.
        if(FlavorConstants.IS_LITE)return  false
        else {
            doFocuseOnTopTableMenu()
            return true
        }

    }


    /**
     * A schedule click logs a Click with the category position and nearby row, then opens full
     * screen with playing type 1. Any other click only restarts the countdown. Example: [A, Fav,
     * Sports] with the line in Sports gives 2 - 1 - 1 = 0.
     */
    override fun onClickProgramItemOuter(v: View, data: Program, isSchedule: Boolean, chl: ChannelLine, menuIndex: Int) {
        Timber.i("onClickProgramItemOuter -> "+ Gson().toJson(data)+",")
        lastFocusRecomendRow = false
        if (isSchedule) {
            val schedLite = data.getProgram()
            if (schedLite == null) {
                Timber.w("Unable to open schedule!")
                return
            }
            Timber.d("onScheduleClicked , start full screen. " + Gson().toJson(chl.channel?.shortName()))
            Timber.d("onScheduleClicked , start full screen. " + Gson().toJson(data.toShortString()))
            val channel = chl.channel
            if (channel != null) {
                val findCategoryIndex = findCategoryIndex( chl.cate)-1
                val offest = hasFavCategory()
                val itemIndex= findCategoryIndex-if(offest)1 else 0
                // A menu index of -1 sends -1 as the row.
                val row = if(menuIndex!=-1)programguideRoot.findNearbyCategoryLine( menuIndex) else -1
                val params = packageEventPosInfo(chl.cate.name,itemIndex,row)
                IdeoApp.LogFireHoseEvent(Click("LiveNewFragment", channel.bundleId ?: "", params,channel.name,"channel",""))
            }
            playProgramGoFullScreen(
                schedLite,
                1,chl,false
            )
        } else{
           startDoCountDown()
        }
    }

    /**
     * Opens a banner prompt full screen. A channel prompt starts PlayerActivity as playing type 1
     * with the banner flag and adds the channel to history. Anything else starts it as type 2 with
     * the bundle id as the intent data. The prompt's id is replaced by its bundleId, which is
     * asserted non-null.
     */
    override fun onClickPromptOuter(cate: UICategoryItem, promt: Program, menuIndex: Int, chlLine: ChannelLine) {
        hasGotoFullPlay = true;
        Constants.setLivetvClickTime(System.currentTimeMillis())
        stopCountDown(true)
        currentClickProgram = chlLine.prompt
        val offest = if(hasFavCategory())1 else 0
        val find = findCategoryIndex(cate)-1-offest
        val params = packageEventPosInfo(cate.name,find,menuIndex)
        IdeoApp.LogFireHoseEvent(Click("LiveNewFragment", promt.bundleId ?: "", params,promt.name,promt.getPromptType(), "Banner"))
        promt.id = promt.bundleId!!
        val intent = if(promt.isChannel){
            Timber.i("onClickPrompt:"+Gson().toJson(promt)+" , "+ Gson().toJson(cate)+"," + hasGotoFullPlay)
            if(chlLine.type == 12 ){
                promt.channelName = chlLine.prompt?.title
            }
            Intent(requireContext(), PlayerActivity::class.java).let {
                it.putExtra("key_program",promt)
                it.putExtra("key_program_indexinfo", BaseAnalyticsEvent.BANNER_SPECIAL_POSITION)
                it.putExtra("key_playing_type",1)
                it.putExtra("key_switch","1")
                it.putExtra("Key_drm",promt.drm)
                it.putExtra("key_from_banner",true)
                HistoryManager.getInstance().addCachedChlForHistory(Channel.createChannel
                    (promt.bundleId!!,promt.title,promt.phSmall,promt.phMedium,promt.phLarge,promt.phBackground))
                it
            }
        }
        else{
            Timber.i("onClickPrompt:"+Gson().toJson(promt)+" , "+ Gson().toJson(cate)+"," + hasGotoFullPlay)
            Intent(requireContext(), PlayerActivity::class.java).let {
                it.putExtra("key_program_indexinfo", BaseAnalyticsEvent.BANNER_SPECIAL_POSITION)
                it.putExtra("key_program",promt)
                it.putExtra("Key_drm",promt.drm)
                it.putExtra("key_playing_type",2)
                it.data = Uri.parse(promt.bundleId)
                it
            }
        }
        this.startActivity(intent)
    }

    /**
     * Reads the requested channel from the arguments and removes the keys, so a recreated fragment
     * does not act on the same request again; an empty bundle id counts as none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            channleBundleId = it.getString("param2", null)
            channleUiId = it.getString("chl_ui_id")
            if(TextUtils.isEmpty(channleBundleId))
                channleBundleId = null
            it.remove("param2")
            it.remove("chl_ui_id")
            Timber.i("onCreate ->  bundle: #${channleBundleId} ")
        }
        context?.let {
            // The fragment becomes the TalkBack category listener only when TalkBack is on.
            if(TalkBackManager.isTalkBackEnabled(it)){
                TalkBackManager.getTalkBackManager()?.setLivetvCategoryListener(this)
            }
        }
    }

    fun countDown(currentClickChannel: Channel?, epgProgram: Program,duration:Int): Job {
        // Captures the playing channel now; countDown1 ticks the seconds into playInFullTime and
        // plays this channel full screen when the count reaches 0.
        val playingRef = programguideRoot.getPlayingChannel()
        Timber.i("count down : $duration")
        // The job runs in lifecycleScope, so it is also cancelled when the fragment's lifecycle is
        // destroyed.
        return lifecycleScope.launch{
            countDown1(duration, playingRef, epgProgram)
        }
    }

    override fun onFocusCurrentCategory() {
        stopCountDown(true)
    }

    /**
     * Inflates the layout and wires every view. The focus helper's key and unhandled-key
     * listeners, the guide's exposure and key-intercept listeners, and the recommend row with its
     * adapter and visibility helper are all set here. The player is fetched early, and the
     * category menu stays hidden until data arrives.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.livetv_new_fragment_v4, container, false)
        adLayout = view.findViewById(R.id.adlayout)
        viewTarget = object : CustomViewTarget<FrameLayout, Drawable>(adLayout) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                Timber.d("setPlayerViewShowPlaceHolder: resource ready")
                adLayout.background = resource
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
            }

            override fun onResourceCleared(placeholder: Drawable?) {
            }
        }

        detailsRootSpacer = view.findViewById(R.id.livetv_details_root)
        focusHelperView = view.findViewById(R.id.livetv_channel_focus_helper)
        focusHelperView?.apply {
            setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    Timber.i("focus helper action.down:  ${event?.action == KeyEvent.ACTION_DOWN} ,${KeyEvent.keyCodeToString(keyCode)}, focus: ${v?.hasFocus()},  ${v?.toString()} ")
                    // Acts on key up only: UP goes to the recommend row or the top menu, and DOWN
                    // focuses the guide unless it already has focus.
                    if (event != null && event.action == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            val isNewRecommendVisible = livetvNewRecommendList?.isVisible == true
                            if (isNewRecommendVisible) {
                                livetvNewRecommendList?.requestFocus()
                            } else {
                                doFocuseOnTopTableMenu()
                            }
                            return true
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (programguideRoot.isVisible && !programguideRoot.hasFocus()) {
                                Timber.i("focus help programguideRoot.isVisible == true")
                                programguideRoot.requestFocus()
                                return true
                            }
                            return false
                        }
                    }
                    return false
                }

            })
            focusHelperUnhandledKeyEventListener?.let { addOnUnhandledKeyEventListener(it) }
        }
        programTitleView = view.findViewById<TextView>(R.id.livetv_details_program_title)

        playInFullNotice = view.findViewById<TextView>(R.id.livetv_details_fullscrren_notes)
        playInFullTime = view.findViewById<TextView>(R.id.livetv_details_fullscreen_in_time)
        programGenreView = view.findViewById<LinearLayout>(R.id.livetv_details_program_genre)
        livetvCategoryMenuView = view.findViewById(R.id.livetv_category_list)
        livetvCategoryMenuView.visibility = View.GONE
        livetvCategoryMenuView.setCategoryMenuListener(this)
        programDescView =
            view.findViewById<TextView>(R.id.livetv_details_program_details)
        programguideRoot =
            view.findViewById<ChannelListView>(R.id.livetv_channel_listview)
        programguideRoot.setItemShowingListener(object : IItemShowing<ChannelLine> {
            override fun onItemShowing(item: ChannelLine, position: Int) {
                // Exposure events use the same category position rule as clicks, subtracting index
                // 0 and the favourite slot.
                var favOffset = if (hasFavCategory()) 1 else 0
                val categoryPos = findCategoryIndex(item.cate) - 1 - favOffset
                val indexInCategory =
                    programguideRoot.findCategoryIndexForItem(item, position)
                val posInfo =
                    packageEventPosInfo(item.cate.name, categoryPos, indexInCategory)
                // 11: channel row, 12: prompt row
                val event = when (item.type) {
                    11 -> {
                        val chl = item.channel
                        if (chl == null) {
                            Timber.e(" on item showing but prompt is null.")
                            return
                        }
                        Exposure(
                            BaseAnalyticsEvent.VER_FIREHOSE_STREAM_TYPE_EXPOSURE,
                            this@LiveNewFragment.javaClass.simpleName,
                            chl.bundleId ?: "",
                            posInfo,
                            chl.name,
                            "channel",
                            ""
                        )
                    }

                    12 -> {
                        val prompt = item.prompt
                        if (prompt == null) {
                            Timber.e(" on item showing but prompt is null.")
                            return
                        }
                        Exposure(
                            BaseAnalyticsEvent.VER_FIREHOSE_STREAM_TYPE_EXPOSURE,
                            this@LiveNewFragment.javaClass.simpleName,
                            prompt.bundleId ?: "",
                            posInfo,
                            prompt.name,
                            prompt.getPromptType(),
                            "Banner"
                        )
                    }

                    else -> {
                        Timber.e(" on item showing but type  is not support now. ${item.type}")
                        return
                    }
                }
                IdeoApp.LogFireHoseEvent(event)
            }

        })
        programguideRoot.setOnKeyInterceptListener(object : BaseGridView.OnKeyInterceptListener {
            override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {
                Timber.tag("JOE")
                Timber.i("  programguideRoot intercept: ${event?.toString()}")
                // While a pending focus channel exists, keys are swallowed so focus cannot race
                // the pending move, unless the adapter reports that the pending line should be
                // reset.
                if (programguideRoot.hasPendingFocusChannel()) {
                    if (programguideRoot.myAdapter.needResetPending()) {
                        Timber.i("livetv not ignore do reset pending")
                        programguideRoot.myAdapter.resetPendingFocusLine()
                        return false
                    }
                    Timber.i("livetv ignore ... key event,before pending task not done. ")
                    programguideRoot.printPending()
                    return true
                }
                return false
            }
        })
        programguideRoot.setFocusOutSideAllowed(
            true,
            false
        )

        programguideRoot.setFocusOutAllowed(
            true,
            false
        )

        // Both-edge window alignment with a zero offset and 50 percent item alignment keep the
        // focused row centred except near the list ends.
        programguideRoot.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE)
        programguideRoot.setWindowAlignmentOffset(0)
        programguideRoot.setItemAlignmentOffsetPercent(50f)

        chlLogo = view.findViewById(R.id.livetv_channel_logoview)
        errorMessage = view.findViewById(R.id.livetv_error_message)
        doingProgress = view.findViewById(R.id.livetv_in_progress)
        genreSapcer =
            view.findViewById<View>(R.id.livetv_details_program_genre_end_spacer)
        programDetailsTime = view.findViewById(R.id.livetv_details_program_time_details)

        player_view = view.findViewById(R.id.player_view)
        player = PlayerManager.instance.getPlayer()

        livetvNewRecommendList = view.findViewById(R.id.livetv_new_recommend)
        livetvNewRecommendListAdapter = null
        livetvNewRecommendList?.apply {
            // Keeps four extra item views cached; the adapter and the visibility helper are
            // created fresh for each view creation.
            setItemViewCacheSize(4)
            val adapterInner = RecommendAdapter(requireContext(), this@LiveNewFragment)
            livetvNewRecommendListAdapter = adapterInner
            adapter = livetvNewRecommendListAdapter
            livetvNewRecommendListVisibleHelper = ItemVisibleHelper(this@LiveNewFragment, false, 0, logTag = "NewRecommend")
            this.setFocusOutSideAllowed(true, true)
            this.setFocusOutAllowed(false, false)
        }

        programguideRoot.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                programListScroll = newState != RecyclerView.SCROLL_STATE_IDLE
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending guide setup and removal posts, so they cannot run against a destroyed
        // view.
        progressUpdateHandler.removeCallbacksAndMessages(null)
        // The static playing view reference is cleared so it no longer points into the destroyed
        // layout.
        if (ProgramsAdapter.staticPlayingItemView != null) {
            ProgramsAdapter.staticPlayingItemView = null
        }
    }

    override fun onFocusChannelPlayingProgramChanged(chl: ChannelLine, program: Program?) {
        Timber.tag("FP")
        Timber.d("onFocusChannelPlayingProgramChanged ...." + program!!.displayTitle)
        // Skips the details update when the fragment is not attached; the program is asserted
        // non-null before this check.
        if (isRemoving || isDetached || context == null) {
            Timber.d("onFocusChannelPlayingProgramChanged -> ui not ready ")
            return
        }
        updateProgramDetails(program)
    }

    override fun onFocusProgramItem(
        view: View?,
        program: Program,
        lostFocus: Boolean,
        line: ChannelLine
    ) {
        // Calls the ProgramItemListener default explicitly, as with the other
        // super<ProgramItemListener> overrides below.
        super<ProgramItemListener>.onFocusProgramItem(view, program, lostFocus, line)
    }

    /**
     * Acts only when lostFocus is true: it plays when playNow is set, syncs screen info or only
     * the category selection, restarts the countdown and refreshes the details.
     */
    override fun onFocusProgramItemOuter(
        view: View?,
        data: Program,
        lostFocus: Boolean,
        line: ChannelLine,
        showScreenInfo: Boolean,
        playNow: Boolean
    ) {
        updateCurrentTimeIndicator(System.currentTimeMillis())
        if (lostFocus) {
            Timber.tag("LOSTFOCUS")
            Timber.i("onFocusProgramItemOuter, view:hasFocus: ${view?.hasFocus()},  focuse:${line.shortName()}")
            lastFocusRecomendRow = false

            if (playNow) {
                val manager = PlayerManager.instance
                val program = getProgram(data, line)
                doPlay(manager, program, line.channel)
            }
            if (showScreenInfo) {
                updateScreenChannelInfo(line)
            } else {
                livetvCategoryMenuView.updateSelectedCategory(line.category)
            }
            startDoCountDown()
            updateProgramDetails(data)

        }
    }

    override fun onFocusPromt(
        item: UICategoryItem,
        promt: Program,
        promptIdx: Int,
        line: ChannelLine
    ) {
        super<ProgramItemListener>.onFocusPromt(item, promt, promptIdx, line)
    }

    /**
     * Handles focus on a banner prompt. It restarts the countdown and plays it when focuse is
     * true, then records it as focusProgram. Details come from the prompt channel's playing
     * program, the VOD record, or the prompt itself; async answers are dropped once another
     * program has focus.
     */
    override fun onFocusPromtOuter(
        cate: UICategoryItem,
        promt: Program,
        promptIdx: Int,
        chlline: ChannelLine,
        focuse: Boolean
    ) {
        updateCurrentTimeIndicator(System.currentTimeMillis())
        startDoCountDown()
        if (focuse) {
            val manager = PlayerManager.instance
            doPlay(manager, getProgram(promt, chlline), chlline.channel)
        }
        if (chlLogoSize == -1) {
            chlLogoSize = UIUtils.getDp2pixSize(R.dimen.livetv_channel_logoview_w)
        }
        // The id is set to the bundleId, which is asserted non-null, so isFocusProgram matches by
        // bundle.
        promt.id = promt.bundleId!!
        updateFocusProgram(promt)
        val requestManager = Glide.with(this)
        if (promt.isChannel) {
            programGuideManager.getPromptChannelPlayingProgram(
                promt.bundleId!!,
                object : ICacheCallBack<Channel> {
                    override fun dataOk(picklist: List<Channel>, arg: List<String>?) {
                        if (isScreenAlive()) {
                            if (isFocusProgram(promt, focusProgram)) {
                                if (picklist.isEmpty()) {
                                    Timber.i("ondata ok but data is empty. ")
                                    updatePromptDefaultDetails(promt, requestManager)
                                } else {
                                    val chl = picklist[0] as Channel
                                    updatePromptChannelDetails(chl, requestManager)
                                }

                            }
                        }
                    }

                    override fun onFail(errorCode: Int, message: String?) {
                        Timber.i("prompt chl details fail, use default to show")
                        if (isScreenAlive()) {
                            if (isFocusProgram(promt, focusProgram)) {
                                updatePromptDefaultDetails(promt, requestManager)
                            }
                        }
                    }

                }
            )
        } else if (promt.isVod()) {
            VodManager.instance.getItem(promt.bundleId!!, object : ICacheCallBack<Program> {
                override fun dataOk(picklist: List<Program>, arg1: List<String>?) {
                    if (isScreenAlive()) {
                        if (isFocusProgram(promt, focusProgram)) {
                            if (picklist.isEmpty()) {
                                updatePromptDefaultDetails(promt, requestManager)
                            } else {
                                val vod = picklist[0] as Program
                                updatePromptVodDetails(vod, requestManager)
                            }
                        }
                    }
                }

                override fun onFail(errorCode: Int, message: String?) {
                    if (isScreenAlive()) {
                        if (isFocusProgram(promt, focusProgram)) {
                            Timber.i("prompt vod details fail, use default to show")
                            updatePromptDefaultDetails(promt, requestManager)
                        }
                    }
                }

            })
        } else {
            updatePromptDefaultDetails(promt, requestManager)
        }
        livetvCategoryMenuView.updateSelectedCategory(cate)
    }

    override fun onHavInteraction(line: ChannelLine) {
        super<ProgramItemListener>.onHavInteraction(line)
    }

    /**
     * The countdown restarts on each interaction, and a selection also syncs the category and
     * logo.
     */
    override fun onHavInteractionOuter(line: ChannelLine, fromSelection: Boolean) {
        stopCountDown(false)
        startDoCountDown()
        if (fromSelection) {
            updateScreenChannelInfo(line)
        }
    }

    /**
     * A recommend item click makes the line playing and focused, then resolves its playing
     * program. The task records it as the click program, shows its details and selects the
     * position before the click task runs.
     */
    override fun onItemClick(v: View?, line: ChannelLine, pos: Int) {
        lastFocusRecomendRow = true
        Timber.e("click, item ... $pos")

        liveLineManager.focusLine = line
        clearProgramGuidPlayingState()
        // 推荐位需要重新获取当前播放节目.
        liveLineManager.setPlayChannel(line)
        val channel = line.channel!!
        val task: (Program) -> Unit = { program ->
            currentClickProgram = program
            updateProgramDetails(program, channel)
            livetvNewRecommendList?.selectedPosition = pos
            LiveNewFragmentOnItemClickTask1(channel, this, pos).invoke(program)
        }
        getRecommendChannelPayingProgram(channel, task)
    }

    /**
     * Returns false for focus ignored during a left-menu exit or while the guide scrolls, and true
     * otherwise. Taking focus shows the item's details, and the first real recommend focus removes
     * the guide on the next main-loop turn.
     */
    override fun onItemFocusChange(v: View?, hasFocus: Boolean, line: ChannelLine, pos: Int): Boolean {
        Timber.tag("LOSTFOCUS")
        Timber.i("onItemFocusChange -> $hasFocus,  $pos,  ${programguideRoot.hasPendingFocusChannel()}  focusLine: ${liveLineManager.focusLine?.shortName()}, itemLine: ${line.shortName()} ")
        if (hasFocus) {
            if (goInleftSideMenu) {
                Timber.i("ignore menu this focus. startOutMenuFromLeft  == true")
                return false
            }
            if (programListScroll) {
                Timber.tag("LOSTFOCUS")
                Timber.e("ignore  this focus. program list is scrolling, focus maybe lost.")
                return false
            }

            lastFocusRecomendRow = true
            handleRecommendItemFocused(line)

            if (guideView != null) {
                // A first focus that was not on the recommend row leaves the guide in place and
                // only clears the marker.
                if (firstFocusLine != null && !firstFocusLine!!.isRecommendV2Row) {
                    Timber.i("firstFocusLine not recommend, ignore this.")
                    firstFocusLine = null
                    return true
                }
                Timber.tag("GuideView")
                Timber.i("onItemFocusChange try remove  line : ${line.shortName()},  firstFocusLine ${if (firstFocusLine != null) firstFocusLine!!.shortName() else null}")
                progressUpdateHandler.post {
                    onItemFocusChangeLambda59(this)
                }
                firstFocusLine = null
            }
        }

        return true
    }

    override fun onItemViewRemoved(view: String) {
        Timber.i("onItemViewRemoved : $view")
    }

    /**
     * Logs an exposure for each recommend item that becomes visible, using its row position and
     * recommend type.
     */
    override fun onItemViewVisibleChange(line: ChannelLine, position: Int, visible: Boolean, vh: View) {
        if (visible) {
            val recommendType = line.channel?.recommendType ?: ""
            // 获取点位
            val positionDesc = packageRecommendEventPosInfo(position, recommendType)
            val itemBundleId = line.itemBundleId ?: ""
            val channelName = line.channel?.chlName ?: ""
            IdeoApp.LogFireHoseEvent(
                Exposure(
                    0,
                    "LiveNewFragment",
                    itemBundleId,
                    positionDesc,
                    channelName,
                    "channel",
                    BaseAnalyticsEvent.EVENT_CATEGORY_RECOMMEND
                )
            )
        }
    }

    /**
     * On key down: UP from the row, or from the first guide line with no row, goes to the top
     * menu; DOWN from the row focuses the guide; LEFT from the first guide column opens the
     * category menu and stops the countdown; LEFT from row position 0 opens the side menu.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (livetvNewRecommendList == null || !this::programguideRoot.isInitialized) return false
        Timber.tag("LIVE")
        Timber.i("onKeyDown > ${event?.toString()}  ${livetvNewRecommendList?.hasFocus()} ${programguideRoot.hasFocus()}")
        if(event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (livetvNewRecommendList?.hasFocus() == true) {
                        doFocuseOnTopTableMenu()
                        return true
                    }
                    if (livetvNewRecommendList?.visibility != View.VISIBLE && programguideRoot.isFirstLineHasFocus()) {
                        doFocuseOnTopTableMenu()
                        return true
                    }
                    super.onKeyDown(keyCode, event)
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (livetvNewRecommendList?.hasFocus() == true) {
                        programguideRoot.requestFocus()
                        return true
                    }
                    super.onKeyDown(keyCode, event)
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (programguideRoot.isSubChildFirstFocusd()) {
                        livetvCategoryMenuView.requestFocus()
                        lastFocusRecomendRow = false
                        stopCountDown(true)
                        return true
                    }
                    if (livetvNewRecommendList?.visibility == View.VISIBLE && livetvNewRecommendList?.hasFocus() == true && livetvNewRecommendList?.selectedPosition == 0) {
                        gotoLeftSideMenu()
                        lastFocusRecomendRow = true
                        return true
                    }
                    super.onKeyDown(keyCode, event)
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (livetvNewRecommendList == null || !this::programguideRoot.isInitialized) return false
        Timber.tag("LIVE")
        Timber.i("onKeyUp > ${event?.toString()}  ${livetvNewRecommendList?.hasFocus()} ${programguideRoot.hasFocus()} ")
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Clicking the playing category focuses the playing recommend item, or scrolls the guide to
     * the playing line; any other category scrolls as on focus. The guide then takes focus, except
     * in the recommend case, which returns early.
     */
    override fun onMenuClicked(newItem: UICategoryItem) {
        Timber.d("onMenuClicked  :${newItem?.name} ")
        if (newItem.isPlayingCategory()) {
            val targetChannel = liveLineManager.getPlayingChannel() ?: return
            if (targetChannel.isRecommendV2Row) {
                liveLineManager.setCurrentFocusChannel(targetChannel)
                val targetIndex = liveLineManager.findRecommendIndex(targetChannel)
                livetvNewRecommendList?.setSelectedPosition(targetIndex, object : ViewHolderTask {
                    override fun run(viewHolder: RecyclerView.ViewHolder?) {
                        viewHolder?.itemView?.requestFocus()
                    }
                })
                return
            } else {
                programguideRoot.scrollToChannel(targetChannel)
            }
        } else {
            onMenuFocused(newItem)
        }

        programguideRoot.requestFocus()
    }

    /**
     * Works only in Content. A pending guide focus wins and the guide is refocused; otherwise the
     * countdown stops and the guide scrolls to the category.
     */
    override fun onMenuFocused(item: UICategoryItem?) {
        Timber.d("onMenuFocused  :${item?.name ?: "null"} ")
        if (item == null) return
        if (currentState == State.Content) {
            if (programguideRoot.hasPendingFocusChannel()) {
                Timber.i("onMenuFocused  :${item?.name}., pending channel not null, ignore. ")
                programguideRoot.requestFocus()
                return
            }
            stopCountDown(true)
            Timber.d("onMenu focused stop count done.")
            programguideRoot.scrollToCategory(item!!)
        }
    }

    /**
     * The guide is shown only while the recommend row does not have focus.
     */
    override fun onNeedShowGuide(): Boolean {
        val need = livetvNewRecommendList?.hasFocus() != true
        Timber.tag("GuideView")
        Timber.i("on need show  guide. $need")
        return need
    }

    override fun onOutMenuFromLeft() {
        Timber.d("onOutMenuFromLeft")
        // need go left side menu.
        if (livetvNewRecommendList?.visibility == View.VISIBLE) {
            Timber.i("set go left side menu.")
            goInleftSideMenu = true
        }
        gotoLeftSideMenu()
    }

    override fun onOutMenuFromRight() {
        super.onOutMenuFromRight()
        programguideRoot.requestFocus()
        startDoCountDown()
    }

    /**
     * Returns false after moving focus to the row or top menu, and true only in the lite flavor
     * with no row.
     */
    override fun onOutMenuFromUp(): Boolean {
        Timber.i("onOutMenuFromUp -> recommend: ${livetvNewRecommendList?.let { it.visibility == View.VISIBLE }},${FlavorConstants.IS_LITE} ")
        if (livetvNewRecommendList?.visibility == View.VISIBLE) {
            livetvNewRecommendList?.requestFocus()
            return false
        } else {
            if (!FlavorConstants.IS_LITE) {

                doFocuseOnTopTableMenu()
                return false
            }
            return true
        }
    }

    /**
     * hasPause is set before anything else, so no countdown can start during pause. Focus is
     * pulled back from the category menu or a lost position, the last play type is marked live,
     * the countdown stops and the open preview gets its end event.
     */
    override fun onPause() {
        hasPause = true
        super.onPause()
        // 当menu获取到走,返回到直播tab.
        if (livetvCategoryMenuView.hasFocus()) {
            livetvCategoryMenuView.setExpendState(false)
            programguideRoot.requestFocus()
        } else if (sideMenu?.isFocusOnTopTableMenu() == false && livetvNewRecommendList?.hasFocus() == false
            && programguideRoot.hasFocus() == false) {
            programguideRoot.requestFocus()
        }
        PlayerManager.instance.lastPlayType = PlayerManager.PlayType.LIVE
        if (context?.let { TalkBackManager.isTalkBackEnabled(it) } == true) {
            stopCountDown(true)
        }

        TalkBackManager.getTalkBackManager()?.setResetCountFragment(null)
        stopCountDown(true)
        resetTrackEvent()
    }

    /**
     * Error 1002, the behind-live-window case, is passed to the player extension. The second group
     * of codes retries the current program with the playing line's drm. The third group replays it
     * through PlayerManager with the first flag true. Other codes, or no current program, do
     * nothing.
     */
    override fun onPlayerError(error: PlaybackException) {
        val errorCode = error.errorCode
        if (errorCode == 1002) {
            player?.handleBehindLiveWindowException()
            Timber.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  start,play ")
        } else if (errorCode == 2000
            || errorCode == 4003 || errorCode == 4001
            || errorCode == 3002) {
            val curTemplate = programguideRoot.getPlayingChannel()
            if (currentClickProgram != null) {
                PlayerManager.instance.retryForError(currentClickProgram, curTemplate?.drm, false)
            }
        } else if (errorCode == 6006
            || errorCode == 1000
        ) {
            Timber.i("meet error, will start try relay. ${currentClickProgram == null}")
            if (currentClickProgram != null) {
                val playerManager = PlayerManager.instance
                val channel = programguideRoot.getPlayingChannel()
                Timber.i("meet error, play.drm:${channel?.drm}")
                if (playerManager.getPlayer() != null) {
                    playerManager.play(
                        getProgram(currentClickProgram!!, channel), true,
                        false,
                        false,
                        channel?.drm
                    )
                }
            }
        }
    }

    /**
     * A null line is only logged; any other line is focused, selected and played.
     */
    override fun onPlayingLineChange(line: ChannelLine?) {
        super.onPlayingLineChange(line)
        if (line == null){
            Timber.e("playing line is null, should no valid line.")
            return
        }
        // 焦点变化，更新焦点channel，普通item直接focus /
        focusAndSelectionPlayChannel(line)
    }

    override fun onPlayingProgramUpdate(line: ChannelLine?, channel: Channel, playing: Program) {
        // 播放节目变化 ，更新推荐位channel，普通item 直接更新
        updateProgramDetails(playing, channel)
    }

    override fun onRemainderAdded(line: ChannelLine?, program: Program) {
        super.onRemainderAdded(line, program)
    }

    /**
     * Logs a Subscribe event for a reminder. Its position uses the category rule and the line
     * index within the category, or NO_POSITION when the flat position is unknown.
     */
    override fun onRemainderAddedWithPos(
        channelLine: ChannelLine?,
        program: Program,
        flatPosition: Int
    ) {
        if (channelLine == null) {
            return
        }
        val hasFav = if (hasFavCategory()) 1 else 0
        val category = findCategoryIndex(channelLine.cate) - 1 - hasFav
        val item = if (flatPosition != RecyclerView.NO_POSITION) programguideRoot.findCategoryIndexForItem(channelLine, flatPosition) else RecyclerView.NO_POSITION
        val positionDesc = packageEventPosInfo(channelLine.cate.name, category, item)

        val bundleId = program.bundleId ?: ""
        val startTime = program.start ?: ""
        val programName = program.channelName ?: ""

        IdeoApp.LogFireHoseEvent(Subscribe(bundleId, programName, ProgramGuideUtil.createSubscribeEventId(bundleId, startTime), startTime, positionDesc))
    }

    /**
     * The countdown pauses while the reminder dialog shows and restarts through resetCountDown
     * when it closes.
     */
    override fun onRemainderReplaceDialogChanged(showing: Boolean) {
        reminderReplaceShowing = showing
        if (showing) {
            cancelCountDown()
        } else {
            resetCountDown()
        }
    }

    /**
     * Called when the guide overlay is removed, so the fragment stops holding it and its
     * first-focus marker.
     */
    override fun onRemove() {
        guideView = null
        firstFocusLine = null
        Timber.tag("GuideView")
        Timber.i("on removed .")
    }

    /**
     * Resumes an idle player, marks the data fresh and loaded, forgets the previous click program,
     * stores the categories, and takes the recommend lines from notice before rebuilding the UI.
     */
    override fun onRequestDataDone(itemlist: List<UICategoryItem>, notice: Any?) {
        if (player == null || player?.isPlaying() == false) {
            player?.play()
        }
        lastUpdateTime = System.currentTimeMillis()
        hasLoadData = true
        currentClickProgram = null
        uiCategoryList = itemlist
        // The notice is cast to the recommend lines; a null notice leaves the row empty.
        liveRecommendData = notice?.run { this as MutableList<ChannelLine> }
        refreshUiWithNewData()
    }

    /**
     * Shows a network error dialog tagged network_err whose runnable comes from
     * OnRequestDataFailRunnable.
     */
    override fun onRequestDataFail(msg: String) {
        Timber.e("requestingProgramGuideFor: fail, $msg ")
        UIUtils.noExceptionShowDialog(parentFragmentManager, CommDialog(false, null).apply {
            setMessage(this@LiveNewFragment.getString(if (networkExceptionNoticed) R.string.network_error_check_network_status else R.string.notice_network_error))
            setRunnable(OnRequestDataFailRunnable(this, this@LiveNewFragment))
        }, "network_err")
        networkExceptionNoticed = true
    }

    override fun onRequestDataNotSupport(msg: String) {
        doingProgress.visibility = View.GONE
        errorMessage.visibility = View.GONE
        Timber.tag(TAG)
        Timber.e("onRequestDataNotSupport:$msg")
        // Nothing is shown without a context. The dialog cannot be cancelled, and its only button
        // closes it and exits the app.
        context?.let { CommNoticeDialog(it) }?.apply {
            findViewById<LinearLayout>(R.id.layout_dialog)?.apply {
                layoutParams?.apply {
                    this.width = this@LiveNewFragment.resources.getDimension(R.dimen.dimens_400dp).toInt()
                    this.height = this@LiveNewFragment.resources.getDimension(R.dimen.dimens_179dp).toInt()
                }
            }?.apply {
                // Reassigning the resized params applies the new width and height.
                layoutParams = layoutParams
            }
            setTitle(R.string.sign_age_alert)
            setNoticeContent(getString(R.string.not_support_country_or_region_content))
            setBtnView(getString(R.string.sign_confirmation_okay), R.id.btn_okay) {
                onRequestDataNotSupportLambda24(this, it)
            }
            findViewById<View>(R.id.btn_resent)?.visibility = View.GONE
            setCancelable(false)
            show()
        }
    }

    /**
     * Clears the pause and stop flags, attaches the player view and logs a page view. Stale data
     * reloads. Loaded data with a playing line restores playback and focus, and anything else
     * reloads. The category menu is made unfocusable during the restore and focusable again
     * afterwards.
     */
    override fun onResume() {
        super.onResume()
        hasPause = false
        goInleftSideMenu = false
        Constants.livetvClickTime = -1L
        TalkBackManager.getTalkBackManager()?.setResetCountFragment(this@LiveNewFragment)
        isNeedStopUpdateUI = false
        hasInStop = false
        player = PlayerManager.instance.getPlayer()
        Timber.d("onResume :${this.hashCode()},  side:${getSideMenu()?.hashCode()}, player:${player?.hashCode()} index:${Constants.current_playing_channel_index})")
        PlayerManager.instance.setPlayerView(player_view)
        IdeoApp.LogFireHoseEvent(PageView("LiveNewFragment"))

        Timber.tag("loadepg")
        Timber.d("load from live screen.")

        if (isDataIsInvalid()) {
            refreshUIByLoadingData()
        } else {
            // Restoring needs both a playing guide line and loaded data; otherwise the tab
            // reloads.
            if (hasSelectedChannel() && !DataNotInit()) {
                livetvCategoryMenuView.isFocusable = false
                setLivetvMaxHeight()
                programguideRoot.startUpdate()
                livetvNewRecommendList?.run {
                    if (visibility == View.VISIBLE) {
                        livetvNewRecommendListAdapter?.startNewRecomendPlayingUpdate(this)
                    }
                }
                val bundleId = channleBundleId
                val lineUiId = channleUiId
                channleBundleId = null
                channleUiId = null
                Timber.i(" Data ready, and has  current problem . $currentClickProgram, $bundleId, ${Constants.current_playing_channel_index}, ${programguideRoot.getPlayingChannel()?.lineId},${programguideRoot.getPlayingChannel()?.itemBundleId}")

                if (Constants.channels != null) {
                    // A requested bundle id that matches a non-favourite line is played in the row
                    // or the guide, and the rest of the restore is skipped.
                    if (bundleId != null) {
                        liveLineManager.findNotFavChannelWithBundleId(bundleId, lineUiId)
                            ?.let { sline ->
                                Timber.i(
                                    " Data ready,found bundle id:$bundleId, ${sline.lineId}"
                                )
                                if (sline.isRecommendV2Row) {
                                    Timber.i("Not in program guide.")
                                    programguideRoot.clearFocus()
                                    selectionAndPlayRecommendLine(sline)
                                } else {
                                    focusAndSelectionPlayChannel(sline)
                                }

                                // Returning here skips the rest of onResume, so focus on the
                                // category menu is re-enabled first.
                                livetvCategoryMenuView.isFocusable = true
                                return
                            } ?: run {
                            Timber.w(" Data ready,not find  bundle id:$bundleId")
                        }
                    }
                    val playline = liveLineManager.getPlayingChannel()
                    // When the requested bundle id was not found above, getOuterPlaying also
                    // yields null here; without one, it returns Constants.playingChannel.
                    val outer = getOuterPlaying(Constants.playingChannel, bundleId)
                    Timber.i("outer playing: ${outer?.shortName()}, playing: ${playline?.shortName()}")

                    var line1 = playline
                    var shouldChange = false
                    resetOuterPlayingFlag()
                    if (outer == null) {
                        // no outer playing channel, keep the current one
                    } else {
                        // The outer channel is compared by id with the playing line; a different
                        // channel, or the same one since removed from favourites, switches
                        // playback to its line.
                        if (outer.id != playline?.lineId) {
                            Timber.i(" playing not equals,  ${outer?.shortName()}, ${playline?.shortName()} ")
                            shouldChange = true
                            line1 = liveLineManager.findlineForChannel(outer)
                            Timber.i(" refinding end,  ${line1?.shortName()} ")

                        } else {
                            if (isLineRemovedByUnFav(outer)) {
                                Timber.i("should un fav,  ${outer.shortName()},  ${FavoriteManager.getInstance().isFav(outer.bundleId, true)}")
                                line1 = liveLineManager.findlineForChannel(outer)
                                shouldChange = true
                            }
                        }
                    }
                    if (shouldChange) {
                        Timber.i("change play channel: $line1 , $playline")
                        if (line1!!.isRecommendV2Row) {
                            programguideRoot.clearFocus()
                            programguideRoot.onViewShowingChange()
                            selectionAndPlayRecommendLine(line1)
                        } else {
                            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            focusAndSelectionPlayChannel(line1)
                        }
                    } else {
                        Timber.i("not change play channel")
                        startDoCountDown()

                        if (playline == null) {
                            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            Timber.e("back but playing channel is null")
                        } else {
                            if (playline.isRecommendV2Row) {
                                playRecommendLinePlayingProgram(playline)
                                livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            } else {
                                livetvNewRecommendListVisibleHelper?.onViewGone(false, true)

                                // A playing favourite that was unfavourited is replaced by the
                                // default recommendation when that option is on, or else by the
                                // first guide line.
                                if (isLineRemovedByUnFav(playline)) {
                                    Timber.i("old channel is playing, but unfav.  use recommend default ")
                                    clearProgramGuidPlayingState()
                                    programguideRoot.clearFocus()
                                    val recline = liveLineManager.getDefaultRecommend()
                                    if (ProgramGuideUtil.DEFAULT_RECOMMEND_LIST && recline != null) {
                                        selectionAndPlayRecommendLine(recline)

                                    } else {
                                        val fline = liveLineManager.findFirstChannelLine()
                                        fline?.let {
                                            focusAndSelectionPlayChannel(it)
                                        } ?: run {
                                            Timber.e(" want use default line but channel guild is null.")
                                        }
                                    }

                                } else {
                                    val program = programguideRoot.findLinePlayingProgram(playline)
                                    if (program != null) {
                                        doInternalPlayProgram(program, playline)
                                    } else {
                                        Timber.e("playing channel program is null")
                                    }
                                }
                            }
                        }

                        // The guide's focused view is compared with the wanted focus line to
                        // choose between keeping focus and scrolling.
                        val pchannel: ChannelLine? = programguideRoot.getFocusViewChannelLine()

                        Timber.i(" not change the paying channel, try replay.  curr:... ${pchannel?.channel?.shortName()} ")
                        val wnchannel = liveLineManager.getCurrentFocusChannel()
                        Timber.i(" not change the paying channel, try replay.  want: ... ${Gson().toJson(wnchannel?.channel?.shortName())} ")
                        if (wnchannel != null) {
                            if (wnchannel.isRecommendV2Row) {
                                handleRecommendItemFocused(wnchannel)
                                programguideRoot.onViewShowingChange()
                            } else {
                                // An unfavourited focus line hands focus back to the playing line,
                                // which is asserted non-null.
                                if (isLineRemovedByUnFav(wnchannel)) {
                                    Timber.i("focus line is removed ,set it to playing line.focus: ${wnchannel.channel?.shortName()}, playing: ${playline?.shortName()}")
                                    liveLineManager.setCurrentFocusChannel(playline!!)
                                    programguideRoot.scrollToChannel(playline)
                                } else {
                                    updateScreenChannelInfo(wnchannel)
                                    programguideRoot.findLinePlayingProgram(wnchannel)?.let {
                                        if (it.isChannel()) {
                                            updateProgramDetails(it)
                                        }
                                    }
                                    // When the focused view already shows the wanted line, only
                                    // the showing state and focus are refreshed.
                                    if (ChannelLine.isSameId(pchannel, wnchannel)) {
                                        Timber.i("the paying channel, is the want channel, " +
                                                "noting do ")
                                        programguideRoot.onViewShowingChange()
                                        if (!programguideRoot.hasFocus()) {
                                            programguideRoot.requestFocus()
                                        }
                                    } else {
                                        Timber.i("back to livetv, focus channel not same, scroll to. ")
                                        programguideRoot.scrollToChannel(wnchannel)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Timber.i(" Data ready, but current problem is null.")
                refreshUIByLoadingData()
            }
            livetvCategoryMenuView.isFocusable = true
        }
    }

    override fun onStart() {
        super.onStart()
        hasInStop = false
    }

    /**
     * Blocks UI and playback updates, stops guide and recommend row updates, marks the row as
     * gone, and removes this fragment's player listener.
     */
    override fun onStop() {
        super.onStop()
        isNeedStopUpdateUI = true
        hasInStop = true
        programguideRoot.stopUpdate()
        livetvNewRecommendListVisibleHelper?.onViewGone(true)
        livetvNewRecommendList?.run {
            if (visibility == View.VISIBLE) {
                livetvNewRecommendListAdapter?.stopNewRecomendPlayingUpdate(this)
            }
        }
        this@LiveNewFragment.context?.let {
            Timber.tag("PLAYERIMG")
            Timber.d("#LIVETV, remove player Listener in play #${playerListener.hashCode()}")
            PlayerManager.instance?.getPlayer()?.removeListener(playerListener)
        }
    }

    /**
     * Hiding the tab blocks updates and stops the guide and recommend refreshes; showing it again
     * changes no flags here, because onResume clears them.
     */
    override fun onTabFragmentVisibilityChanged(visible: Boolean) {
        super.onTabFragmentVisibilityChanged(visible)
        if (!visible) {
            isNeedStopUpdateUI = true
            if (this::programguideRoot.isInitialized) {
                programguideRoot.stopUpdate()
            }
            livetvNewRecommendList?.apply {
                if (visibility == View.VISIBLE) {
                    livetvNewRecommendListAdapter?.stopNewRecomendPlayingUpdate(this)
                }
            }
            livetvNewRecommendListVisibleHelper?.onViewGone(true)
        }

        Timber.d("onTabFragmentVisibilityChanged  : visible:$visible")
    }

    /**
     * request items data and manage the UI state
     */
    fun refreshUIByLoadingData() {
        stopCountDown(true)
        setState(State.Loading)
        CoroutineScope(Dispatchers.Main + requestDataExceptionHandler).launch {
            programGuideManager.requestingProgramGuideDataFromCategory(this@LiveNewFragment)
        }
    }

    override fun resetCountDown() {
        startDoCountDown()
    }



 override fun restoreFocus(byClick: Boolean) {
     Timber.tag("LOSTFOCUS")
     Timber.e("restoreFocus global focus back to fragment.lastFocusRecomendRow: $lastFocusRecomendRow. byClick:=$byClick $goInleftSideMenu ")
     goInleftSideMenu = false
        if (byClick) {
            lastFocusRecomendRow = false
            val channel = programguideRoot.getPlayingChannel()
            programguideRoot.requestFocus()
            Timber.tag("LOSTFOCUS")
            Timber.e("restoreFocus global focus  by click ...  want:${channel?.shortName()}")
            focusAndSelectionPlayChannel(channel!!)
        } else if (lastFocusRecomendRow && livetvNewRecommendList?.visibility == View.VISIBLE) {
            livetvNewRecommendList?.run {
                requestFocus()
            }
        } else {
            Timber.tag("LOSTFOCUS")
            Timber.i("list category  requestFocus end")
                lastFocusRecomendRow = false
            stopCountDown(true)
            livetvCategoryMenuView.setExpendState(true)
            livetvCategoryMenuView.run {
                requestFocus()
            }
        }
    }



    /**
     * The three detail views and the logo always follow the state: visible for Content, invisible
     * otherwise, with the guide added to the same list. Error also hides the menu and row and
     * shows a reload dialog. INIT and Loading pause the player, show the progress message and mark
     * the data as not loaded.
     */
    fun setState(state: State) {
        if (currentState == state) {
            Timber.i("new State is same ignore. $state")
            return
        }
        currentState = state
        genreSapcer.visibility = View.GONE
        doingProgress.visibility = View.GONE
        errorMessage.visibility = View.GONE
        val views = arrayListOf<View?>(
            programDescView,
            programTitleView,
            programDetailsTime,
            programGenreView,
            chlLogo
        )
        val visibility = when (state) {
            is State.Content -> {
                views.add(programguideRoot)
                doingProgress.visibility = View.GONE
                errorMessage.visibility = View.GONE

                livetvCategoryMenuView.visibility = View.VISIBLE

                // only when is Content state, show recommend.
               livetvNewRecommendList?.visibility = View.VISIBLE
                View.VISIBLE
            }
            is State.Error -> {
                views.add(programguideRoot)
                livetvNewRecommendList?.visibility = View.GONE
                livetvCategoryMenuView.visibility = View.GONE
                when (state.errorMessage) {
                    null -> errorMessage.setText(R.string.programguide_error_fetching_content)
                    else -> errorMessage.text = state.errorMessage
                }
                doingProgress.visibility = View.INVISIBLE
                errorMessage.visibility = View.VISIBLE

                CommDialog(false, null).apply {
                    setMessage(this@LiveNewFragment.getString(R.string.livetv_error_no_data_load))
                    // Inside apply, this refers to the CommDialog, so the runnable dismisses the
                    // dialog itself and reloads.
                    setRunnable(SetStateRunnable(this, this@LiveNewFragment))
                }.let { dialog -> UIUtils.noExceptionShowDialog(parentFragmentManager, dialog, "network_err") }
                View.INVISIBLE
            }
            else -> {
                views.add(programguideRoot)
                if(player !=null){
                    player?.pause()
                }
                doingProgress.visibility = View.VISIBLE
                errorMessage.visibility = View.VISIBLE
                livetvCategoryMenuView.visibility = View.INVISIBLE
                errorMessage.setText(R.string.programguide_fetching_content)
                hasLoadData = false
                livetvNewRecommendList?.visibility = View.GONE
                View.INVISIBLE
            }
        }
        views.forEach { view ->
            if (view == null) return
            view.visibility = visibility
        }
    }

    /**
     * Stores the requested channel for the next refresh or resume; a null argument leaves the
     * previous value in place.
     */
    override fun switchToProgramWithBundleId(bundleId: String?, id: String?) {
        Timber.d("response sswitchToProgramWithBundleId: $bundleId")
        bundleId?.let {
            channleBundleId = it
            Timber.i("response switch bundle program: $channleBundleId")
        }
        id?.let {
            channleUiId = it
        }
    }
}
