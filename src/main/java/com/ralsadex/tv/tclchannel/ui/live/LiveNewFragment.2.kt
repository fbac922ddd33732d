package com.ralsadex.tv.tclchannel.ui.live

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.leanback.widget.HorizontalGridView
import com.bumptech.glide.Glide
import ga.h_2
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import m4.l1_2
import m4.o_2
import timber.log.Timber

/**
 * 直播频道列表
 */

class LiveNewFragment : AbstractTabFragment(), ILivetvCategoryListener,
    IRequestDataCallback<UICategoryItem?>,
    ProgramItemListener, l1_2.c_2,
    IListItemListener<ChannelLine?>, IItemVisibleList<ChannelLine?>,
    GuideView.IGuideListener {
    private var livetvNewRecommendList: HorizontalGridView? = null

    private lateinit var liveLineManager: LiveLineManager

    private var uiCategoryList: MutableList<UICategoryItem> = ArrayList()
    private var DBG: Boolean? = DebugSwitchs.debugFlag()
    private var currentClickProgram: Program? = null
    private var hasGotoFullPlay = false
    private var hasInStop = false
    private var isNeedStopUpdateUI = false
    private val channelManager = ChannelManager()

    private var player: o_2? = null
    /**
     * One listener instance is reused, and doPlay adds it to the player on every call.
     */
    private val playerListener: l1_2.c_2 = object : l1_2.c_2 {}

    companion object {
        private val TAG = LiveNewFragment::class.java.simpleName

        private fun handleFocusKeyEvent(
            liveNewV2Fragment: LiveNewFragment,
            v: View,
            event: KeyEvent
        ): Boolean {
            // UP and DOWN only move focus and return false, so the key event is never consumed
            // here. UP goes to the recommend list when it exists and is visible, otherwise to the
            // top menu.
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

    private fun doPlay(playmgr: PlayerManager, play: Program, chl: Channel?) {
        // Playback requests are dropped while the fragment is stopped or UI updates are suspended.
        if (!hasInStop && !isNeedStopUpdateUI) {
            play.drm = chl?.drm
            val exp: o_2? = playmgr.player
            if (exp != null) {
                if (DebugSwitchs.debugFlag()) {
                    val uri = exp.currentMediaItem?.c?.a.toString()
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

                // For a different program, if the player already has a media item, the new program
                // becomes the stream program and the old items are cleared before playmgr.play.
                // For the same program, playback only resumes when the player is neither playing
                // nor about to play.
                val same = playmgr.getIsDuplicateProgram(play)

                if (!same) {
                    Timber.tag(TAG)
                    Timber.i(
                        "doPlay play, no same id."
                    )
                    val uriTemp = exp.currentMediaItem?.c?.a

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
                        exp.clearMediaItems()
                    }
                } else {
                    Timber.tag(TAG)
                    Timber.i(
                        "isPlaying=" + exp.isPlaying + ",playWhenReady=" + exp.playWhenReady
                    )
                    if (!exp.isPlaying && !exp.playWhenReady) {
                        exp.play()
                    }
                }

                exp.addListener(playerListener)
                // Keeps the formatted stream url on the program once it is ready.
                val formatedUrlDone: (String) -> Unit = { url ->
                    play.media = url
                }
                playmgr.play(
                    play,
                    isReplay = false,
                    drm = chl?.drm,
                    formatedUrlDone = formatedUrlDone
                )

                trackEvent(play)
            }
        } else {
            Timber.i("do play. in back ground. ignore this.")
        }
    }

    /**
     * Linear search by id; the first match wins, and -1 means not found.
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

    private fun focusAndSelectionPlayChannel(line: ChannelLine) {
        val p = programguideRoot?.findLinePlayingProgram(line)
        if (p != null) {
            // clear channel play status.
            val prevplayline = programguideRoot?.playingChannel
            // Only a different previous line loses its playing state; re-selecting the same line
            // keeps it before it is set again.
            if (prevplayline != line) {
                programguideRoot?.clearChannelPlayingState(prevplayline)
            }
            programguideRoot?.setPlayChannel(line)
            doInternalPlayProgram(p, line)

            // Focus moves to the line after playback starts; the old focused line is deselected
            // only when its id differs.
            val prevPlayLine = programguideRoot?.currentFocusChannel
            programguideRoot?.setCurrentFocusChannel(line)
            if (!ChannelLine.isSameId(prevPlayLine, line)) {
                programguideRoot?.clearChannelSelected(prevPlayLine)
            }
            onFocusProgramItemOuter(null, p, true, line, true)
            programguideRoot?.scrollToChannel(line)

            startDoCountDown()
        } else {
            // No playing program on the requested line, so retry with the first channel line; only
            // a missing first line ends in the error log.
            Timber.d("FIXME, back to livetv, not find the current program! use first plaing line ")
            val firstLine = liveLineManager?.findFirstChannelLine()
            if (firstLine != null) {
                focusAndSelectionPlayChannel(firstLine)
            } else {
                Timber.e("FIXME, find first category line fail. should not come here. ")
            }
        }
    }

    private fun getOuterPlaying(outer: Channel?, oidname: String?, did: String? = null): Channel? {
        var result = outer;
        // When a bundle id is given, outer is ignored and the result comes from the non-favourite
        // lookup, so it is null when no line matches.
        if (oidname != null) {
            val line = liveLineManager?.findNotFavChannelWithBundleId(oidname, did)
            result = line?.channel
            Timber.i("get outer playing: out.bid:$oidname,  result:${result?.id},${result?.bundleId} ");
        }

        return result;
    }

    private fun getProgram(
        program: Program,
        line: ChannelLine?
    ): Program {
        if (program.isChannel) {
            // Only channel-type programs get a channelName: the channel's chlname, or the prompt
            // title when the line has no channel. The same instance is returned.
            program.channelName = if (line?.channel == null) {
                line?.prompt?.title
            } else {
                line.channel?.chlname
            }
        }

        return program
    }

    private fun getRecommendChannelPayingProgram(
        channel: Channel,
        playingTask: (playing: Program) -> Unit
    ) {
        if (!channel.programs.isNullOrEmpty()) {
            val playing = channel.getPlayingProgram()
            if (playing != null) {
                playingTask(playing)
                return
            }
            Timber.w(
                "recommend  channel is program,but list is null try get list " +
                        channel.bundleId + "."
            )
        }
        channelManager?.getItem(channel.bundleId, object : ICacheCallBack {
            override fun dataOk(
                picklist: MutableList<*>,
                imgs: MutableList<*>?
            ) {
                val isPlayerChannel = if (isScreenAlive()) {
                    liveLineManager.isPlayChannel(channel.id!!)
                } else {
                    false
                }
                // An empty or invalid result goes through onFail, so the channel itself may still
                // be handed to playingTask as a program.
                if (ChannelManager.isInvalidPrograms(picklist)) {
                    Timber.e(
                        "click recommend item, " +
                                "but data ok but data is empty. "
                    )
                    onFail(ChannelManager.ERROR_NO_CHANNEL, "No exist channel")
                } else {
                    val rp = (picklist[0] as Channel)
                    channel.programs = rp.deepCopyProgramList(channel.id!!)
                    val playing = channel.getPlayingProgram()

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
                        // When the channel holds a converted url but its playing program does not,
                        // every program is marked converted and takes the channel's media.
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

                        // playingTask runs only if the screen is alive and this channel is still
                        // the playing one when the data arrives.
                        if (isPlayerChannel) {
                            playingTask(playing)
                        }
                    }
                }
            }

            override fun onFail(errorCode: Int, message: String?) {
                Timber.e("click recommend item, but fail: $errorCode.$message ")
                // On failure the channel stands in as its own program, again only for the current
                // playing channel on a live screen.
                if (isScreenAlive() && liveLineManager.isPlayChannel(channel.id!!)) {
                    playingTask(channel.createChannelAsProgram())
                }
            }
        })
    }

    private fun goFullScreen(channel: Channel?, p: Program, startCount: String?, playingType: Int) {
        channel?.updateChlInfoInProgram(p)
        Timber.d("will play program : " + p.title)

        // Set before anything else; the countdown is stopped at the end whether or not the
        // activity is opened.
        hasGotoFullPlay = true
        updateCurrentMedia(p)
        currentClickProgram = p

        // The player activity only opens when this switch is on.
        if (ProgramGuideManager.DEBUG_GOTO_FULL_SCREEN) {
            Timber.tag("startCount")
            Timber.d("go to screen!, " + p.media)
            val intent = Intent(requireContext(), PlayerActivity::class.java)

            Timber.tag("PlayerActivity")
            Timber.e("before open PlayerActivity," + h_2().i(p))

            // Set before putExtra so the program placed in the intent carries the channel name.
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

    private fun gotoLeftSideMenu() {
        // Saves tab index 0 before switching the side menu to it.
        IdeoApp.writeInt("key_fragment_index", 0)
        sideMenu?.goToMenu(0)
        stopCountDown(true)
    }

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

        liveLineManager.setFocusLine(channel)
        val channelHandle: Channel
        // Throws if the line or its channel is null.
        channel!!.channel.let {
            channelHandle = it!!
        }

        /**
         * prompt item, try get prompt data
         */
        val requestManager = Glide.with(this)
        // Programs already loaded with one playing: show it and skip the fetch. Loaded but none
        // playing: show default details, then fetch fresh data.
        if (!channelHandle.programs.isNullOrEmpty()) {
            val playing = channelHandle.getPlayingProgram()
            if (playing != null) {
                updateProgramDetails(playing, channelHandle)
                loadChannelLogo(channelHandle)
                return
            }
            updatePromptDefaultDetails(null, requestManager, channelHandle, false)
            loadChannelLogo(channelHandle)
            Timber.w(
                "recommend  channel is program,but list is null try get list " +
                        channelHandle.bundleId + ". "
            )
        }
        // Requests LIVETV_PROGRAMS_HOURS of programs for this channel.
        channelManager?.getItem(
            channelHandle.bundleId,
            object : ICacheCallBack {
                override fun dataOk(
                    picklist: MutableList<*>,
                    imgs: MutableList<*>?
                ) {
                    // Results arrive later, so they reach the UI only when the screen is alive and
                    // this channel still has focus; otherwise the fetched programs stay stored on
                    // the channel but nothing is shown.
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
                            (picklist[0] as Channel).deepCopyProgramList(channelHandle.id!!)
                        DBG?.let {
                            Timber.i(
                                "fill program list for recommend item(" + channelHandle.bundleId +
                                        ") focused. " + channelHandle.programs.size
                            )
                        }
                        channelHandle.getPlayingProgram().let {
                            if (it != null) {
                                Timber.i("recommend item focus has playing update converted url")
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
            }, mapOf("hours" to ProgramGuideManager.LIVETV_PROGRAMS_HOURS)
        )
    }
}
