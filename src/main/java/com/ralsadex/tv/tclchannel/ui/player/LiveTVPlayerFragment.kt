/*
 * Plays live TV full screen, lets the remote step through a channel list, and keeps the controller
 * overlay and analytics in step with what is shown and what plays. preparePlayerController calls
 * startPreparePlaylist, which may fetch one channel through ChannelManager, and preparePlayLit
 * then fills channelsList, channelsMap and both channel indexes. onCreateView and the prepare-done
 * callback race to run initViewsWithPlayList and firstPlay, and waitIngInit records which of them
 * is left to do it. selectChannelIndex is the channel shown on the overlay while the user browses,
 * and playingChannelIndex is the one actually playing. changeChannel runs after a refresh and
 * brings the two indexes together.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.gson.Gson
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.ChannelEnd
import com.ralsadex.tv.tclchannel.analytics.events.ChannelStart
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.dp2Px
import com.ralsadex.tv.tclchannel.handleBehindLiveWindowException
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.update.LiveFullScreen
import com.ralsadex.tv.tclchannel.network.model.user.LastWatchedChannelRequest
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.components.SimpleViewTarget
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity
import com.ralsadex.tv.tclchannel.ui.gamemovie.MarqueeTextView
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.live.util.SimpleUiUpdater
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class LiveTVPlayerFragment<T> : AbstractPlayerFragment() {
    /**
     * Read once when the fragment is built. It decides, for Back, Left and Right, whether a key
     * press with the controller hidden leaves the player or only shows the controller.
     */
    private var keyConfiguration: LiveFullScreen = ConfigManger.getLiveFullScreenKey()
    private val MIN_KEY_PRESS_INTERVAL = 500

    private var prevChannel: AppCompatImageView? = null
    private var nextChannel: AppCompatImageView? = null
    private var back: AppCompatTextView? = null
    private var controller: CustomExoPlayBackControllerRelativeLayout? = null

    private val ANIM_DURATION = 200L

    /**
     * Channel list is not ready yet, views are initialised once it is prepared
     */
    private var waitIngInit = false

    //player view
    private var poster: ImageView? = null
    /**
     * Assigned in onCreateView. onStop checks isInitialized before clearing it, because onStop can
     * run before this is set.
     */
    private lateinit var posterImageTarget: SimpleViewTarget
    private lateinit var posterThumbnail: RequestBuilder<Drawable>
    /**
     * updateFavUISates and the favourite callbacks null-assert this view, so onCreateView must
     * bind it before refreshUI or initViewsWithPlayList run.
     */
    internal var favImage: ImageView? = null
    private var favText: TextView? = null
    private var favRootView: View? = null
    private var swClosedCaption: SwitchCompat? = null

    /**
     * Stays null until preparePlayLit installs a list. The position of a channel in this list is
     * the index that selectChannelIndex and playingChannelIndex refer to, and most key and
     * controller paths return early while it is null.
     */
    private var channelsList: ArrayList<Channel>? = null
    /**
     * Maps a channel id to its program list, and the value may be null. getPlayingProgramByIndex
     * looks up by id first and then by normalId, and writes freshly fetched lists back here under
     * the id.
     */
    internal var channelsMap: HashMap<String, List<Program>?>? = null
    /**
     * Written from an IO coroutine in getChannelDetail, so it is set on a background thread at
     * some later time.
     */
    internal var channelFetchFromProgram: Channel? = null

    //current index of channel Array
    internal var selectChannelIndex = 0
    /**
     * The index of the channel that is actually playing. It only catches up with
     * selectChannelIndex inside changeChannel. Start and end events and the fallback favourite
     * channel are all read from this index.
     */
    private var playingChannelIndex = 0
    /**
     * Set to SystemClock.elapsedRealtime() whenever controllerOnVisibilityChanged decides to show
     * or refresh the controller.
     */
    internal var mLastClickTime: Long = 0
    // LivePlayerFragment attributes
    @Suppress("UNCHECKED_CAST")
    internal val programGuideManager = ProgramGuideManager.getInstance() as ProgramGuideManager<T>
    private val favoriteManager = FavoriteManager.getInstance()
    /**
     * Copied from the guide manager's last API request start time before each visibility check,
     * and passed to isNeedGetDataFromNetwork.
     */
    internal var lastUpdateTime: Long = 0

    /**
     * The channel whose details are on the overlay. The favourite callbacks compare against it, so
     * a late result for a channel the user has scrolled past does not repaint the icon.
     */
    internal var showingChannel: Channel? = null
    /**
     * Each IO launch overwrites this field, so it holds only the most recent job.
     */
    private var coroutineJob: Job? = null
    private var tvTextView: AppCompatTextView? = null
    private var timeNowTv: TextView? = null
    private var requestOptions = RequestOptions()
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable)
    }

    override fun getLayout(): Int {
        // The PageView event is logged each time the layout id is requested, not once per
        // fragment.
        IdeoApp.LogFireHoseEvent(PageView("LiveTVPlayerFragment"))
        return R.layout.media_player_livetv
    }

    override fun logStartEvent(fromPause: Boolean) {
        // logFirstState below 5 means the first resume has not been counted yet. Both the first
        // call and any call made while the list is still loading are swallowed here, so the first
        // real start event comes from firstPlay.
        if (isFirstResume() || waitIngInit) {
            doneFirstResume()
            Timber.i("is first on resume ,will send channel start in data ready. $waitIngInit")
            return
        }
        // start channel
        val program = getProgram() ?: return
        var currChannel: Channel? = null
        val channels = channelsList
        // The name comes from the program title when no list is loaded yet, and from the matched
        // channel's chlname when one is found. When the channel is not in the list the name stays
        // null, and the event then carries "-1".
        val channelName = if (channels == null) {
            Timber.e("channel list is null, not  fire channel start with program name")
            program.title
        } else {
            val currCh = findCurrentChannel(channels, program)
            if (currCh != null) {
                currChannel = currCh.value
                currChannel?.chlname
            } else {
                null
            }
        }
        // A recommend type stored on the fragment wins. Without one, the matched channel's
        // recommendType is used, or "" when no channel matched.
        val chRecommend = if (getChannelRecommendType() == null) {
            currChannel?.recommendType ?: ""
        } else {
            getChannelRecommendType()
        }
        // Missing fields use fixed placeholders: "-1" for the bundle id or name, and "-2:-2:-2"
        // when there is no program index info.
        val event = ChannelStart(
            "LiveTVPlayerFragment",
            program.bundleId ?: "-1",
            channelName ?: "-1",
            getProgramIndexInfo() ?: "-2:-2:-2",
            chRecommend ?: ""
        )
        IdeoApp.LogFireHoseEvent(event)
    }

    override fun logEndEvent() {
        // No end event is sent until the list is ready, which pairs with the suppressed start
        // event in logStartEvent.
        if (waitIngInit) {
            Timber.i("init list not done, not fire channel end")
            return
        }
        val program: Program? = getProgram()
        program?.let {
            val event = ChannelEnd(
                "LiveTVPlayerFragment",
                it.bundleId ?: "-1"
            )
            IdeoApp.LogFireHoseEvent(event)
        }
    }

    /**
     * Fills the overlay for one program. It returns at once when the program's bundleId differs
     * from the channel at selectChannelIndex, which drops results that come back after the user
     * moved on. In that case playDoneCallBack is never passed to the poster target, so the chained
     * changeChannel does not run for the stale program.
     */
    internal fun refreshUI(
        playerView: StyledPlayerView,
        program: Program,
        playDoneCallBack: (() -> Unit)?
    ) {
        val currentChannel = channelsList?.get(selectChannelIndex)
        Timber.i("refreshUI: channelId: ${program.channelId}, bundleId: ${program.bundleId}, " +
                " selectIndex: $selectChannelIndex, currentChannel id: ${currentChannel?.id}, serverId: ${currentChannel?.serverId}, bundleId: ${currentChannel?.bundleId}")

        if (program.bundleId != currentChannel?.bundleId) {
            Timber.w(" program is not the selected ignore it.")
            return
        }

        Timber.i("refreshUI: enter")

        // The controller layout is made visible and given the accessibility listener on every
        // refresh, not only the first.
        controller = (playerView.findViewById<View>(R.id.rl_controller) as CustomExoPlayBackControllerRelativeLayout?)?.also {
            it.visibility = View.VISIBLE
            it.setAccessibilityListener(getPlayBackAccessibilityListener())
        }

        // With switching disabled the arrows stay in the layout as INVISIBLE rather than GONE, so
        // they keep their space.
        if (!canSwitchChannel) {
            prevChannel?.visibility = View.INVISIBLE
            nextChannel?.visibility = View.INVISIBLE
        }

        // A relative logo path built from the program's bundle id, used unless the selected
        // channel has its own logoBlackwhite value.
        val defaultValue = "/static/channel/${program.bundleId}/logo_blackwhite.png"
        var posterValue = defaultValue
        if (currentChannel != null) {
            val isFav = programGuideManager.isFavChannel(currentChannel.bundleId)
            showingChannel = currentChannel
            Timber.i("refreshUI: is fav : $isFav, ${currentChannel.bundleId}")
            updateFavUISates(isFav)
            posterValue = currentChannel.logoBlackwhite ?: defaultValue
        }
        // When the poster URL builder returns null, Glide is given the local svg_logo resource
        // instead. The custom target carries playDoneCallBack, which is the hook callers use to
        // chain changeChannel after a refresh.
        poster?.let {
            Glide.with(requireContext()).load(Constants.getPosterUrl(posterValue) ?: R.drawable.svg_logo)
                .placeholder(R.drawable.svg_logo).error(R.drawable.svg_logo)
                .into(posterImageTarget.setCallback(playDoneCallBack))
        }

        Timber.i("refreshUI ->  with program : ${program.bundleId}. ${program.channelName}.${program.name}")

        val title = playerView.findViewById<MarqueeTextView>(R.id.tvTitle)
        title.setMarqueeEnable(true)
        title.text = program.title

        val largeDesc = playerView.findViewById<AppCompatTextView>(R.id.tv_large_description)
        largeDesc?.text = program.desc

        //Genre
        val genres = program.genre
        // Empty genre strings are dropped, and at most the first three remaining ones are shown.
        // For example, ["News", "", "Sports", "Talk", "Kids"] shows News, Sports and Talk.
        if (genres != null) {
            val genreList = arrayListOf<String>()
            genres.forEach {
                if (!TextUtils.isEmpty(it)) {
                    genreList.add(it)
                }
            }
            val genre = playerView.findViewById<RecyclerView>(R.id.list)
            var listValue: List<String> = genreList
            if (genre != null) {
                with(genre) {
                    layoutManager = LinearLayoutManager(
                        this@LiveTVPlayerFragment.context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    if (listValue.size > 3) {
                        listValue = genreList.subList(0, 3)
                    }

                    adapter = GenreItemRecyclerViewAdapter(listValue)
                }
            }
        }

        //time
        val start = Utils.getEpocMilFromString(program.start ?: "")
        val end = Utils.getEpocMilFromString(program.end ?: "")
        val now = System.currentTimeMillis()
        Timber.i("refreshUI: now: $now, start: $start,  end: $end")

        playerView.findViewById<TextView>(R.id.tv_duration)?.apply {
            this.text = Utils.getProgramDateStringFromString(program.end ?: "")
        }

        // The remaining time is end minus now, formatted by Utils and followed by the localized
        // word for "left".
        playerView.findViewById<TextView>(R.id.tv_timeLeft)?.apply {
            this.text =
                Utils.getTimeFromEpoc(end - now, true) + " " + getString(R.string.left)
        }

        playerView.findViewById<AppCompatSeekBar>(R.id.seek_time_left)?.apply {
            // Progress is the percentage of the program already elapsed. With start=1000, end=5000
            // and now=2000 it is 1000*100/4000 = 25. It is 0 before the start, and 100 when the
            // range is invalid (start >= end) or the program has ended.
            val progressValue =
                if (start < end && now < end) {
                    if (now < start) {
                        0
                    } else {
                        ((now - start) * 100 / (end - start)).toInt()
                    }
                } else {
                    100
                }
            this.progress = progressValue
        }
        playerView.findViewById<LinearLayoutCompat>(R.id.cc_container)?.visibility = View.VISIBLE
        // Moves focus to the right from the favourite icon onto the CC switch.
        playerView.findViewById<ImageView>(R.id.livetv_play_fav_channel_ic_stat)
            ?.setNextFocusRightId(R.id.sc_cc)

        //CC
        Timber.e("ccEN = ${getCcFlag()}")
        // switch cc and set on check change listener
        val cc = playerView.findViewById<AppCompatImageView>(R.id.iv_cc)
        tvTextView = playerView.findViewById(R.id.tv_cc)

        playerView.findViewById<SwitchCompat>(R.id.sc_cc)?.let {
            it.visibility = View.VISIBLE
            // The switch starts from the saved "Key_is_cc_enable" preference, and checkCCState
            // syncs the label before any listener is attached.
            it.isChecked = Utils.getPrefValue(requireContext(), "Key_is_cc_enable")
            checkCCState(it.isChecked)
            it.setOnFocusChangeListener { _, hasFocus ->
                cc?.isSelected = hasFocus
            }
            // On toggle, the label is updated first. Subtitles are then applied with the language
            // code from getCcFlag, or "en" when there is none, and the choice is saved to the same
            // preference key.
            it.setOnCheckedChangeListener { _, isChecked ->
                checkCCState(isChecked)
                val player = getPlayer()
                val code = getCcFlag()?.code ?: "en"
                Utils.changePlayerSubtitle(player, isChecked, code)
                Utils.savePrefValue(requireContext(), "Key_is_cc_enable", isChecked)
            }
        }
    }

    /**
     * Sets the CC label to the opened or closed string. It does nothing until refreshUI has bound
     * tvTextView.
     */
    private fun checkCCState(checked: Boolean) {
        tvTextView?.text = resources.getString(
            if (checked) R.string.opened else R.string.closed
        )
    }

    override fun onDialogDismiss() {
        Timber.tag("LivePlayerFragment")
        Timber.i("onDialogDismiss: nothing to do")
    }

    private fun getChannelDetail(channelId: String) {
        // Runs in a fresh IO scope that is not tied to the fragment lifecycle. It looks for the
        // first global channel whose id matches.
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            channelFetchFromProgram = Constants.getChannels()?.firstOrNull { it.id == channelId }
        }
    }

    private fun isOneChannel(): Boolean {
        return !canSwitchChannel
    }

    /**
     * Sends an end event, replays the current program with its source filled in, then sends a
     * start event. Both events use playingChannelIndex and are sent even when there is no player
     * to replay on.
     */
    private fun retry() {
        sendEndEvent()
        if (PlayerManager.getInstance().getPlayer() != null) {
            val program = getProgram()
            program?.channelName = channel?.chlname
            val dealProgram = if (program == null) null else getAdInsertProgram(program)
            PlayerManager.getInstance().play(dealProgram, true, true, false, drm, null)
        }
        sendStartEvent()
    }

    /**
     * Mutates the given program in place. A null source is filled from the current channel, and an
     * existing source is kept.
     */
    private fun getAdInsertProgram(program: Program): Program {
        if (DebugSwitchs.debugFlag()) {
            Timber.i("changeChannel Program.source = ${program.source} ,Channel.source = ${channel?.source}")
        }
        if (program.source == null) {
            program.source = channel?.source
        }
        return program
    }

    /**
     * switch the video
     */
    private fun changeChannel() {
        Timber.d("changeChannel: enter, $playingChannelIndex, $selectChannelIndex")
        // Runs once the program for the selected index is resolved, and does nothing when that
        // index is already playing. The order matters: the end event still sees the old
        // playingChannelIndex, the index is updated next, and sendStartEvent at the end reads the
        // new one.
        val nextTask: (Program) -> Unit = { playingProgram ->
            if (playingChannelIndex != selectChannelIndex) {
                Timber.i("play channel old.index: $playingChannelIndex, new.index:$selectChannelIndex")
                sendEndEvent()
                updatePlayingChannelIndex(selectChannelIndex)
                setChannel(channelsList?.get(selectChannelIndex))
                setDrm(channel?.drm)
                if (channel != null) {
                    HistoryManager.getInstance().addCachedChlForHistory(channel!!)
                }
                playingProgram.channelName = channel?.chlname
                val playerManager = PlayerManager.getInstance()
                val player = playerManager.getPlayer()
                if (player != null) {
                    val dealProgram = getAdInsertProgram(playingProgram)
                    // Only a program the manager does not already treat as a duplicate replaces
                    // the stream program and clears the queued media items. A duplicate is played
                    // without the clear.
                    if (!playerManager.getIsDuplicateProgram(dealProgram)) {
                        Timber.tag("LivePlayerFragment")
                        Timber.i("changeChannel(), no same id.")
                        playerManager.setStreamProgram(dealProgram)
                        player.clearMediaItems()
                    }
                    PlayerManager.getInstance().play(dealProgram, false, true, false, drm, null)
                    // The last-watched upload happens only when a player exists, the same
                    // condition as the play call.
                    uploadPlayChannel(dealProgram)
                }

                setProgram(playingProgram)
                sendStartEvent()
            }
            Timber.d("changeChannel: exit")
        }
        // If the selected channel has no current program, even after the cache fetch, nextTask is
        // never called and playback stays on the old channel.
        getPlayingProgramByIndex(selectChannelIndex, nextTask)
    }

    private fun sendStartEvent() {
        // The playing index is also stored in Constants, so code outside this fragment can read
        // which channel is playing.
        val lastPlayIndex = playingChannelIndex
        Constants.setCurrent_playing_channel_index(lastPlayIndex)
        val channel = channelsList?.get(lastPlayIndex)
        IdeoApp.LogFireHoseEvent(
            ChannelStart(
                "LiveTVPlayerFragment",
                channel?.bundleId ?: "-1",
                channel?.chlname ?: "",
                "-2:-2:-2",
                channel?.recommendType ?: ""
            )
        )
    }

    private fun sendEndEvent() {
        val lastPlayIndex = playingChannelIndex
        val channel = channelsList?.get(lastPlayIndex)
        IdeoApp.LogFireHoseEvent(
            ChannelEnd(
                "LiveTVPlayerFragment",
                channel?.bundleId ?: "-1"
            )
        )
    }

    /**
     * Requires channelsList to be set. The null-assert throws otherwise, and a valid
     * playingChannelIndex is assumed.
     */
    private fun getCurrentChannelForFav(): Channel {
        Timber.i("getCurrentChannelForFav : $playingChannelIndex \uFF0C $selectChannelIndex")
        return channelsList!!.get(playingChannelIndex)
    }

    private fun handleFavClick() {

        // Prefers the channel on the overlay and falls back to the playing one, then toggles its
        // favourite state.
        val currentChannel = showingChannel ?: getCurrentChannelForFav()
        Timber.i("handle fav click for :${currentChannel.shortName()}, $selectChannelIndex, $playingChannelIndex")
        if (programGuideManager.isFavChannel(currentChannel.bundleId)) {
            programGuideManager.delFavChannel(
                currentChannel,
                false,
                object : ICallback {
                    override fun onFail(e: Exception?, code: Int) {
                        Timber.e("del fav channel fail: $code")
                    }

                    override fun onSuccess() {
                        // Callbacks can arrive after the fragment has left the screen, so each one
                        // checks for detachment before touching views.
                        if (isFragmentDetached()) {
                            return
                        }
                        // The icon is changed only if the same channel is still on the overlay.
                        // Otherwise the next refreshUI paints the correct state.
                        if (currentChannel.bundleId == showingChannel?.bundleId) {
                            favImage!!.setImageResource(R.drawable.livetv_play_fav_channel_ic_not_fav_nor)
                        }
                    }
                }
            )
        } else {
            val currentFav = currentChannel
            programGuideManager.addFavChannel(currentChannel, false, object : ICallback {
                override fun onFail(e: Exception?, code: Int) {
                    if (isFragmentDetached()) {
                        return
                    }

                    // Hitting the favourites limit gets its own message, and every other failure
                    // code shows the generic one.
                    Toast.makeText(
                        context,
                        if (code == ICallback.ERROR_MAX_COUNT) {
                            R.string.add_to_favorites_fail_max_count
                        } else {
                            R.string.add_to_favorites_fail
                        },
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onSuccess() {
                    if (isFragmentDetached()) {
                        return
                    }
                    if (currentFav.bundleId == showingChannel?.bundleId) {
                        favImage!!.setImageResource(R.drawable.livetv_play_fav_channel_ic_stat_fav)
                    }
                }
            })
        }
    }

    fun doneFirstChannelStart() {
        // Adds 1 to logFirstState. This is below the step of 5 that doneFirstResume adds, so it
        // alone never ends the first-resume phase.
        logFirstState++
    }

    override fun controllerOnVisibilityChanged(visibility: Boolean) {
        // Called when the controller is shown or hidden. On show it decides whether guide data has
        // to be reloaded before the overlay is refreshed. On hide it only shortens the timeout.
        Timber.d("controllerOnVisibilityChanged -> isVisible:$visibility, canSwitchChanne: $canSwitchChannel" +
                ",deepLink: ${getFromDeepLink()}, currProgram:${currProgramForChannelNull?.isCurrentPlaying} ,")

        if (channelsList == null) {
            Timber.i("controllerOnVisibilityChanged but channelsList is not ready, ignore this. $visibility")
            return
        }

        // In multi-channel mode, dataValid actually holds the result of isNeedGetDataFromNetwork,
        // so true leads to the full guide request below.
        lastUpdateTime = programGuideManager.getApiRequestStartTime()
        var dataValid = true
        if (visibility) {
            if (!isOneChannel()) {
                Timber.i("check data valid. ${getFromDeepLink()}\uFF0C $canSwitchChannel refresh epg cache data.")
                dataValid = programGuideManager.isNeedGetDataFromNetwork(lastUpdateTime)
            } else {
                Timber.i("check data valid. ${getFromDeepLink()}\uFF0C $canSwitchChannel refresh one channel data.")
                // In one-channel mode only the first list entry is checked. dataValid stays true
                // only when that channel exists and lastProgramIsCurrent() returns true.
                val first = channelsList?.get(0)
                if (first == null || !first.lastProgramIsCurrent()) {
                    dataValid = false
                }
            }

            // Full guide data is requested on Main through ControllerVisibilityCallback. That
            // callback is responsible for showing the controller afterwards.
            if (!isOneChannel() && dataValid) {
                Timber.i("will load full livetv data.")
                CoroutineScope(
                    Dispatchers.Main + IdeoApp.getCoroutineExceptionHandler()
                ).launch {
                    programGuideManager.requestingProgramGuideDataFromCategory(
                        ControllerVisibilityCallback(this@LiveTVPlayerFragment, visibility)
                    )
                }
            } else {
                // In one-channel mode, a true dataValid triggers a fetch of that channel. In every
                // other case the controller is shown straight away.
                if (isOneChannel() && dataValid) {
                    Timber.d("cache for deep link, program: ${getProgram()?.bundleId}")
                    getProgram()?.let {
                        val successCallBack: () -> Unit = {
                            lastUpdateTime = System.currentTimeMillis()
                            mLastClickTime = SystemClock.elapsedRealtime()
                            showController()
                        }
                        val failCall: () -> Unit = {
                            Utils.showToast(getString(R.string.request_program_fail))
                            showController()
                        }
                        // Passing tryCount=2 allows two attempts before failCall runs, because
                        // onFail retries only while tryCount < 3. keepChannelId=true keeps the
                        // program's channel id on the copied channel.
                        getChannelProgramFromOuter(
                            it,
                            getPlayerView(),
                            2,
                            successCallBack,
                            true,
                            failCall
                        )
                    }

                } else {
                    Timber.i("data valid, show contrller...")
                    showController()
                }

                mLastClickTime = SystemClock.elapsedRealtime()
            }
        } else {
            val playerView = getPlayerView()
            // firstPlay sets a 10000 ms timeout for the first display. The first hide drops it to
            // 5000, so later displays are shorter.
            if (playerView != null && playerView.controllerShowTimeoutMs == 10000) {
                getPlayerView()?.controllerShowTimeoutMs = 5000
            }
        }
    }

    internal fun showController() {
        // Focus goes to the next arrow first. The overlay is then refreshed for the selected
        // index, with changeChannel chained as the done callback.
        nextChannel?.requestFocus()
        val playerView = getPlayerView()
        if (playerView != null) {
            refreshPlayerView(playerView, selectChannelIndex, null) {
                changeChannel()
            }
        }
    }

    /**
     * Channel keys only show the controller and animate on ACTION_DOWN. The actual step happens on
     * ACTION_UP, so holding a key with its repeated downs still moves by one channel per release.
     */
    override fun onKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        val action: Int = event.getAction()
        Timber.i("onKeyEvent: action: $action, keyCode: $keyCode, canSwitchChannel: $canSwitchChannel")
        val playerView = getPlayerView()
        val isControllerVisible: Boolean = playerView?.isControllerFullyVisible == true
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                getPlayerView()?.showController()
                if (canSwitchChannel) {
                    // Manual zapping resets the program index info and recommend type, so later
                    // start events do not inherit the entry point's values.
                    setProgramIndexInfo("-2:-2:-2") //default value
                    setChannelRecommendType(null)
                    if (canSwitchChannel) {
                        prePressedAnimator()
                    }
                    prevChannel?.requestFocus()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                getPlayerView()?.showController()
                if (canSwitchChannel) {
                    setProgramIndexInfo("-2:-2:-2") //default value
                    setChannelRecommendType(null)
                    if (canSwitchChannel) {
                        nextPressedAnimator()
                    }
                    nextChannel?.requestFocus()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_INFO) {
                // INFO is consumed only when the controller is hidden, and the press then shows
                // it. When the controller is visible the key passes on.
                if (isControllerVisible) {
                    return false
                }
                getPlayerView()?.showController()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return onConfiguratKeyDown(isControllerVisible, keyCode)
            }
            return false
        }
        // Any action other than DOWN or UP passes through untouched.
        if (action != KeyEvent.ACTION_UP) {
            return false
        }
        // While the on-screen back button has focus, releasing any key acts as back.
        if (back?.isFocused == true) {
            activity?.onBackPressed()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            return !isControllerVisible
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The key-up for Back, Left and Right is never consumed here. The decision for these
            // keys was already made on key down.
            onConfiguratKeyUp(isControllerVisible, keyCode)
            return false
        } else {
            // Every other key-up is consumed, even when switching is disabled. With switching
            // enabled, the arrow is restored to normal size and the index is stepped.
            if (canSwitchChannel) {
                if (KeyEvent.KEYCODE_DPAD_UP == keyCode || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    preNormalAnimator()
                } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    nextNormalAnimator()
                }
                handleKeyClick(keyCode)
            }
            return true
        }
    }

    private fun prePressedAnimator() {
        // The animation scales the previous arrow to 1.6 (0.8 * 2) on both axes at once, using the
        // animator's default duration. preNormalAnimator returns it to 1.0.
        val prePressAnimator1: ObjectAnimator =
            ObjectAnimator.ofFloat(prevChannel, View.SCALE_X, 0.8f * 2)
        val prePressAnimator2: ObjectAnimator =
            ObjectAnimator.ofFloat(prevChannel, View.SCALE_Y, 0.8f * 2)
        val prePressAnimatorSet = AnimatorSet()
        prePressAnimatorSet.play(prePressAnimator1).with(prePressAnimator2)
        prePressAnimatorSet.start()
    }

    private fun nextPressedAnimator() {
        // The animation scales the next arrow up to 1.6 on both axes at once, the same press
        // effect used for the previous arrow.
        val nextPressAnimator1: ObjectAnimator =
            ObjectAnimator.ofFloat(nextChannel, View.SCALE_X, 0.8f * 2)
        val nextPressAnimator2: ObjectAnimator =
            ObjectAnimator.ofFloat(nextChannel, View.SCALE_Y, 0.8f * 2)
        val nextPressAnimatorSet = AnimatorSet()
        nextPressAnimatorSet.play(nextPressAnimator1).with(nextPressAnimator2)
        nextPressAnimatorSet.start()
    }

    private fun preNormalAnimator() {
        // Restores the previous arrow to its normal 1.0 scale on release.
        val prePressAnimator1: ObjectAnimator =
            ObjectAnimator.ofFloat(prevChannel, View.SCALE_X, 1.0f)
        val prePressAnimator2: ObjectAnimator =
            ObjectAnimator.ofFloat(prevChannel, View.SCALE_Y, 1.0f)
        val prePressAnimatorSet = AnimatorSet()
        prePressAnimatorSet.play(prePressAnimator1).with(prePressAnimator2)
        prePressAnimatorSet.start()
    }

    private fun nextNormalAnimator() {
        // Restores the next arrow to its normal 1.0 scale on release.
        val nextPressAnimator1: ObjectAnimator =
            ObjectAnimator.ofFloat(nextChannel, View.SCALE_X, 1.0f)
        val nextPressAnimator2: ObjectAnimator =
            ObjectAnimator.ofFloat(nextChannel, View.SCALE_Y, 1.0f)
        val nextPressAnimatorSet = AnimatorSet()
        nextPressAnimatorSet.play(nextPressAnimator1).with(nextPressAnimator2)
        nextPressAnimatorSet.start()
    }

    private fun onConfiguratKeyDown(isControllerVisible: Boolean, keyCode: Int): Boolean {
        // With the controller visible the key is left to normal focus navigation. With it hidden
        // the key is always consumed, and the configured mode decides between leaving the screen
        // and showing the controller.
        if (isControllerVisible) {
            return false;
        }
        var backTo = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backTo = keyConfiguration.isBackKeyReturnMode();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            backTo = keyConfiguration.isLeftKeyReturnMode();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            backTo = keyConfiguration.isRightKeyReturnMode();
        }
        if (backTo) {
            activity?.onBackPressed()
        } else {
            getPlayerView()?.showController();
        }
        return true;
    }

    /**
     * Consumes the key-up only when the controller is hidden.
     */
    private fun onConfiguratKeyUp(isControllerVisible: Boolean, keyCode: Int): Boolean {
        return !isControllerVisible;
    }

    private fun updatePlayingChannelIndex(newIndex: Int) {
        // The only caller passes selectChannelIndex, so the index stored in Constants matches
        // newIndex. The playing channel object is published to Constants as well.
        playingChannelIndex = newIndex
        Constants.setCurrent_playing_channel_index(selectChannelIndex)
        Constants.setPlayingChannel(channelsList?.get(playingChannelIndex))
        Timber.i("updatePlayingChannelIndex: $playingChannelIndex > $newIndex  ${hashCode()}")
    }

    private fun handleKeyClick(keyCode: Int) {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_UP,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {

                // Nothing changes without a player view or a loaded, non-empty list, so
                // selectChannelIndex stays where it was.
                getPlayerView() ?: return
                val channelsList = channelsList ?: return
                val channelListSize = channelsList.size
                if (channelListSize == 0) {
                    return
                }
                when (keyCode) {

                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP ->
                        --selectChannelIndex

                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                        ++selectChannelIndex
                }
                Timber.i("handleKeyClick: keyCode: $keyCode, change selectChannelIndex: $selectChannelIndex")
                // wrap around both ends of the channel list
                selectChannelIndex = (selectChannelIndex % channelListSize + channelListSize) % channelListSize

                val playerView = getPlayerView()
                if (playerView != null) {
                    // Only the overlay follows the key right away. Playback switches when
                    // changeChannel runs as the done callback.
                    refreshPlayerView(playerView, selectChannelIndex, null) { changeChannel() }
                }
            }
            else -> Timber.i("handleKeyClick: Hello $keyCode")
        }
    }

    private fun refreshPlayerView(
        playerView: StyledPlayerView,
        playIndex: Int,
        refresh: (() -> Unit)?, playDoneCallBack: (() -> Unit)?
    ) {
        // The optional refresh runs synchronously before the program is resolved. Both callers
        // here pass null.
        refresh?.invoke()
        val nextTask: (Program) -> Unit = { playingProgram ->
            Timber.i("refreshPlayerView-> will show program: ${Gson().toJson(playingProgram)}")
            if (playingProgram.media == null || TextUtils.isEmpty(playingProgram.desc)) {
                Timber.e("play link,or desc is empty,link.null:${playingProgram.media == null}: ${Gson().toJson(playingProgram)}")

                // With no media or description, the program's details are fetched on IO first, and
                // refreshUI then runs on Main. coroutineJob is replaced by the new job.
                coroutineJob = CoroutineScope(Dispatchers.IO).launch {
                    refreshPlayerViewNextTask(playingProgram, playerView, playDoneCallBack ?: {})
                }
            } else {
                refreshUI(playerView, playingProgram, playDoneCallBack)
            }
        }
        Timber.i("refreshPlayerView -> $playIndex")
        getPlayingProgramByIndex(playIndex, nextTask)
    }

    /**
     * Resolves the current program of the channel at newChannel and passes it to l, either right
     * away or after a cache fetch. The callers here use only the callback and ignore the return
     * value.
     */
    private fun getPlayingProgramByIndex(newChannel: Int, l: (Program) -> Unit): Program? {
        val channel = channelsList?.get(newChannel)
        var programs = channelsMap?.get(channel?.id)
            ?: channelsMap?.get(channel?.normalId)
        //judging loadLink() after onPlayerError()  and playing program are the same
        val timeNow = System.currentTimeMillis()
        var program = if (programs != null) {
            var playingProgram: Program? = null
            for (p in programs) {
                // The first program flagged as current wins. Failing that, the first program whose
                // start and end both lie in the future is re-timed to run from now for 30 minutes.
                // With now=1,000,000 ms it becomes start=1,000,000 and end=2,800,000.
                if (p.isCurrentProgram) {
                    playingProgram = p
                    break
                } else if (timeNow < p.startTime && timeNow < p.endTime) {
                    // if program time is not right, reset it to current time
                    // FIXME refresh program list
                    Timber.w("FIXME, program time is nor right. refresh program . ")
                    p.startTime = timeNow
                    p.endTime = timeNow + TimeUnit.MINUTES.toMillis(30)
                    playingProgram = p
                    break
                }
            }
            playingProgram
        } else {
            null
        }
        // A missing or empty list, or no usable program, falls back to ChannelManager, with the
        // guide's cache-hours window as a parameter.
        if (programs == null || programs.isEmpty() || program == null) {
            Timber.i("getPlayingProgramByIndex programs list is empty or no playing need update cache." + channel?.bundleId)
            ChannelManager.getInstance()
                .getItem(channel!!.bundleId, object : ICacheCallBack<Channel> {
                    override fun dataOk(picklist: MutableList<out Channel>, list: MutableList<String>?) {
                        // The fetched list is stored under the channel id, so the next lookup hits
                        // the map. If no fetched program is current, l is not called. A failure is
                        // only logged, so l is not called then either.
                        programs = (picklist.firstOrNull() as? Channel)?.programs
                        val channelId = channel.id
                        if (channelId != null) {
                            channelsMap?.put(channelId, programs)
                        }
                        program = programs?.firstOrNull { it.isCurrentProgram }
                        val playingProgram = program ?: return
                        playingProgram.channelId = channel.id
                        playingProgram.bundleId = channel.bundleId
                        playingProgram.type = "channel"
                        l(playingProgram)
                    }

                    override fun onFail(code: Int, message: String?) {
                        Timber.e("getPlayingProgramByIndex fail for $newChannel: $code, $message")
                    }
                }, mapOf("hours" to ProgramGuideManager.CACHE_TIME_HOURS))
        } else {
            if (program != null) {
                // The chosen program is tagged with the channel's id and bundle id and the type
                // "channel" before it is handed on, the same as on the fetch path.
                program!!.channelId = channel?.id
                program!!.bundleId = channel?.bundleId
                program!!.type = "channel"
            }
            Timber.i("nextTask ->  ${program?.toShortString()}")
            l(program!!)
        }

        return program
    }

    override fun initShowNextFilmFragment() {

    }

    //----------- START preprar
    internal fun startPreparePlaylist(program: Program, playerView: StyledPlayerView?, l: (() -> Unit)?) {
        // There are three routes. A channel program with a channel id in one-channel mode is
        // fetched alone, keeping its channel id. A channel found in the global list uses copies of
        // the global list and map. Any other channel is fetched and appended to a copy.
        if (program.isChannel && program.channelId != null && isOneChannel()) {
            Timber.i("is recommend or from deepLink, cannot switch channel,  only add one item in list.")
            getChannelProgramFromOuter(
                program,
                playerView,
                l = l,
                keepChannelId = true
            )
        } else {
            // This branch requires the global channel list to be loaded, and the null-assert
            // throws otherwise.
            val channels = Constants.getChannels()!!
            val currentChannel = findCurrentChannel(channels, program)
            Timber.i(
                " curr channel is in list " + (null != currentChannel) + ",index: " + currentChannel?.index + ",id:" +
                        currentChannel?.value?.name + ',' + currentChannel?.value?.bundleId + ' '
            )
            if (null == currentChannel) {
                Timber.i("do get from chl manager....")
                getChannelProgramFromOuter(
                    program,
                    playerView,
                    l = l
                )
            } else {
                Timber.i("exist in channel list")
                // The ArrayList and HashMap constructors copy only the containers. Later appends
                // therefore leave the shared collections in Constants alone, while the Channel
                // objects are still shared.
                val preparedChannles: ArrayList<Channel> =
                    ArrayList(Constants.getChannels())
                val preparedProgramListMap =
                    HashMap<String, List<Program>?>(Constants.getChannelMap())
                preparePlayLit(program, playerView, preparedChannles, preparedProgramListMap, l)
            }
        }

    }

    private fun preparePlayLit(
        program: Program,
        playerView: StyledPlayerView?,
        channelsList: ArrayList<Channel>,
        channelsMap: HashMap<String, List<Program>?>,
        l: (() -> Unit)?
    ) {
        // Installs the prepared collections. From here on, index-based lookups throughout the
        // fragment read these copies.
        this.channelsList = channelsList
        this.channelsMap = channelsMap
        val currentChannel = findCurrentChannel(channelsList, program)

        // Both indexes start on the matched channel, for example 7, or on 0 when the program's
        // channel is not in the list.
        selectChannelIndex = currentChannel?.index ?: 0
        playingChannelIndex = selectChannelIndex

        if (currentChannel == null) {
            Timber.i("find channel false reset it  index =$playingChannelIndex")
        } else {
            Constants.setPlayingChannel(this.channelsList?.get(playingChannelIndex))
            Timber.i("find channel   index =$playingChannelIndex")
        }
        if (canSwitchChannel && currentChannel != null) {
            Constants.setCurrent_playing_channel_index(playingChannelIndex)
            Constants.setPlayingChannel(this.channelsList?.get(playingChannelIndex))
        } else {
            // This branch runs when switching is disabled or the channel was not found.
            // Program.channelId is null-asserted here, so such programs must carry one.
            Timber.i("can switch: $canSwitchChannel , ${currentChannel}, ${program}")
            val channelId = program.channelId!!
            val list = ChannelEntity(channelId).epgProgram
            // The guide program is observed with the view lifecycle, so the view must exist by
            // now. Each update lands in currProgramForChannelNull.
            list?.observe(viewLifecycleOwner) {
                currProgramForChannelNull = it
                Timber.i(
                    "LivePlayerFragment",
                    "program message ${Gson().toJson(currProgramForChannelNull)} "
                )
            }
            if (!canSwitchChannel) {
                getChannelDetail(channelId)
            }
        }
        // The completion callback runs last, after the indexes and Constants are up to date.
        l?.invoke()
    }

    /**
     * Fetches one channel by the program's bundle id and builds a playlist around it. Every
     * failure path ends in a back press, a finished retry count, or the caller's failure callback.
     */
    private fun getChannelProgramFromOuter(
        program: Program,
        playerView: StyledPlayerView?,
        tryCount: Int = 1,
        l: (() -> Unit)? = null,
        keepChannelId: Boolean = false,
        failCallBack: (() -> Unit)? = null
    ) {
        ChannelManager.getInstance()
            .getItem(program.bundleId!!, object : ICacheCallBack<Channel> {
                override fun dataOk(picklist: MutableList<out Channel>, list: MutableList<String>?) {
                    Timber.i("done get from chl manager....")
                    // Without both global collections the screen is left, even in one-channel
                    // mode, where they are not otherwise needed.
                    if (com.ralsadex.tv.tclchannel.Constants.getChannels() ==
                        null || com.ralsadex.tv.tclchannel.Constants.getChannelMap() == null
                    ) {
                        Timber.e("channels  is null!.  ")
                        activity?.onBackPressed()
                    } //if isFromDeepLink just use picklist reduce api traffic
                    else if (picklist.isNotEmpty() && (picklist[0] as Channel).programs != null) {
                        var channel = picklist[0] as Channel
                        // deepCopy with the program's channel id keeps the id the caller asked
                        // for, instead of the one the fetch returned.
                        if (keepChannelId) {
                            channel = channel.deepCopy(program.channelId)
                            Timber.i(" p list : ${channel.programs?.size}")
                        }
                        // In one-channel mode the list holds only this channel. Otherwise it is
                        // appended after a copy of the global list, so with 40 global channels it
                        // sits at index 40.
                        val preparedChannles: ArrayList<Channel> = if (isOneChannel()) {
                            ArrayList()
                        } else ArrayList<Channel>(Constants.getChannels())
                        Timber.i("before add : ${preparedChannles.size}")
                        preparedChannles.add(channel)
                        val preparedProgramListMap: HashMap<String, List<Program>?> = if (isOneChannel()) {
                            HashMap<String, List<Program>?>()
                        } else HashMap<String, List<Program>?>(Constants.getChannelMap())
                        Timber.i("from deeplink only on channel in list: ${preparedChannles.size}, ${program.channelId},${program.title}")
                        // The channel id is null-asserted here, so the fetched channel must carry
                        // an id.
                        preparedProgramListMap[channel.id!!] = channel.programs
                        preparePlayLit(
                            program,
                            playerView,
                            preparedChannles,
                            preparedProgramListMap,
                            l
                        )
                    } else {
                        Timber.e("pick list data is not valid  false , ${picklist.isEmpty()}")
                        activity?.onBackPressed()
                    }
                }

                override fun onFail(code: Int, message: String?) {
                    Timber.e("fail get from chl manager...., $tryCount $code, $message")
                    // The default tryCount of 1 gives up to three attempts: 1, 2 and 3.
                    if (tryCount < 3) {
                        getChannelProgramFromOuter(
                            program,
                            playerView,
                            tryCount + 1,
                            l,
                            keepChannelId,
                            failCallBack
                        )
                    } else { //too much failed try
                        // Without a failure callback the user sees a toast and the screen is left.
                        // With one, the caller decides what to do.
                        if (null == failCallBack) {
                            Toast.makeText(
                                IdeoApp.getAppContext(),
                                R.string.get_channel_program_fail, Toast.LENGTH_LONG
                            ).show()

                            activity?.onBackPressed()
                        } else {
                            failCallBack.invoke()
                        }
                    }
                }

            }, mapOf("hours" to ProgramGuideManager.CACHE_TIME_HOURS))

    }

    override fun preparePlayerController(playerView: StyledPlayerView, program: Program) {
        // The activity is finished when a switchable player has no global channel list, or when
        // the program lacks a bundle id. Without a bundle id no channel can be fetched or matched.
        if (Constants.getChannels() == null && canSwitchChannel) {
            Timber.e("channels  is null!. $canSwitchChannel")
            activity?.finish()
            return
        }
        if (program.bundleId == null) {
            Timber.e("program .bundle id is null!. $canSwitchChannel, ${Gson().toJson(program)}")
            activity?.finish()
            return
        }
        // Initialization here runs only if onCreateView has already deferred it. If the view is
        // created later, onCreateView finds channelsList set and initializes itself.
        val prepareDone: () -> Unit = {
            if (waitIngInit) {
                initViewsWithPlayList()
                firstPlay()
            }
        }
        startPreparePlaylist(program, playerView, prepareDone)
    }

    override fun isSeasonLastEpisode(): Boolean {
        return false
    }

    override fun getNextSeasonFirstSEIndexArray(): IntArray? {
        return null
    }

    override fun getNextSeasonFirstEpisode(): Program? {
        return null
    }

    override fun isDisablePlayMaxView(): Boolean {
        return false
    }

    override fun enableNoticeAddFav(): Boolean {
        // The long-play prompt to add a favourite is allowed only while favourites are enabled.
        return !favoriteManager.isDisableFavorite()
    }

    override fun onContinuePlayRetry() {
        // A DRM program counts as such if either the fragment or the program has DRM data.
        val isDrmProgram = getDrm() != null || getProgram()?.drm != null
        Timber.i("retry continue play isDrmProgram = %s", isDrmProgram)

        // A DRM program is replayed here with the fragment's DRM data. Everything else is retried
        // by the base class.
        if (isDrmProgram) {
            if (PlayerManager.getInstance().getPlayer() != null) {
                val program = getProgram()
                program?.channelName = channel?.chlname
                val dealProgram = if (program == null) null else getAdInsertProgram(program)
                PlayerManager.getInstance().play(dealProgram, true, true, false, drm, null)
            }
        } else {
            super.onContinuePlayRetry()
        }
    }

    override fun onErrorOfPlaying(error: PlaybackException?) {
        Timber.e(
            "LiveTV Player onErrorOfPlaying errorCodeName = %s, message = %s",
            error?.errorCodeName,
            error?.message
        )

        // Errors are ignored when notShowPlayMaxView() returns false.
        if (!notShowPlayMaxView()) {
            Timber.i("in play max view showing ignore play error")
            return
        }
        val errorCode = error?.errorCode
        // Code 1002 is handed to handleBehindLiveWindowException on the player, without a new
        // start or end event.
        if (errorCode == 1002) {
            getPlayer()?.handleBehindLiveWindowException()
        } else if (errorCode == 2000 ||
            errorCode == 4003
        ) {
            // The do-while(false) runs retry exactly once.
            do {
                Timber.i("do retry ")
                retry()
            } while (false)
        } else if (errorCode == 4003 || errorCode == 1000 || errorCode == 4001 || errorCode == 1003) {
            Timber.tag("PError")
            Timber.e(" -> try restart .")
            // This path restarts through the player manager with the current program and DRM data,
            // and sends no analytics events.
            getPlayerManager()?.retryForError(getProgram(), getDrm(), true)
        } else {
            val msg =
                if (error != null) "Playing error with code name = ${error.errorCodeName} , message= ${error.message}, would you like to retry?" else "Playing error with code = null, would you like to retry?"
            // Any other code asks the user. Both buttons clear the stored dialog first, after
            // which Yes retries and No finishes the activity.
            Utils.showDialog(
                requireActivity(), msg,

                // positive button click
                { _, _ ->
                    setPlayErrorDialog(null)
                    retry()
                },
                // negative button click
                { _, _ ->
                    setPlayErrorDialog(null)
                    activity?.finish()
                },
                null,
                null,
                { dialog -> setPlayErrorDialog(dialog) }
            )
        }
    }

    //--------------------------------View setup on first init list.--------------------//

    private var logFirstState = 0

    /**
     * Set from uptimeMillis in onCreateView and used as the start of the on-screen time counted
     * for the favourite prompt.
     */
    private var onCreateTime: Long = 0

    /**
     * logFirstState grows by 5 in doneFirstResume and by 1 in doneFirstChannelStart. If a call to
     * logStartEvent came first (0 to 5), firstPlay raises the count to 6 and its start event is
     * sent. Otherwise firstPlay goes from 1 to 6 and sends none.
     */
    fun isFirstResume() = logFirstState < 5

    /**
     * True once more than 5000 ms of uptime have passed since onCreateTime.
     */
    fun stayInScreenEnoughForNotice() =
        SystemClock.uptimeMillis() - onCreateTime > 5000L

    fun doneFirstResume() {
        logFirstState += 5
    }

    /**
     * Finishes the setup that needs a loaded list. Favourites enabled gives the focus chain poster
     * → favourite → CC. Favourites disabled hides the favourite button and links the next arrow to
     * CC.
     */
    private fun initViewsWithPlayList() {
        Timber.i("initViewsWithPlayList ...")
        waitIngInit = false
        if (!favoriteManager.isDisableFavorite() && null != getCurrentChannelForFav()) {
            favRootView?.visibility = View.VISIBLE
            poster?.setNextFocusRightId(R.id.livetv_play_fav_channel_ic_stat)
            swClosedCaption?.setNextFocusLeftId(R.id.livetv_play_fav_channel_ic_stat)
        } else {
            favRootView?.visibility = View.GONE
            nextChannel?.setNextFocusRightId(R.id.sc_cc)
            swClosedCaption?.setNextFocusLeftId(R.id.iv_next_channel)
        }

        // set default chanel info for controls
        val chl = getCurrentChannelForFav()
        if (!favoriteManager.isDisableFavorite() && null != chl) {
            showingChannel = chl
            updateFavUISates(programGuideManager.isFavChannel(chl.bundleId))
            // Clicks on the favourite icon are throttled to one per 600 ms.
            favImage!!.setOnClickListener(IntervalClick(View.OnClickListener { handleFavClick() }, 600))
        }


    }

    /**
     * Forwards a click only if none was forwarded in the last interval ms. With a 600 ms interval,
     * clicks at 0, 400 and 700 ms forward the first and the third. A click exactly 600 ms after a
     * forwarded one is still ignored, because the test is strict.
     */
    class IntervalClick(private var listener: View.OnClickListener, private var interval: Int) : View.OnClickListener {
        companion object {
            private const val INIT_TIME = -1L
        }
        /**
         * -1 marks "never clicked", so the first click always passes.
         */
        private var lastRespTime: Long = INIT_TIME

        override fun onClick(v: View?) {
            if (lastRespTime == INIT_TIME || System.currentTimeMillis() - lastRespTime > interval) {
                listener.onClick(v)
                lastRespTime = System.currentTimeMillis()
            } else {
                Timber.d("##IGNORE   ignore")
            }
        }
    }

    /**
     * The favourite icon is null-asserted, so the views must be bound first.
     */
    private fun updateFavUISates(fav: Boolean) {
        favImage!!.setImageResource(
            if (fav) R.drawable.livetv_play_fav_channel_ic_stat_fav
            else R.drawable.livetv_play_fav_channel_ic_not_fav_nor
        )
    }

    /**
     * Filled by the guide observer in preparePlayLit, and only logged in
     * controllerOnVisibilityChanged.
     */
    private var currProgramForChannelNull: Program? = null

    /**
     * Shows the add-favourite prompt after the checks below all pass. The list must be ready, the
     * screen shown for over 5 s, no prompt given yet, the channel not a favourite, and the
     * selected channel the one playing. The allowed play time must also be reached.
     */
    override fun playLongTimeNoticeAddFav() {
        if (waitIngInit) {
            // channel list is not init done
            Timber.i("playLongTimeNoticeAddFav -> $waitIngInit")
            return
        }
        val channel = channelsList?.get(selectChannelIndex) ?: return
        //not stable yet
        if (!stayInScreenEnoughForNotice()) {
            Timber.i("ignore, not stay enough. ")
            return
        }
        val hasNotice = getPlayerManager()?.getHasNoticeForAddFav() ?: false
        //noticed before
        if (hasNotice) {
            Timber.i("ignore, has notice for " + channel.bundleId + " ")
            return
        }
        //already in favorites
        if (programGuideManager.isFavChannel(channel.bundleId)) {
            Timber.i("ignore, curr channel has add fav." + channel.bundleId)
            return
        }
        //duplicate playing
        if (getPlayerManager()?.getIsDuplicateProgramForChl(channel.bundleId) != true) {
            Timber.i("ignore, curr channel,not playing channel wait next check.")
            return
        }
        //max duration check
        if (!hasNotice && IdeoApp.isPlayMaxTimeForFav(PlayerManager.getInstance().playingDuration)) {
            val context = context
            if (context != null) {
                if (!isScreenAlive()) {
                    Timber.i("ignore, isScreenAlive false.")
                    return
                }

                val controllerVisible = getPlayerView()?.isControllerFullyVisible ?: false
                if (!controllerVisible) {
                    getPlayerView()?.showController()
                }
                // The notice is marked as shown before the toast, so later checks stop at the
                // hasNotice test.
                getPlayerManager()?.setHasNoticeForAddFav(channel.bundleId, true)
                Toast.makeText(context, R.string.play_max_time_add_fav, Toast.LENGTH_LONG).show()
                // Focus moves to the favourite icon, so one press of the select key can accept the
                // suggestion.
                favImage?.requestFocus()
                Timber.i("show add fav notice for long play.")
            }
        }

    }

    internal fun isFragmentDetached(): Boolean {
        // isScreenAlive returns exactly the opposite of this method.
        return isRemoving || isDetached || context == null
    }

    internal fun isScreenAlive(): Boolean {
        return !(isRemoving || isDetached ||context==null)
    }

    override fun onCreateView(view: View) {
        super.onCreateView(view)
        //init view
        favRootView = view.findViewById(R.id.livetv_play_fav_channel_ic_stat_root)
        favImage = favRootView?.findViewById(R.id.livetv_play_fav_channel_ic_stat)
        favText = favRootView?.findViewById(R.id.tv_fav_text)
        poster = view.findViewById(R.id.iv_channel_poster)
        posterImageTarget = SimpleViewTarget(poster!!)
        posterThumbnail = Glide.with(requireContext()).load(R.drawable.svg_landing)
        swClosedCaption = getPlayerView()?.findViewById(R.id.sc_cc)
        back = getPlayerView()?.findViewById(R.id.iv_channel_back)
        timeNowTv = getPlayerView()?.findViewById(R.id.tv_time_now)
        prevChannel = getPlayerView()?.findViewById(R.id.iv_prev_channel)
        nextChannel = getPlayerView()?.findViewById(R.id.iv_next_channel)
        // SimpleUiUpdater is given this fragment, a lambda that writes the local time into
        // timeNowTv, and a 5000 ms argument.
        SimpleUiUpdater(this, {
            timeNowTv?.text = ProgramGuideUtil.getLocalTimeString(System.currentTimeMillis())
        }, 5000L)

        // If the playlist is not ready yet, setup is deferred and the prepare-done callback in
        // preparePlayerController completes it.
        if (channelsList == null) {
            Timber.i("channelsList == null, wait init.")
            waitIngInit = true
            onCreateTime = SystemClock.uptimeMillis()
            return
        }
        initViewsWithPlayList()
        waitIngInit = false
        firstPlay()
        onCreateTime = SystemClock.uptimeMillis()
    }

    private fun firstPlay() {
        // The order here is required: the counter bump and start event must come before startPlay,
        // so the first-resume logic in logStartEvent sees the right state.
        doneFirstChannelStart()
        logStartEvent()

        startPlay()

        // let controller timeout after 10 seconds
        getPlayerView()?.controllerShowTimeoutMs = 10000
        getPlayerView()?.showController()

        uploadPlayChannel(getProgram())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.i("onDestroyView ${getFromDeepLink()}")
        poster?.let {
            // Dropping the drawable releases the poster image together with the view.
            it.setImageDrawable(null)
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop " + "${getFromDeepLink()}")
        if (::posterImageTarget.isInitialized) {
            // Cancels any pending poster load, which also prevents its done callback from running.
            Glide.with(requireContext()).clear(posterImageTarget)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options use 8 px rounded corners and a fixed size taken from the poster dimensions
        // and converted with dp2Px.
        requestOptions = requestOptions.transform(
            MultiTransformation(RoundedCorners(8))
        )
            .override(
                resources.getDimension(R.dimen.controller_program_poster_width).dp2Px(),
                resources.getDimension(R.dimen.controller_program_poster_height).dp2Px()
            )

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun uploadPlayChannel(program: Program?) {
        // The upload is skipped in kids mode, for a null program, and for anything that is not a
        // channel with a bundle id.
        if (DeviceProfile.getKidsMode()) {
            Timber.tag("LivePlayerFragment")
            Timber.i("uploadPlayChannel, not enable in kids")
            return
        }
        if (program == null) {
            Timber.tag("LivePlayerFragment")
            Timber.i("uploadPlayChannel,program == null")
            return
        }
        if (program.isChannel && program.bundleId != null) {
            val bundleId = program.bundleId ?: ""
            // A missing user leaves the user id as "". The empty checks below only log and do not
            // stop the upload.
            val userId = Constants.getUSER()?.userId ?: ""
            val lastWatchedChannelRequest = LastWatchedChannelRequest(bundleId, userId)
            if (lastWatchedChannelRequest.lastWatchedChannel.isEmpty()) {
                Timber.tag("LivePlayerFragment")
                Timber.i("lastWatchedChannelRequest.lastWatchedChannel is empty.")
            } else {
                Timber.tag("LivePlayerFragment")
                Timber.i("lastWatchedChannel=${lastWatchedChannelRequest.lastWatchedChannel}")
            }
            if (lastWatchedChannelRequest.username.isEmpty()) {
                Timber.tag("LivePlayerFragment")
                Timber.i("lastWatchedChannelRequest.username is empty")
            }
            CoroutineScope(
                Dispatchers.IO + IdeoApp.getCoroutineExceptionHandler()
            ).launch {
                Timber.i("upload last watched channel ${lastWatchedChannelRequest.lastWatchedChannel}")
                // This calls the LastWatchedChannelRequest overload, not this method again, on an
                // IO coroutine.
                uploadPlayChannel(lastWatchedChannelRequest)
            }
        }
    }

    companion object {
        /**
         * Packs everything the player reads into fragment arguments. A missing recommend type
         * falls back to the default constant. The channels string is stored as program index info,
         * and only when it is not null.
         */
        fun newInstance(
            program: Program, playingType: Int, channels: String?,
            deepLink: Int, canSwitchChannel: String, fromBanner: Boolean, drm: Drm?, recommendType: String?
        ): LiveTVPlayerFragment<Program> {
            val fragment =
                LiveTVPlayerFragment<Program>()
            val args = Bundle()
            args.putParcelable("key_program", program)
            args.putParcelable("Key_drm", drm)
            args.putInt("key_playing_type", playingType)
            args.putInt("key_deeplink", deepLink)
            args.putString("key_switch", canSwitchChannel)
            args.putBoolean("key_from_banner", fromBanner)
            if (recommendType != null) {
                args.putString(
                    com.ralsadex.tv.tclchannel.Constants.KEY_CHNNEL_RECOMMEND_TYPE,
                    recommendType
                )
            } else {
                args.putString(
                    com.ralsadex.tv.tclchannel.Constants.KEY_CHNNEL_RECOMMEND_TYPE,
                    com.ralsadex.tv.tclchannel.Constants.DEF_CHNNEL_RECOMMEND_TYPE
                )
            }
            if (null != channels) {
                args.putString("key_program_indexinfo", channels)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
