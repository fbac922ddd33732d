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

class LiveNewFragment(menu: ISideMenu? = null) :
    AbstractTabFragment(menu), ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener, Player.Listener, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    private var DBG: Boolean? = DebugSwitchs.debugFlag()
    lateinit var programguideRoot: ChannelListView // programgude右边的grid view列表
    private var programDescView: TextView? = null // programgude中间program简介部分
    lateinit var programDetailsTime: TextView // program描述中的time
    private var programGenreView: LinearLayout? = null // programgude中间区域，genre item根布局
    private var programTitleView: TextView? = null // programgude中间区域title
    lateinit var livetvCategoryMenuView: LivetvCategoryVerticalGridView // 左侧category列表
    private lateinit var player_view: StyledPlayerView

    private var livetvNewRecommendList: HorizontalGridView? = null

    lateinit var doingProgress: View
    lateinit var genreSapcer: View
    lateinit var errorMessage: TextView
    lateinit var chlLogo: ImageView
    private lateinit var adLayout: FrameLayout
    private var playInFullTime: TextView? = null
    private var playInFullNotice: TextView? = null
    private var viewTarget: t3.d<FrameLayout, Drawable>? = null

    private var player: ExoPlayer? = null

    private var chlLogoSize = -1
    private var renreTextSize = -1.0f

    private var rightMargin = -1
    private var lastUpdateTime: Long = 0
    private var networkExceptionNoticed = false

    /**
     * Unchecked cast: the singleton is assumed to hold Program items.
     */
    private val programGuideManager: ProgramGuideManager<Program> =
        ProgramGuideManager.getInstance() as ProgramGuideManager<Program>
    private var currentState: State = State.INIT

    private var channleBundleId: String? = null // just for record bundleId from remote UI
    private var channleUiId: String? = null // just for record uiId from remote UI

    private var currentPreviewProgram: Program? = null // program for preview.
    private var currentClickProgram: Program? = null // program for full screen play.

    private var liveRecommendData: List<ChannelLine>? = null
    private lateinit var livetvNewRecommendListAdapter: RecommendAdapter
    private lateinit var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>

    private var focusProgram: Program? = null // giving a program when press up or left or right key.

    private var programListScroll = false
    private var detailsRootSpacer: Space? = null

    // init uilist
    private var uiCategoryList: MutableList<UICategoryItem> = ArrayList()
    private val progressUpdateHandler = Handler(Looper.getMainLooper())

    private val channelManager = ChannelManager.getInstance()
    private var liveLineManager = LiveLineManager.getInstance()
    private var goInleftSideMenu = false

    private var countJob: Job? = null
    private var guideView: GuideView? = null
    private var focusHelperView: View? = null
    private var hasInStop = false
    private var hasPause = false
    private var hasGotoFullPlay = false
    private var lastFocusRecomendRow = false
    private var reminderReplaceShowing = false

    /**
     * Stays true until hasLoadData is set.
     */
    private fun DataNotInit() = !hasLoadData

    /**
     * nextTask runs only when the channel already has programs, or when the cache answers while
     * the screen is alive and this channel is still the playing one. Otherwise it is dropped.
     */
    private fun addChannelInPlayList(channel: Channel?, nextTask: ()-> Unit) {
        if (channel == null) {
            LOG.w("channel is null, ignore for click add channel.")
            return
        }
        val programs = channel.programs
        if (programs == null || programs.isEmpty()) {
            // programs are missing, fetch them from the channel cache first
            channelManager.getItem(
                channel.bundleId!!,
                object : ICacheCallBack {
                    override fun dataOk(picklist: List<*>, cpidLcnList: List<*>?) {
                        // If the screen is gone the result is false, so nextTask never runs.
                        val isPlayingChannel = if (isScreenAlive()) {
                            liveLineManager.isPlayChannel(channel.id!!)
                        } else {
                            false
                        }
                        LOG.i("done get from chl manager....")
                        // With no usable cached programs, a still-playing channel goes on to
                        // nextTask without programs being added.
                        if (ChannelManager.isInvalidPrograms(picklist)) {
                            LOG.e("pick list data is not valid  false , ${picklist.isEmpty()}")
                            if (isPlayingChannel) {
                                nextTask.invoke()
                            }
                            return
                        }
                        val channel2 = picklist[0] as Channel
                        // Programs come from the first cached channel, keyed to this channel's id.
                        // A null id throws here.
                        channel.programs = channel2.deepCopyProgramList(channel.id!!)
                        // Converted-URL channels push their media onto every program so each
                        // program plays the channel's stream.
                        if (channel.isConvertedUrl && channel.programs != null) {
                            for (it in channel.programs!!) {
                                it.isConvertedUrl = true
                                it.media = channel.media
                            }
                        }
                        if (isPlayingChannel) {
                            // The second call takes the else branch when programs are now
                            // non-empty. That branch publishes the channel and runs nextTask.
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
            // New copies are built rather than changing the manager's list and map. LinkedHashMap
            // keeps the guide order, and an existing entry under the same id is replaced.
            val channels = ArrayList(programGuideManager.allChannels)
            channels.add(channel)
            Constants.channels = channels
            val channelMap: MutableMap<String, List<Program>?> = LinkedHashMap()
            channelMap.putAll(programGuideManager.channelsProgramMap)
            channelMap[channel.id!!] = channel.programs
            Constants.channelMap = channelMap
            nextTask.invoke()
        }

    }

    private fun clearProgramGuidPlayingState() {
        val currentPlayChannel = liveLineManager.getPlayingChannel()
        // Channels from the recommend row are skipped, and only guide channels have their playing
        // mark cleared.
        if (currentPlayChannel != null && !currentPlayChannel.isRecommendV2Row) {
            programguideRoot.clearChannelPlayingState(currentPlayChannel)
        }
    }


    /**
     * An index inside the list is returned unchanged. An index past the end is remapped by the
     * playing channel's bundleId. For example, index 5 with a list of 3 whose bundleId match is at
     * position 1 returns 1. The result is -1 when nothing matches.
     */
    private fun correctPlayingIndex(index: Int, uiNotifyList: List<Channel>?): Int {
        var vi = index
        LOG.i("before correct index : $index, size:${uiNotifyList?.size}")
        if (uiNotifyList == null) {
            vi = -1
        }
        if (index >= uiNotifyList!!.size) {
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
     * Ignored while the fragment is stopped or UI updates are paused. For series, the program
     * first takes its saved history before the play decision. The program's source and drm are
     * filled from the line only when missing.
     */
    private fun doInternalPlayProgram(uiProgram: Program, chl: ChannelLine?) {
        if (isNeedStopUpdateUI || hasInStop) {
            LOG.i("doInternalPlayProgram ->  in background  ignore this play.")
            return
        }

        LOG.d("doInternalPlayProgram: uiProgram: $uiProgram")

        if (uiProgram.isSeries) {
            val history = HistoryManager.instance.find(uiProgram.bundleId)
            uiProgram.copyFrom(history)
        }

        LOG.d("doInternalPlayProgram: uiProgram: $uiProgram")


        currentClickProgram = uiProgram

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
            with(PlayerManager.getInstance()) {
                if (!isDrm) {
                    isDrm = it.drm != null
                }
                if (DebugSwitchs.debugFlag()) {
                    LOG.tag("PlayerManager").i(
                        "doInternalPlayProgram: bundleID = %s, \n isDrmProgram = %s,\n currentPlayedDrm = %s",
                        it.bundleId, isDrm, it
                    )
                }

                // A null player counts as STATE_IDLE, so none of the READY branches match and the
                // placeholder is shown.
                val playerState = player?.playbackState ?: Player.STATE_IDLE
                val playWhenReady = player?.playWhenReady
                // Computed before bundleId, source and drm are overwritten below, so the check
                // sees the program's earlier values.
                val isDuplicateProgram = getIsDuplicateProgram(it)
                LOG.tag(TAG).i("doInternalPlayProgram: playerState: $playerState ,playWhenReady: $playWhenReady, isDrmProgram:$isDrm, isDuplicateProgram:$isDuplicateProgram")

                val FULL_STATE = Player.STATE_READY
                when {
                    // READY or ENDED, not DRM, same program: only READY re-fires the ready
                    // callback so the view shows again without a placeholder. ENDED falls through
                    // with no UI change.
                    !isDrm && isDuplicateProgram && playerState >= FULL_STATE -> {
                        if (isDuplicateProgram && playerState == FULL_STATE) {
                            LOG.tag(TAG).i("doInternalPlayProgram: media is same, playerState already is ready.")
                            playerListener.onPlaybackStateChanged(playerState)
                        }
                    }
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
                // These overwrite the fields with the line's values on every call, including the
                // source and drm filled from the channel above.
                it.bundleId = chl?.itemBundleId
                it.source = chl?.source
                it.drm = chl?.drm
                doPlay(this, getProgram(it, chl), chl?.channel)
            }
        }
    }


    /**
     * Coroutine failures are only logged, so a failed request does not crash the fragment.
     */
    private val requestDataExceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            LOG.e(exception)
        }

    /**
     * OnUnhandledKeyEventListener exists only from API 28, so older devices get null. While the
     * focus helper is visible, every unhandled key except D is consumed. When it is not visible,
     * the key is consumed too.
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
                // The player view replaces the ad layout only once media is ready.
                Player.STATE_READY -> {
                    player_view.visibility = View.VISIBLE
                    adLayout.visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    player?.apply {
                        prepare()
                        // seekTo(int, long) targets media item index 5 at position 0 before
                        // playback restarts.
                        seekTo(5, 0)
                        play()
                    }
                }
                else -> {
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            this@LiveNewFragment.onPlayerError(error)
        }
    }

    private var hasDoFocusOnTopTableMenu = false
    var isNeedStopUpdateUI = false

    private var hasLoadData = false

    ////////////////////////////////////////////////Focus listener////////////////////////////////////////////////
    private var firstFocusLine: ChannelLine? = null




    /**
     * The dimensions are read once from the application context when the class loads and are
     * shared by all instances.
     */
    companion object {
        private const val TAG = "LiveNewFragment"
        private const val ENABLE_SELECTION_SWITCH_CATEGORY = true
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
        private val DP_10 = IdeoApp.getContext().resources.getDimensionPixelSize(
            R.dimen.centerroot_small_margin_bottom
        )
    }
}
