package com.ralsadex.tv.tclchannel.ui.live;
import android.view.View;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.FavoriteManager;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener;
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment;

import m4.l1_2;
import m4.o_2;

import cf.Logger2;

/**
 * livetv new fragment
 *
 */

class LiveNewFragment : AbstractTabFragment()
    , ILivetvCategoryListener
    , IRequestDataCallback<UICategoryItem?>
    , ProgramItemListener
    , l1_2.c_2
    , IListItemListener<ChannelLine>
    , IItemVisibleList<ChannelLine>
    , GuideView.IGuideListener {

    companion object {
        private val TAG = LiveNewFragment::class.java.simpleName
    }

    /**
     * program guide model manager
     */
    private val programGuideManager: ProgramGuideManager<Program>

    /**
     * changing channel handler model manager
     */
    private var liveLineManager: LiveLineManager

    /**
     * player listener
     */
    private val playerListener: l1_2.c_2

    /**
     * player
     */
    private var player: o_2? = null

    /**
     * ui category items
     */
    private var uiCategoryList = mutableListOf<UICategoryItem>()

    /**
     * whether the reminder replace is showing
     */
    private var reminderReplaceShowing = false

    /**
     * channel logo size
     */
    private var chlLogoSize = -1

    /**
     * recommend list adapter
     */
    private var livetvNewRecommendListAdapter: RecommendAdapter? = null

    /**
     * recommend list
     */
    private var livetvNewRecommendList: HorizontalGridView? = null

    /**
     * guide view
     */
    private var guideView: GuideView? = null

    /**
     * current clicked program
     */
    private var currentClickProgram: Program? = null

    /**
     * first focused line
     */
    private var firstFocusLine: ChannelLine? = null

    private fun hasFavCategory(): Boolean {
        // The favourites category, when present, always sits at index 1, after the leading entry.
        return uiCategoryList.size > 1 && uiCategoryList[1].isFav
    }

    /**
     * whether has selected channel
     */
    private fun hasSelectedChannel(): Boolean {
        return programguideRoot.playingChannel != null
    }

    private fun isFocusFirstRecommendItem(): Boolean {
        /// only check first item
        return livetvNewRecommendList?.let {
            if (it.visibility == View.VISIBLE) {
                if(it.hasFocus() && it.focusedChild != null) {
                    // Only adapter position 0 counts as the first item; focus on any other child
                    // gives false.
                    return@let  it.getChildAdapterPosition(it.focusedChild) == 0
                }
            }
            return@let false
        }
            ?:false
    }

    private fun isFocusProgram(epg : Program, currentProgram: Program?) : Boolean {
        return epg.id == currentProgram?.id
    }

    private fun isLineRemovedByUnFav(channel: Channel?) : Boolean{
        // A line counts as removed when it was listed as a favourite but is no longer in
        // FavoriteManager.
        return channel != null && channel.isFavId && !FavoriteManager.getInstance().isFav(channel.bundleId, true)
    }

    private fun isLineRemovedByUnFav(channel: ChannelLine) : Boolean{
        return channel.isFav && !FavoriteManager.getInstance().isFav(channel.itemBundleId, true)
    }

    /**
     * current recommend is play item
     */
    private fun isRecommendPlayingHasFocus(line: ChannelLine?) : Boolean {
        // The line must not be null.
        val index = liveLineManager.findRecommendIndex(line!!)
        livetvNewRecommendList?.let {
            if (it.focusedChild != null) {
                // Matches only when the focused child's adapter position equals the playing line's
                // recommend index.
                if (index == it.getChildAdapterPosition(it.focusedChild)) {
                    Logger2.logger.i("isRecommendPlayingHasFocus : $index, ${line.lineId}")
                    return true
                }
            }
        }

        return false
    }

    internal fun isScreenAlive(): Boolean {
        // False once the fragment is detached, has no context, or is being removed.
        return !isDetached && context != null && !isRemoving
    }

    private fun loadChannelLogo(chl : Channel?) {
        //load bar logo
        val requestManager = Glide.with(this)
        // Clearing first cancels the pending load for the previous channel, so its logo cannot
        // land on the new one.
        requestManager.clear(chlLogo)
        val requestBuilder = requestManager
            .load(Constants.getPosterUrl(chl?.highLightLogo))
            .k()
            .override(chlLogoSize, chlLogoSize)
        // The default logo is used both while loading and on failure.
        requestBuilder.s(R.drawable.default_channel_logo)
            .h(R.drawable.default_channel_logo)
            .into(chlLogo)
    }

    /**
     * need stop channel info count down
     */
    private fun needStopCountDown(): Boolean {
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
        // The dialog is dismissed before the app exits.
        IdeoApp.getSingleStance().exitApp()
    }

    internal fun packageRecommendEventPosInfo(index : Int, recommendType : String) : String {
        return "${BaseAnalyticsEvent.EVENT_CATEGORY_RECOMMEND}:$recommendType:$index"
    }

    private fun packageEventPosInfo(category: String, categoryIndex : Int, lineIndex : Int) : String {
        return "${category}:$categoryIndex:$lineIndex"
    }

    internal fun playProgramGoFullScreen(
        program: Program?,
        currentIndex: Int,
        playChannel: ChannelLine,
        screenInfo: Boolean
    ) {
        // Sent as is when the program is null, or when it has no channelId on the screenInfo path.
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
                    // Offset by the leading entry and, when present, the favourites entry, so the
                    // first ordinary category is 0. With [first, fav, A, B] and cate B: 3 - 1 - 1
                    // = 1. A category missing from the list gives -2 or -3.
                    val categoryIndex = uiCategoryList.indexOf(cate) - 1 - hasFavourite
                    val index = programguideRoot.findLineIndexInCategory(playChannel)
                    posinfo = packageEventPosInfo(cate.name, categoryIndex, index)
                }
            } else {
                val chlCategoryIndex = programguideRoot.findLineIndexInCategory(playChannel)
                Logger2.logger.e("chlCategoryIndex  = $chlCategoryIndex")
                posinfo = packageEventPosInfo(playChannel.cate.name,
                    livetvCategoryMenuView.getSelectedIndex() - 1 - hasFavourite,
                    chlCategoryIndex
                )
            }
        }
        goFullScreen(playChannel.channel, program, posinfo, currentIndex)
    }

    private fun playRecommendLinePlayingProgram(line: ChannelLine) {
        getRecommendChannelPayingProgram(line.channel!!) {
            this.doInternalPlayProgram(it, line)
        }
    }

    private fun playCategoryChannel(item: UICategoryItem, line: ChannelLine?) {
        // The category menu is updated even when no line is found.
        livetvCategoryMenuView.updateSelectedCategory(item)
        livetvCategoryMenuView.visibility = View.VISIBLE

        if (line == null) {
            Logger2.logger.e("FIXME, not found category channel! ")
            return
        }

        Logger2.logger.apply {
            d("focusOnCategoryChnnanel -${item.name} channel: ${line.lineId} ")
        }

        // set program
        val schedule = programguideRoot.findChannelCurrentPlayingProgram(line.lineId)
        // Returns before setPlayChannel, so the playing channel is left unchanged.
        if (schedule == null) {
            Logger2.logger.e("FIXME, not find program for channel : " + line.shortName() + "!")
            return
        }

        liveLineManager.setPlayChannel(line)

        programguideRoot.scrollToChannel(line)
        Logger2.logger.e("playCategoryChannel schedule.source = ${schedule.source} ,currentChannel.source = ${line.channel?.source}")
        // Fills only missing fields, so getIsDuplicateProgram sees a source and bundleId.
        if (schedule.source == null)
            schedule.source = line.channel?.source
        if (schedule.bundleId == null)
            schedule.bundleId = line.channel?.bundleId
        currentClickProgram = schedule
        Logger2.logger.e("new url  : "+schedule.media)
        val hasDrm = line.drm != null
        val playerManager = PlayerManager.getInstance()
        // Stays 1 with no player, so the checks that need state 3 fail and the placeholder is
        // shown.
        var playerState = 1
        var playWhenReady: Boolean? = null
        Logger2.logger.d("playCategoryChannel, play :${line.shortName()}, drm:${hasDrm}, currentClick: ${currentClickProgram?.toShortString()}")
        player?.let {
            playerState = it.playbackState
        }
        player?.let {
            playWhenReady = it.playWhenReady
        }
        Logger2.logger.setTag(TAG);Logger2.logger.i("playCategoryChannel: playerState: $playerState ,playWhenReady: $playWhenReady")
        // The same program without DRM in a ready or later state keeps the current playback: no
        // placeholder. Only the exact ready state is dispatched again.
        if (!hasDrm && playerManager.getIsDuplicateProgram(schedule)
            && playerState >= 3) {
            if (playerManager.getIsDuplicateProgram(schedule)
                && playerState == 3) {
                Logger2.logger.setTag(TAG);Logger2.logger.i("playCategoryChannel: media is same, playerState already is ready.")
                //dispatch the ready state again for the unchanged media
                playerListener.onPlaybackStateChanged(playerState)
            }
        } else if (!playerManager.getIsDuplicateProgram(schedule)
            && playWhenReady == true
            && playerState == 3) {
            //dispatch the ready state again for the new program
            Logger2.logger.i("playCategoryChannel newProgram.bundleId ${schedule.bundleId} ,currentChannel.getBundleId() = ${line.itemBundleId}");
            playerListener.onPlaybackStateChanged(playerState)
        } else {
            Logger2.logger.d("playCategoryChannel: set placeholder")
            setPlayerViewShowPlaceHolder(line)
        }
        // These values from the line replace the ones filled in above, after the duplicate check
        // has already run on the schedule.
        schedule.bundleId = line.itemBundleId
        schedule.source = line.source
        val program = getProgram(schedule, line)
        doPlay(PlayerManager.getInstance(), program, line.channel)

        // The channel info countdown restarts after each play request.
        startDoCountDown()
    }

    /**
     * setting play program(with focus line)
     */
    private fun playDefaultCategoryChannel(categories: List<ChannelLine>) {
        val hasFav = programGuideManager.hasFavChannel()
        // Index 0 is never a default; the default is the first category after the leading entry
        // and any favourites. The list needs at least 2 entries, or 3 when favourites exist.
        var defCategory = uiCategoryList[1]
        if (hasFav) {
            defCategory = uiCategoryList[2]
        }
        Logger2.logger.setTag("loadepg") ;Logger2.logger.i("playDefaultCategoryChannel, $defCategory")

        livetvCategoryMenuView.setData(uiCategoryList)
        livetvCategoryMenuView.visibility = View.VISIBLE

        val line = programguideRoot.getCategoryChannel(categories, defCategory)
        programguideRoot.setPlayChannel(line)
        firstFocusLine = line

        programguideRoot.currentFocusChannel = line
        programguideRoot.setData(categories, this@LiveNewFragment)

        // Throws if the category has no channel, before playCategoryChannel can log the null case.
        playCategoryChannel(defCategory, line!!)

        updateScreenChannelInfo(line)

        programguideRoot.requestFocus()
    }

    private fun onMenuClickedLambda52(holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
    }

    private fun onBackLambda15(fragment: LiveNewFragment, holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
        // Throws if the recommend adapter is null or has no item at position 0.
        fragment.liveLineManager.setCurrentFocusChannel(fragment.livetvNewRecommendListAdapter?.getItemByPos(0)!!)
    }

    private fun onBackLambda14(fragment: LiveNewFragment, playingChannel: ChannelLine, holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
        // Clears guide focus so the recommend item keeps focus, and then the playing channel
        // becomes the current focus line.
        fragment.programguideRoot?.clearFocus()
        fragment.liveLineManager.setCurrentFocusChannel(playingChannel)
    }

    private fun onBackLambda12(holder: RecyclerView.ViewHolder) {
        holder.itemView.requestFocus()
    }

}
