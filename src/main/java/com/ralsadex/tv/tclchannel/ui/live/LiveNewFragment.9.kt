package com.ralsadex.tv.tclchannel.ui.live

import android.view.View
import android.widget.LinearLayout
import androidx.leanback.widget.HorizontalGridView
import cf.a_2
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import ga.h_2
import java.util.ArrayList
import m4.l1_2
import m4.o_2

/**
 * Live TV tab that restores the playing channel and focus on every resume, and receives category
 * data, guide item events and player callbacks through the interfaces it implements.
 */
class LiveNewFragment : AbstractTabFragment(), ILivetvCategoryListener,
    IRequestDataCallback<UICategoryItem>, ProgramItemListener, l1_2.c_2,
    IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>, GuideView.IGuideListener {
    private var currentClickProgram: Program? = null
    private var networkExceptionNoticed = false
    private var isNeedStopUpdateUI = false
    private var goInleftSideMenu = false
    private var hasPause = false
    private var hasInStop = false
    private var hasLoadData = false
    private var lastUpdateTime: Long = 0
    private var liveRecommendData: MutableList<ChannelLine>? = null
    private var livetvNewRecommendList: HorizontalGridView? = null
    private var livetvNewRecommendListAdapter: RecommendAdapter? = null
    private var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>? = null
    private var player: o_2? = null
    private lateinit var player_view: StyledPlayerView
    private var uiCategoryList: List<UICategoryItem> = ArrayList()
    /**
     * The listener is this fragment, so onStop removes the fragment's own registration from the
     * player.
     */
    private val playerListener: l1_2.c_2 = this
    private var channleUiId: String? = null
    private var channleBundleId: String? = null
    private lateinit var liveLineManager: LiveLineManager
    override fun onRequestDataDone(itemlist: List<UICategoryItem>, notice: Any?) {
        // With a null player the safe call does nothing, so playback only resumes on an existing
        // player that is paused.
        if (player == null || player?.isPlaying() == false) {
            player?.play()
        }
        lastUpdateTime = System.currentTimeMillis()
        hasLoadData = true
        currentClickProgram = null
        uiCategoryList = itemlist
        // A null notice leaves liveRecommendData null; otherwise the notice is taken as the
        // recommendation lines.
        liveRecommendData = notice?.run { this as MutableList<ChannelLine> }
        refreshUiWithNewData()
    }

    override fun onRequestDataFail(msg: String) {
        a_2.a.e("requestingProgramGuideFor: fail, $msg ")
        UIUtils.noExceptionShowDialog(parentFragmentManager, CommDialog(false).apply {
            // The first failure shows the plain network notice; because the flag is set after
            // showing, later failures show the check-network-status message instead.
            setMessage(getString(if (networkExceptionNoticed) R.string.network_error_check_network_status else R.string.notice_network_error))
            setRunnable(Runnable {
                dismiss()
                // The dialog button dismisses the dialog and retries the load.
                refreshUIByLoadingData()
            })
        }, "network_err")
        networkExceptionNoticed = true
    }

    override fun onRequestDataNotSupport(msg: String) {
        doingProgress.visibility = View.GONE
        errorMessage.visibility = View.GONE
        a_2.a.a(TAG)
        a_2.a.e("onRequestDataNotSupport:$msg")
        context?.let { CommNoticeDialog(it) }?.apply {
            findViewById<LinearLayout>(R.id.layout_dialog)?.apply {
                layoutParams?.apply {
                    this.width = this@LiveNewFragment.resources.getDimension(R.dimen.dimens_400dp).toInt()
                    this.height = this@LiveNewFragment.resources.getDimension(R.dimen.dimens_179dp).toInt()
                }
            }?.apply {
                // Assigning the modified params back to the view makes it apply the new width and
                // height; changing the fields alone does not trigger a relayout.
                layoutParams = layoutParams
            }
            setTitle(R.string.sign_age_alert)
            setNoticeContent(getString(R.string.not_support_country_or_region_content))
            setBtnView(getString(R.string.sign_confirmation_okay), R.id.btn_okay) {
                dismiss()
            }
            findViewById<View>(R.id.btn_resent)?.visibility = View.GONE
            setCancelable(false)
            show()
        }
    }

    override fun onResume() {
        super.onResume()
        hasPause = false
        goInleftSideMenu = false
        Constants.livetvClickTime = -1L
        TalkBackManager.getTalkBackManager()?.setResetCountFragment(this@LiveNewFragment)
        isNeedStopUpdateUI = false
        hasInStop = false
        // The player and its view are taken from PlayerManager again on each resume.
        player = PlayerManager.getInstance().getPlayer()
        a_2.a.d("onResume :${this.hashCode()},  side:${getSideMenu()?.hashCode()}, player:${player?.hashCode()} index:${Constants.current_playing_channel_index})")
        PlayerManager.getInstance().setPlayerView(player_view)
        IdeoApp.LogFireHoseEvent(PageView("LiveNewFragment"))

        a_2.a.a("loadepg")
        a_2.a.d("load from live screen.")

        // Invalid data is reloaded in full instead of restoring the previous selection.
        if (isDataIsInvalid()) {
            refreshUIByLoadingData()
        } else {
            // Restoring needs both a selected channel and initialised data; otherwise the data is
            // reloaded.
            if (hasSelectedChannel() && !DataNotInit()) {
                // The category menu stays non-focusable while selection is restored below, and is
                // made focusable again at the end of this branch.
                livetvCategoryMenuView.isFocusable = false
                setLivetvMaxHeight()
                programguideRoot.startUpdate()
                livetvNewRecommendList?.run {
                    if (visibility == View.VISIBLE) {
                        livetvNewRecommendListAdapter?.startNewRecomendPlayingUpdate(this)
                    }
                }
                // The saved bundle and line ids are copied out and cleared first, so they are
                // applied on this resume only and not again on a later one.
                val bundleId = channleBundleId
                val lineUiId = channleUiId
                channleBundleId = null
                channleUiId = null
                a_2.a.i(" Data ready, and has  current problem . $currentClickProgram, $bundleId, ${Constants.current_playing_channel_index}, ${programguideRoot.playingChannel?.lineId},${programguideRoot.playingChannel?.itemBundleId}")

                // Without a channel list the restore is skipped, and only the category menu focus
                // is re-enabled.
                if (Constants.channels != null) {
                    if (bundleId != null) {
                        liveLineManager.findNotFavChannelWithBundleId(bundleId, lineUiId)
                            ?.let { sline ->
                                a_2.a.i(
                                    " Data ready,found bundle id:$bundleId, ${sline.lineId}"
                                )
                                // Recommend rows are not shown in the program guide, so guide
                                // focus is cleared and the line plays from the recommendation list
                                // instead.
                                if (sline.isRecommendV2Row()) {
                                    a_2.a.i("Not in program guide.")
                                    programguideRoot.clearFocus()
                                    selectionAndPlayRecommendLine(sline)
                                } else {
                                    focusAndSelectionPlayChannel(sline)
                                }

                                // Returning here skips the rest of onResume, including re-enabling
                                // focus on the category menu at the end.
                                return
                            } ?: run {
                            a_2.a.w(" Data ready,not find  bundle id:$bundleId")
                        }
                    }
                    val playline = liveLineManager.getPlayingChannel()
                    // The outer playing channel is read before its flag is reset, and takes
                    // priority over the line the manager reports as playing.
                    val outer = getOuterPlaying(Constants.playingChannel, bundleId)
                    a_2.a.i("outer playing: ${outer?.shortName()}, playing: ${playline?.shortName()}")

                    var line1 = playline
                    var shouldChange = false
                    resetOuterPlayingFlag()
                    if (outer == null) {
                        // no outer playing channel, keep the current one
                    } else {
                        // A different outer channel means playback changed elsewhere, so the
                        // matching line is looked up and switched to.
                        if (outer.getId() != playline?.lineId) {
                            a_2.a.i(" playing not equals,  ${outer?.shortName()}, ${playline?.shortName()} ")
                            shouldChange = true
                            line1 = liveLineManager.findlineForChannel(outer)
                            a_2.a.i(" refinding end,  ${line1?.shortName()} ")

                        } else {
                            // Same channel, but if its line was dropped by unfavoriting, the line
                            // is looked up again so playback moves to where the channel still
                            // appears.
                            if (isLineRemovedByUnFav(outer)) {
                                a_2.a.i("should un fav,  ${outer.shortName()},  ${FavoriteManager.getInstance().isFav(outer.getBundleId(), true)}")
                                line1 = liveLineManager.findlineForChannel(outer)
                                shouldChange = true
                            }
                        }
                    }
                    if (shouldChange) {
                        a_2.a.i("change play channel: $line1 , $playline")
                        if (line1!!.isRecommendV2Row()) {
                            programguideRoot.clearFocus()
                            programguideRoot.onViewShowingChange()
                            selectionAndPlayRecommendLine(line1)
                        } else {
                            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            focusAndSelectionPlayChannel(line1)
                        }
                    } else {
                        a_2.a.i("not change play channel")
                        startDoCountDown()

                        if (playline == null) {
                            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            a_2.a.e("back but playing channel is null")
                        } else {
                            if (playline.isRecommendV2Row()) {
                                playRecommendLinePlayingProgram(playline)
                                livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
                            } else {
                                livetvNewRecommendListVisibleHelper?.onViewGone(false, true)

                                // When the playing line was removed by unfavoriting, fall back to
                                // the default recommendation if that list is enabled and present,
                                // else to the first channel line.
                                if (isLineRemovedByUnFav(playline)) {
                                    a_2.a.i("old channel is playing, but unfav.  use recommend default ")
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
                                            a_2.a.e(" want use default line but channel guild is null.")
                                        }
                                    }

                                }

                                val program = programguideRoot.findLinePlayingProgram(playline)
                                if (program != null) {
                                    doInternalPlayProgram(program, playline)
                                } else {
                                    a_2.a.e("playing channel program is null")
                                }
                            }
                        }

                        // pchannel is the line focused in the guide view; wnchannel is the line
                        // the manager wants focused.
                        val pchannel: ChannelLine? = programguideRoot.focusViewChannelLine

                        a_2.a.i(" not change the paying channel, try replay.  curr:... ${pchannel?.channel?.shortName()} ")
                        val wnchannel = liveLineManager.getCurrentFocusChannel()
                        a_2.a.i(" not change the paying channel, try replay.  want: ... ${h_2().i(wnchannel?.channel?.shortName())} ")
                        if (wnchannel != null) {
                            if (wnchannel.isRecommendV2Row()) {
                                handleRecommendItemFocused(wnchannel)
                                programguideRoot.onViewShowingChange()
                            } else {
                                // A focused line that was removed by unfavoriting cannot keep
                                // focus, so focus moves to the playing line.
                                if (isLineRemovedByUnFav(wnchannel)) {
                                    a_2.a.i("focus line is removed ,set it to playing line.focus: ${wnchannel.channel?.shortName()}, playing: ${playline?.shortName()}")
                                    liveLineManager.setCurrentFocusChannel(playline!!)
                                    programguideRoot.scrollToChannel(playline)
                                } else {
                                    updateScreenChannelInfo(wnchannel)
                                    programguideRoot.findLinePlayingProgram(wnchannel)?.let {
                                        if (it.isChannel()) {
                                            updateProgramDetails(it)
                                        }
                                    }
                                    // When the guide already shows the wanted line, only refresh
                                    // it and make sure the guide holds focus; otherwise scroll to
                                    // it.
                                    if (ChannelLine.isSameId(pchannel, wnchannel)) {
                                        a_2.a.i("the paying channel, is the want channel, " +
                                                "noting do ")
                                        programguideRoot.onViewShowingChange()
                                        if (!programguideRoot.hasFocus()) {
                                            programguideRoot.requestFocus()
                                        }
                                    } else {
                                        a_2.a.i("back to livetv, focus channel not same, scroll to. ")
                                        programguideRoot.scrollToChannel(wnchannel)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                a_2.a.i(" Data ready, but current problem is null.")
                refreshUIByLoadingData()
            }
            livetvCategoryMenuView.isFocusable = true
        }
    }

    override fun onStart() {
        super.onStart()
        hasInStop = false
    }

    override fun onStop() {
        super.onStop()
        // These flags tell later callbacks that the fragment is stopped and must not update the
        // UI.
        isNeedStopUpdateUI = true
        hasInStop = true
        programguideRoot.stopUpdate()
        livetvNewRecommendListVisibleHelper?.onViewGone(true)
        livetvNewRecommendList?.run {
            if (visibility == View.VISIBLE) {
                livetvNewRecommendListAdapter?.stopNewRecomendPlayingUpdate(this)
            }
        }
        // The player listener is removed only while the fragment is attached to a context.
        this@LiveNewFragment.context?.let {
            a_2.a.a("PLAYERIMG")
            a_2.a.d("#LIVETV, remove player Listener in play #${playerListener.hashCode()}")
            PlayerManager.getInstance()?.getPlayer()?.removeListener(playerListener)
        }
    }

    companion object {
        @JvmField
        val TAG: String = LiveNewFragment::class.java.getSimpleName()
    }
}
