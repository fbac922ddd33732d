package com.ralsadex.tv.tclchannel.ui.live

import android.os.Handler
import android.view.KeyEvent
import android.view.View
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ViewHolderTask
import androidx.recyclerview.widget.RecyclerView
import cf.a_2
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.Exposure
import com.ralsadex.tv.tclchannel.analytics.events.Subscribe
import com.ralsadex.tv.tclchannel.handleBehindLiveWindowException
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import m4.i1_2
import m4.l1_2
import m4.o_2

class LiveNewFragment() : AbstractTabFragment(),
    ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener,
    l1_2.c_2,
    IListItemListener<ChannelLine>,
    IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    private var hasPause = false

    private val progressUpdateHandler: Handler

    private lateinit var liveLineManager: LiveLineManager

    // 记录焦点在直播的推荐位
    private var lastFocusRecomendRow: Boolean = false
    private var firstFocusLine : ChannelLine? = null
    private var reminderReplaceShowing: Boolean = false

    // 记录 summit 当前请求的播放节目
    private var currentClickProgram: Program? = null

    private var guideView: GuideView? = null

    private var goInleftSideMenu = false
    private var livetvNewRecommendList: HorizontalGridView? = null
    private var player: o_2? = null
    private var programListScroll = false

    @JvmField
    var programguideRoot: ChannelListView? = null

    private var currentState: State = State.INIT

    override fun onHavInteractionOuter(line: ChannelLine, fromSelection: Boolean) {
        // Any interaction restarts the countdown. Screen channel info changes only when the
        // interaction came from a selection.
        stopCountDown(false)
        startDoCountDown()
        if (fromSelection) {
            updateScreenChannelInfo(line)
        }
    }

    override fun onItemClick(v: View?, line: ChannelLine, pos: Int) {
        lastFocusRecomendRow = true
        a_2.a.e("click, item ... $pos")

        liveLineManager.focusLine = line
        clearProgramGuidPlayingState()
        // 推荐位需要重新获取当前播放节目.
        liveLineManager.playChannel = line
        // This throws if a recommend line carries no channel.
        val channel = line.channel!!
        // The task runs with the program found for the clicked channel. It stores that program as
        // the retry target for player errors and reselects the clicked position.
        val task: (Program) -> Unit = { program ->
            currentClickProgram = program
            updateProgramDetails(program, channel)
            livetvNewRecommendList?.selectedPosition = pos
        }
        getRecommendChannelPayingProgram(channel, task)
    }

    override fun onItemFocusChange(v: View?, hasFocus: Boolean, line: ChannelLine, pos: Int): Boolean {
        a_2.a.a("LOSTFOCUS")
        a_2.a.i("onItemFocusChange -> $hasFocus,  $pos,  ${getProgramguideRoot().hasPendingFocusChannel()}  focusLine: ${if (this::liveLineManager.isInitialized) liveLineManager.focusLine?.shortName() else null}, itemLine: ${line.shortName()} ")
        if (hasFocus) {
            // While heading into the left side menu or while the program list scrolls, recommend
            // focus is ignored. lastFocusRecomendRow and the guide view stay unchanged.
            if (goInleftSideMenu) {
                a_2.a.i("ignore menu this focus. startOutMenuFromLeft  == true")
                return false
            }
            if (programListScroll) {
                a_2.a.a("LOSTFOCUS")
                a_2.a.e("ignore  this focus. program list is scrolling, focus maybe lost.")
                return false
            }

            lastFocusRecomendRow = true
            handleRecommendItemFocused(line)

            if (guideView != null) {
                // A first focus that landed outside the recommend row is skipped once. The guide
                // view stays, and the marker is cleared so the next recommend focus hides it.
                if (firstFocusLine != null && !firstFocusLine!!.isRecommendV2Row) {
                    a_2.a.i("firstFocusLine not recommend, ignore this.")
                    firstFocusLine = null
                    return true
                }
                a_2.a.a("GuideView")
                a_2.a.i("onItemFocusChange try remove  line : ${line.shortName()},  firstFocusLine ${if (firstFocusLine != null) firstFocusLine!!.shortName() else null}")
                // Hiding is posted rather than called inline, so the guide view is removed after
                // this focus callback has returned.
                progressUpdateHandler.post {
                    hideGuideView()
                }
                firstFocusLine = null
            }
        }

        return true
    }

    override fun onItemViewRemoved(view: String) {
        a_2.a.i("onItemViewRemoved : $view")
    }

    override fun onItemViewVisibleChange(line: ChannelLine, position: Int, visible: Boolean, vh: View) {
        // Exposure is logged only when an item becomes visible. Missing ids or names are sent as
        // empty strings.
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

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (livetvNewRecommendList == null || programguideRoot == null) return false
        a_2.a.a("LIVE")
        a_2.a.i("onKeyDown > ${event?.toString()}  ${livetvNewRecommendList?.hasFocus()} ${getProgramguideRoot().hasFocus()}")
        // Only ACTION_DOWN events reach the D-pad handling. Both keys return false until the
        // recommend list and the guide root exist.
        if(event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (livetvNewRecommendList?.hasFocus() == true) {
                        doFocuseOnTopTableMenu()
                        return true
                    }
                    if (livetvNewRecommendList?.visibility != View.VISIBLE && getProgramguideRoot().isFirstLineHasFocus) {
                        doFocuseOnTopTableMenu()
                        return true
                    }
                    super.onKeyDown(keyCode, event)
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (livetvNewRecommendList?.hasFocus() == true) {
                        getProgramguideRoot().requestFocus()
                        return true
                    }
                    super.onKeyDown(keyCode, event)
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Leaving the guide's first column moves focus to the category menu. The
                    // countdown is stopped because focus is no longer on the guide.
                    if (getProgramguideRoot().isSubChildFirstFocusd) {
                        getLivetvCategoryMenuView().requestFocus()
                        lastFocusRecomendRow = false
                        stopCountDown(true)
                        return true
                    }
                    // LEFT on the first recommend item opens the left side menu instead of moving
                    // within the row.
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
        if (livetvNewRecommendList == null || programguideRoot == null) return false
        a_2.a.a("LIVE")
        a_2.a.i("onKeyUp > ${event?.toString()}  ${livetvNewRecommendList?.hasFocus()} ${getProgramguideRoot().hasFocus()} ")
        return super.onKeyUp(keyCode, event)
    }

    override fun onMenuClicked(newItem: UICategoryItem) {
        a_2.a.d("onMenuClicked  :${newItem?.name} ")
        if (newItem.isPlayingCategory()) {
            // For the playing category, a channel in the recommend row is selected there and its
            // item is focused once its view holder is bound. That path returns early so the guide
            // does not take focus.
            val targetChannel = liveLineManager.playingChannel ?: return
            if (targetChannel.isRecommendV2Row) {
                liveLineManager.currentFocusChannel = targetChannel
                val targetIndex = liveLineManager.findRecommendIndex(targetChannel)
                livetvNewRecommendList?.setSelectedPosition(targetIndex, object : ViewHolderTask() {
                    override fun run(viewHolder: RecyclerView.ViewHolder?) {
                        viewHolder?.itemView?.requestFocus()
                    }
                })
                return
            } else {
                getProgramguideRoot().scrollToChannel(targetChannel)
            }
        } else {
            onMenuFocused(newItem)
        }

        getProgramguideRoot().requestFocus()
    }

    override fun onMenuFocused(item: UICategoryItem?) {
        a_2.a.d("onMenuFocused  :${item?.name ?: "null"} ")
        if (item == null) return
        // Menu focus scrolls the guide only once content is shown. A pending focus channel wins:
        // focus goes back to the guide and the category is not scrolled to.
        if (currentState == State.Content) {
            if (getProgramguideRoot().hasPendingFocusChannel()) {
                a_2.a.i("onMenuFocused  :${item?.name}., pending channel not null, ignore. ")
                getProgramguideRoot().requestFocus()
                return
            }
            stopCountDown(true)
            a_2.a.d("onMenu focused stop count done.")
            getProgramguideRoot().scrollToCategory(item!!)
        }
    }

    override fun onNeedShowGuide(): Boolean {
        // The guide is not needed while the recommend row holds focus.
        val need = livetvNewRecommendList?.hasFocus() != true
        a_2.a.a("GuideView")
        a_2.a.i("on need show  guide. $need")
        return need
    }

    override fun onOutMenuFromLeft() {
        a_2.a.d("onOutMenuFromLeft")
        // need go left side menu.
        if (livetvNewRecommendList?.visibility == View.VISIBLE) {
            a_2.a.i("set go left side menu.")
            goInleftSideMenu = true
        }
        gotoLeftSideMenu()
    }

    override fun onOutMenuFromRight() {
        super.onOutMenuFromRight()
        getProgramguideRoot().requestFocus()
        startDoCountDown()
    }

    override fun onOutMenuFromUp(): Boolean {
        a_2.a.i("onOutMenuFromUp -> recommend: ${livetvNewRecommendList?.let { it.visibility == View.VISIBLE }},${FlavorConstants.IS_LITE} ")
        // Returning false means focus was moved here. True is returned only in the lite flavor
        // when the recommend row is hidden.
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

    override fun onPause() {
        hasPause = true
        super.onPause()
        // 当menu获取到走,返回到直播tab.
        if (getLivetvCategoryMenuView().hasFocus()) {
            getLivetvCategoryMenuView().setExpendState(false)
            getProgramguideRoot().requestFocus()
        } else if (sideMenu?.isFocusOnTopTableMenu() == false && livetvNewRecommendList?.hasFocus() == false
            && getProgramguideRoot().hasFocus() == false) {
            getProgramguideRoot().requestFocus()
        }
        PlayerManager.getInstance().lastPlayType = PlayerManager.PlayType.LIVE
        if (context?.let { TalkBackManager.isTalkBackEnabled(it) } == true) {
            stopCountDown(true)
        }

        TalkBackManager.talkBackManager?.setResetCountFragment(null)
        stopCountDown(true)
        resetTrackEvent()
    }

    override fun onPlayerError(error: i1_2) {
        val errorCode = error.a
        // Code 1002 is handled on this fragment's own player. The other listed codes retry only
        // when a program was requested from the recommend row, and any other code is ignored.
        if (errorCode == 1002) {
            player?.handleBehindLiveWindowException()
            a_2.a.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  start,play ")
        } else if (errorCode == 2000
            || errorCode == 4003 || errorCode == 4001
            || errorCode == 3002) {
            val curTemplate = getProgramguideRoot().playingChannel
            if (currentClickProgram != null) {
                PlayerManager.getInstance().retryForError(currentClickProgram, curTemplate?.drm, false)
            }
        } else if (errorCode == 6006
            || errorCode == 1000
        ) {
            a_2.a.i("meet error, will start try relay. ${currentClickProgram == null}")
            if (currentClickProgram != null) {
                val playerManager = PlayerManager.getInstance()
                val channel = getProgramguideRoot().playingChannel
                a_2.a.i("meet error, play.drm:${channel?.drm}")
                // Replay goes through the shared PlayerManager and only when it already holds a
                // player. It uses the DRM of the channel playing in the guide.
                if (playerManager.player != null) {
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

    override fun onPlayingLineChange(line: ChannelLine?) {
        super.onPlayingLineChange(line)
        if (line == null){
            a_2.a.e("playing line is null, should no valid line.")
            return
        }
        // 焦点变化，更新焦点channel，普通item直接focus /
        focusAndSelectionPlayChannel(line)
    }

    override fun onPlayingProgramUpdate(line: ChannelLine?, channel: Channel, playing: Program) {
        // 播放节目变化 ，更新推荐位channel，普通item 直接更新
        updateProgramDetails(playing, channel)
    }

    override fun onRemainderAdded(line: ChannelLine?, program: Program?) {
        super.onRemainderAdded(line, program)
    }

    override fun onRemainderAddedWithPos(
        channelLine: ChannelLine?,
        program: Program,
        flatPosition: Int
    ) {
        if (channelLine == null) {
            return
        }
        val hasFav = if (hasFavCategory()) 1 else 0
        // The reported category index drops one leading entry, plus the favourites category when
        // there is one. For example, findCategoryIndex returning 4 with favourites gives 4 - 1 - 1
        // = 2, and without favourites it gives 3.
        val category = findCategoryIndex(channelLine.cate) - 1 - hasFav
        // The per-category item index is looked up only for a real flat position. Otherwise
        // NO_POSITION goes into the event unchanged.
        val item = if (flatPosition != RecyclerView.NO_POSITION) getProgramguideRoot().findCategoryIndexForItem(channelLine, flatPosition) else RecyclerView.NO_POSITION
        val positionDesc = packageEventPosInfo(channelLine.cate.name, category, item)

        val bundleId = program.bundleId ?: ""
        val startTime = program.start ?: ""
        val programName = program.channelName ?: ""

        IdeoApp.LogFireHoseEvent(Subscribe(bundleId, programName, ProgramGuideUtil.createSubscribeEventId(bundleId, startTime), startTime, positionDesc))
    }

    override fun onRemainderReplaceDialogChanged(showing: Boolean) {
        reminderReplaceShowing = showing
        // The countdown is held while the reminder replace dialog is up, and restarted when it
        // closes.
        if (showing) {
            cancelCountDown()
        } else {
            resetCountDown()
        }
    }

    override fun onRemove() {
        // With guideView cleared, onItemFocusChange no longer tries to hide the guide.
        guideView = null
        firstFocusLine = null
        a_2.a.a("GuideView")
        a_2.a.i("on removed .")
    }
}
