package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Space
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.leanback.widget.HorizontalGridView
import cf.a_2
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewEnd
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import java.util.ArrayList
import m4.l1_2

class LiveNewFragment :
    AbstractTabFragment(), ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener, l1_2.c_2, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    companion object {

        private val TAG = LiveNewFragment::class.java.simpleName

        private val programListMaxHeight: Int

        private val programListNormalHeight: Int

        private val DP_15: Int

        private val DP_10: Int
    }


    private var uiCategoryList: List<UICategoryItem> = ArrayList()

    private val programGuideManager: ProgramGuideManager<Program>

    private var livetvNewRecommendList: HorizontalGridView? = null

    private var detailsRootSpacer: Space? = null

    private var livetvNewRecommendListAdapter: RecommendAdapter? = null

    private lateinit var adLayout: FrameLayout

    private lateinit var player_view: StyledPlayerView

    private var liveLineManager: LiveLineManager

    private val progressUpdateHandler: Handler

    private lateinit var viewTarget: t3.d<FrameLayout, Drawable>

    private var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>? = null

    private var liveRecommendData: List<ChannelLine>? = null

    private var guideView: GuideView? = null

    private var currentPreviewProgram: Program? = null

    private var hasDoFocusOnTopTableMenu = false

    private var hasInStop = false

    private var channleBundleId: String? = null

    private var channleUiId: String? = null


    private var firstFocusLine: ChannelLine? = null


    private fun refreshUiWithNewData() {
        // Refreshing while the fragment is stopped is skipped, so views and the shared Constants
        // are not touched until it starts again.
        if (hasInStop) return

        a_2.a.a("loadepg")
        a_2.a.d("refreshUiWithNewData in live screen. ")


        // Drop any guide from an earlier refresh. A new one is created only by the delayed block
        // at the end of this method.
        guideView = null


        val channels = programGuideManager.getAllChannels()
        val channelMap = programGuideManager.getChannelsProgramMap()

        val allData = liveLineManager.getAllData()

        // Either collection being empty means there is nothing to draw, so the error state is
        // shown and nothing is selected or played.
        if (channels.isEmpty() || channelMap.isEmpty()) {
            state = State.Error(getString(R.string.livetv_error_no_data_load))
        } else {

            val pre_current_playing_channel_index = Constants.current_playing_channel_index

            a_2.a.i("refreshUiWithNewData -> $pre_current_playing_channel_index,${Constants.channels?.size}  ")

            // The corrected index is read before the shared index and playing channel are cleared
            // below, because it is only needed to log the previous channel.
            val current_playing_channel_index = correctPlayingIndex(Constants.current_playing_channel_index, Constants.channels)
            Constants.current_playing_channel_index = -1
            Constants.playingChannel = null
            if (Constants.channels == null) {
                a_2.a.d("refreshUiWithNewData in live screen. and full playing chl null")

            } else {

                val playChannle = if (current_playing_channel_index > 0) Constants.channels!!.get(current_playing_channel_index) else null
                a_2.a.d("refreshUiWithNewData in live screen. and full playing chl: ${playChannle?.shortName()}")
            }


            a_2.a.i("set data ...")
            // The shared channel list is replaced only after the old list has been read for that
            // log line.
            Constants.channels = channels
            Constants.channelMap = channelMap

            state = State.Content

            livetvNewRecommendListVisibleHelper?.reset()

            programguideRoot.resetItemVisibleHelper()

            livetvNewRecommendListAdapter?.setData(liveRecommendData)
            // A null list counts as empty here, so the recommend row is shown only when it has at
            // least one line.
            livetvNewRecommendList?.isVisible = (liveRecommendData?.isNotEmpty()) == true
            var epgTopMax = false
            // The spacer margin is DP_10 with the recommend row and DP_15 without it. Assigning
            // layoutParams back to the view applies the changed margin.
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

            // With no recommend row, the guide takes the freed space at programListMaxHeight.
            programguideRoot.layoutParams.height =
                if (epgTopMax) programListMaxHeight else programListNormalHeight
            programguideRoot.layoutParams = programguideRoot.layoutParams

            programguideRoot.setData(allData, this)
            livetvCategoryMenuView.setData(uiCategoryList)
            livetvCategoryMenuView.visibility = View.VISIBLE

            run {
                // The ids are copied to locals and the fields cleared, so an outer play request is
                // used by one refresh only.
                val channleBundleId = channleBundleId
                val channleUiId = channleUiId
                this.channleBundleId = null
                this.channleUiId = null

                a_2.a.i("refreshUiWithNewData, channleBundleId=$channleBundleId")


                val outer_Playing = getOuterPlaying(Constants.playingChannel, channleBundleId, channleUiId)
                resetOuterPlayingFlag()
                // Order of choice: outer request, then the last playing line, then the default
                // recommend line, then the default category channel.
                if (null == outer_Playing) {
                    a_2.a.i("out playing is null, try last.")


                    val lastPlaying = liveLineManager.getPlayingChannel()
                    if (null == lastPlaying) {
                        a_2.a.i(
                            "playing channel null, find default channel. default-recommend: ${ProgramGuideUtil.DEFAULT_RECOMMEND_LIST} "
                                    + "force_recommend_first: ${ProgramGuideUtil.FORCE_RECOMMEND_LIST_FIRST} "
                        )

                        val defaultRecommend = liveLineManager.getDefaultRecommend()

                        // The default recommend line is used only when one of the two flags is set
                        // and such a line exists.
                        if ((ProgramGuideUtil.DEFAULT_RECOMMEND_LIST || ProgramGuideUtil.FORCE_RECOMMEND_LIST_FIRST) && null != defaultRecommend) {

                            selectionAndPlayRecommendLine(defaultRecommend)
                            firstFocusLine = defaultRecommend
                            programguideRoot.addFirstlayoutCheck()
                        } else {

                            playDefaultCategoryChannel(allData)

                            // The first-layout check is registered on the view that is not being
                            // selected. Recommend lines register it on programguideRoot, and
                            // category lines on the recommend helper.
                            livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()
                        }
                    } else {
                        firstFocusLine = lastPlaying
                        if (!lastPlaying.isRecommendV2Row()) {
                            val category = lastPlaying.category

                            livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()
                            liveLineManager.setCurrentFocusChannel(lastPlaying)
                            programguideRoot.requestFocus()
                            a_2.a.d("try find playing channel livetvCategoryMenuView.clear focus.")
                            // Non-recommend lines are expected to carry a category. A null one
                            // throws here.
                            playCategoryChannel(category!!, lastPlaying)
                            updateScreenChannelInfo(lastPlaying)
                        } else {
                            a_2.a.i("last channel is recommend, selection and play line ${lastPlaying.lineId}")
                            selectionAndPlayRecommendLine(lastPlaying)
                            programguideRoot.addFirstlayoutCheck()
                        }
                    }
                } else {

                    val wantFocusLine = liveLineManager.findlineForChannel(outer_Playing)
                    firstFocusLine = wantFocusLine

                    val category = wantFocusLine.category
                    if (wantFocusLine.isRecommendV2Row()) {

                        selectionAndPlayRecommendLine(wantFocusLine)
                        programguideRoot.addFirstlayoutCheck()
                    } else {
                        livetvNewRecommendListVisibleHelper?.addFirstlayoutCheck()


                        a_2.a.i("has want line, focus and selected  line ${wantFocusLine.shortName()}")

                        programguideRoot.requestFocus()

                        playCategoryChannel(category!!, wantFocusLine)

                        updateScreenChannelInfo(wantFocusLine)
                    }
                }
            }
        }

        // When focus starts on a recommend line, the hint is not needed. Its preference is saved
        // as false, so it is never shown later either.
        if (livetvNewRecommendList?.isVisible == true && firstFocusLine != null && firstFocusLine!!.isRecommendV2Row()) {
            a_2.a.a("GuideView")
            a_2.a.i(" first focus is Recommend, ignore this.")
            Utils.savePrefValue(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, false)
            firstFocusLine = null
        } else if (livetvNewRecommendList?.isVisible == true && Utils.getPrefValueDefaultWithDef(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, true)) {
            // Runs after 100 ms. The context check skips it if the fragment has been detached by
            // then.
            progressUpdateHandler.postDelayed({
                context?.let { cx ->

                    val configManger = ConfigManger.getConfigManger()
                    val cacheResp = configManger?.getCachedConfiguration()
                    val guideRecommend = cacheResp?.guideRecommend
                    // Without a cached configuration, the overlay guide is used rather than the
                    // toast.
                    val gudeRecommendMode = cacheResp?.gudeRecommendMode ?: true

                    if (gudeRecommendMode) {
                        val guide = GuideView(cx)
                        // Image, text and duration are applied only when the configuration
                        // provides them.
                        guideRecommend?.apply {
                            guide.setup(imagePath, text, duration, gudeRecommendMode)
                        }

                        // The fragment's root view must be a ConstraintLayout, or this cast
                        // throws.
                        guide.addGuide(lifecycle, livetvNewRecommendList!!, requireView() as ConstraintLayout, this)
                        this.guideView = guide
                    } else {
                        val textContent = guideRecommend?.text
                        // The HTML markup in this text is rendered by Html.fromHtml below.
                        val defaultContent = "By using the <b>BACK</b> button, you can quickly return to<br> the recommended channel bar for browsing."

                        Toast.makeText(cx, Html.fromHtml(textContent ?: defaultContent), Toast.LENGTH_LONG).show()
                        // The toast path saves the preference here, so the toast is shown once.
                        Utils.savePrefValue(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, false)
                    }


                }

            }, 100)
        }
    }

    /**
     * Consumes the one-shot outer play request, both in the fragment fields and in the shared
     * Constants.
     */
    private fun resetOuterPlayingFlag() {

        channleBundleId = null
        channleUiId = null
        Constants.playingChannel = null
        Constants.current_playing_channel_index = -1
    }

    /**
     * Sends one end event per preview, channel or VOD, and then clears the program so the event is
     * not sent twice. A missing bundleId is sent as "-1".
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
            a_2.a.a(TAG)
            a_2.a.i("resetTrackEvent, currentPreviewProgram is null")
        }
    }


    private fun selectionAndPlayRecommendLine(line: ChannelLine) {
        a_2.a.i("selection And Play RecommendLine : ${line.lineId}")
        // Focus leaves the program guide before the recommend row takes it.
        programguideRoot.clearFocus()

        clearProgramGuidPlayingState()
        liveLineManager.setPlayChannel(line)
        liveLineManager.setCurrentFocusChannel(line)


        val lastRecommendPosition = liveLineManager.findRecommendIndex(line)
        // Focus is requested inside the callback, once the row has moved to the selected position.
        livetvNewRecommendList?.setSelectedPosition(lastRecommendPosition) {
            it.itemView.requestFocus()
            livetvNewRecommendListVisibleHelper?.onViewGone(false, true)
        }

        // Recommend lines must hold a channel, or this throws.
        val currentChannel = line.getChannel()!!
        getRecommendChannelPayingProgram(currentChannel) { currentProgram ->
            doInternalPlayProgram(currentProgram, line).also {

                // The countdown starts only after playback of the current program has begun.
                startDoCountDown()
            }
        }


    }

    private fun setLivetvMaxHeight() {
        hasDoFocusOnTopTableMenu = false
    }


    private fun setPlayerViewShowPlaceHolder(line: ChannelLine?) {
        a_2.a.d("setPlayerViewShowPlaceHolder")
        // Both views are made visible so the poster shows while nothing is playing.
        player_view.visibility = View.VISIBLE
        adLayout.visibility = View.VISIBLE
        // With no context the poster is not loaded. The default background serves as both
        // thumbnail and placeholder.
        context?.let {
            Glide.with(it)
                .load(Constants.getPosterUrl(line?.getPictureHM()))
                .thumbnail(Glide.with(it).load(R.drawable.default_background))
                .placeholder(R.drawable.default_background).into(viewTarget)
        }
    }

}
