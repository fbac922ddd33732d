package com.ralsadex.tv.tclchannel.ui.live

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ViewHolderTask
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.Click
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m4.l1_2
import timber.log.Timber

class LiveNewFragment: AbstractTabFragment(), ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener, l1_2.c_2, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    lateinit var errorMessage: TextView
    lateinit var doingProgress: View
    lateinit var livetvCategoryMenuView: LivetvCategoryVerticalGridView
    lateinit var programDetailsTime: TextView

    lateinit var programguideRoot: ChannelListView
    lateinit var chlLogo: ImageView
    lateinit var genreSapcer: View

    private var hasDoFocusOnTopTableMenu = false
    private var livetvNewRecommendList: HorizontalGridView? = null
    private var uiCategoryList: MutableList<UICategoryItem> = mutableListOf()
    private var livetvNewRecommendListAdapter: RecommendAdapter? = null

    val programGuideManager: ProgramGuideManager<Program> = ProgramGuideManager()

    private var lastFocusRecomendRow = false
    private var hasGotoFullPlay = false
    private var goInleftSideMenu = false

    private var currentState: State = State.INIT

    private var channleBundleId: String? = null
    private var channleUiId: String? = null
    private var lastUpdateTime: Long = 0
    private var  currentClickProgram: Program?=null

    private var liveLineManager: LiveLineManager = LiveLineManager()

    val requestDataExceptionHandler =
            CoroutineExceptionHandler { _, throwable ->
                Timber.e("requestData exception  Handler message:" + throwable.localizedMessage)
            }
    /**
     * Focus is cleared from the grid and the recommend list so it stays on the top menu. The
     * countdown is stopped so it cannot jump to full screen afterwards.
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

    override fun getItemForAdapterPos(position: Int): ChannelLine? {
        return livetvNewRecommendListAdapter?.getItemByPos(position)
    }

    override fun getListView(): BaseGridView {
        // This throws if the recommend list has not been set.
        return livetvNewRecommendList!!
    }

    fun isDataIsInvalid(): Boolean {
        val needGetDataFromNetwork = programGuideManager.isNeedGetDataFromNetwork(lastUpdateTime)
        Timber.i("data is  invalid ?:$needGetDataFromNetwork")
        return needGetDataFromNetwork
    }

    /**
     * Returns true only when back is consumed by moving focus; false lets the caller handle it.
     * Checks run in order: category menu, recommend list, program grid, then the top menu
     * fallback.
     */
    override fun onBack(): Boolean {
        if(currentState !=State.Content ) {
            Timber.d(" onBack currentState:$currentState ")
            return false
        }
        Timber.d(" category: focus: ${livetvCategoryMenuView.hasFocus()},  grid:${programguideRoot.hasFocus()} ")
        // With fewer than two categories there is no menu to step through, so back is not
        // consumed.
        if(uiCategoryList.size<=1){
            Timber.i(" back, category data wrong.")
            return false
        }
        // Back inside the expanded category menu collapses it and re-applies the selected category
        // as if it were clicked.
        if(livetvCategoryMenuView.hasFocus()){
            livetvCategoryMenuView.setExpendState(false)
            onMenuClicked( livetvCategoryMenuView.getSelectedCategory())
            livetvCategoryMenuView.updateSelectedCategory( livetvCategoryMenuView.getSelectedCategory())
            Timber.i(" back, category has focus, do click category.")
            return true
        }
        goInleftSideMenu = false
        var playing: ChannelLine? = liveLineManager.playingChannel
        val playingRecommend = playing?.isRecommendV2Row
        Timber.i("playing is:${playing?.lineId},type:${playing?.type}  focus:${liveLineManager.focusLine?.lineId},type:${liveLineManager.focusLine?.type}")
        if(livetvNewRecommendList?.hasFocus() == true){
            if(playingRecommend==true){
                // Non-null is proven here because playingRecommend is true only when playing
                // exists.
                if(  isRecommendPlayingHasFocus(playing!!)){
                    // The lite flavor has no top menu to move to, so back falls through to the
                    // caller.
                    if(FlavorConstants.IS_LITE)return  false
                    if(livetvCategoryMenuView.hasFocus()){
                        livetvCategoryMenuView.clearFocus()
                    }
                    livetvCategoryMenuView.setExpendState(false)
                    doFocuseOnTopTableMenu()
                    return true
                }
                else{
                    // Focus is elsewhere in the recommend row, so it returns to the playing item
                    // first.
                    val p = liveLineManager.findRecommendIndex(playing!!)
                    livetvNewRecommendList?.setSelectedPosition(p, object : ViewHolderTask() {
                        override fun run(viewHolder: RecyclerView.ViewHolder?) {
                            viewHolder?.itemView?.requestFocus()
                        }
                    })
                    return true
                }
            }
            else{
                // When the playing line is not a recommend line, the first item is the last stop
                // before the top menu.
                if(isFocusFirstRecommendItem()){
                    if(!FlavorConstants.IS_LITE){
                        doFocuseOnTopTableMenu()
                        Timber.i("playing not recommend and recommend has focus, back to top")
                        return true
                    }
                    else return false
                }
                else{
                    livetvNewRecommendList?.setSelectedPosition(0, object : ViewHolderTask() {
                        override fun run(viewHolder: RecyclerView.ViewHolder?) {
                            viewHolder?.itemView?.requestFocus()
                        }
                    })
                    return true
                }
            }
        }
        if(programguideRoot.hasFocus()){
            if(playingRecommend==true){
                val p = liveLineManager.findRecommendIndex(playing!!)
                // move focus onto the playing recommend item and fold the category menu
                livetvNewRecommendList?.setSelectedPosition(p, object : ViewHolderTask() {
                    override fun run(viewHolder: RecyclerView.ViewHolder?) {
                        viewHolder?.itemView?.requestFocus()
                        livetvCategoryMenuView.setExpendState(false)
                    }
                })
                return  true
            }else{
                // If the playing line already has focus, the next step up is the recommend list,
                // but only when it is visible.
                if(programguideRoot.isPlayingHasFocus()){
                    Timber.i(" playing has focus. try focus  recommend list")
                    if(livetvNewRecommendList != null && livetvNewRecommendList!!.visibility == View.VISIBLE){
                        livetvNewRecommendList?.setSelectedPosition(0, object : ViewHolderTask() {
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
                    // Otherwise it brings the playing channel into view in the grid before leaving
                    // it.
                    Timber.i(" playing not focus. try focus  playing program list")
                    val chl = liveLineManager.playingChannel
                    Timber.i("request playing focus. scroll to channel.  ${chl?.shortName()}")
                    programguideRoot.requestFocus()
                    programguideRoot.scrollToChannel(chl!!)
                    livetvCategoryMenuView.setExpendState(false)
                    return true
                }
            }
        }
        Timber.i("FIXME,recommend list  not focus , program list not focus, on back.")
        if(FlavorConstants.IS_LITE)return  false
        else {
            doFocuseOnTopTableMenu()
            return true
        }

    }


    override fun onClickProgramItemOuter(v: View, data: Program, isSchedule: Boolean, chl: ChannelLine, menuIndex: Int) {
        Timber.i("onClickProgramItemOuter -> "+ Gson().toJson(data)+",")
        lastFocusRecomendRow = false
        if (isSchedule) {
            val schedLite = data.program
            if (schedLite == null) {
                Timber.w("Unable to open schedule!")
                return
            }
            Timber.d("onScheduleClicked , start full screen. " + Gson().toJson(chl.channel?.shortName()))
            Timber.d("onScheduleClicked , start full screen. " + Gson().toJson(data.toShortString()))
            val channel = chl.channel
            if (channel != null) {
                // Worked example: an index of 4 with a favourites category gives 4-1-1 = 2 as the
                // logged item position.
                val findCategoryIndex = findCategoryIndex( chl.cate)-1
                val offest = hasFavCategory()
                val itemIndex= findCategoryIndex-if(offest)1 else 0
                // When no menu index is given, -1 is logged as the row.
                val row = if(menuIndex!=-1)programguideRoot.findNearbyCategoryLine( menuIndex) else -1
                val params = packageEventPosInfo(chl.cate.name,itemIndex,row)
                IdeoApp.LogFireHoseEvent(Click("LiveNewFragment", channel.bundleId ?: "", params,channel.name,"channel",""))
            }
            playProgramGoFullScreen(
                schedLite,
                1,chl,false
            )
        } else{
           // A non-schedule click does not open the player; it restarts the auto full-screen
           // countdown.
           startDoCountDown()
        }
    }

    override fun onClickPromptOuter(cate: UICategoryItem, promt: Program, menuIndex: Int, chlLine: ChannelLine) {
        // The flag and click time are recorded, and the countdown is stopped, before the player
        // starts, so a pending countdown cannot also open full screen.
        hasGotoFullPlay = true;
        Constants.setLivetvClickTime(System.currentTimeMillis())
        stopCountDown(true)
        currentClickProgram = chlLine.prompt
        val offest = if(hasFavCategory())1 else 0
        val find = findCategoryIndex(cate)-1-offest
        val params = packageEventPosInfo(cate.name,find,menuIndex)
        IdeoApp.LogFireHoseEvent(Click("LiveNewFragment", promt.bundleId ?: "", params,promt.name,promt.promptType))
        // From here on bundleId must be non-null. It becomes the program id and, for non-channel
        // prompts, the intent data URI.
        promt.setId(promt.bundleId!!)
        // Channel prompts start with playing type 1 and banner/switch extras, and are cached for
        // history. Other prompts use type 2 with the bundle id as the data URI.
        val intent = if(promt.isChannel){
            Timber.i("onClickPrompt:"+Gson().toJson(promt)+" , "+ Gson().toJson(cate)+"," + hasGotoFullPlay)
            // For type 12 lines the displayed channel name comes from the prompt title.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // An empty bundle id is normalised to null. Both keys are removed after reading, so a
            // recreated fragment does not apply them again.
            channleBundleId = it.getString("param2", null)
            channleUiId = it.getString("chl_ui_id")
            if(TextUtils.isEmpty(channleBundleId))
                channleBundleId = null
            it.remove("param2")
            it.remove("chl_ui_id")
            Timber.i("onCreate ->  bundle: #${channleBundleId} ")
        }
        context?.let {
            // The category listener is registered only if TalkBack is on at creation time.
            if(TalkBackManager.isTalkBackEnabled(it)){
                TalkBackManager.getTalkBackManager()?.setLivetvCategoryListener(this)
            }
        }
    }

    /**
     * Returns a Job so the caller can cancel a pending auto full-screen; it runs in
     * lifecycleScope, so it also ends when the fragment is destroyed. The duration is in seconds,
     * so a duration of 5 waits 5000 ms.
     */
    fun countDown(currentClickChannel: Channel?, epgProgram: Program,duration:Int): Job {
        // Captures the playing channel now so that after the delay it can be checked against
        // whatever is playing then.
        val playingRef = programguideRoot.getPlayingChannel()
        Timber.i("count down : $duration")
        return lifecycleScope.launch{
            delay(duration*1000L)
            val playing = programguideRoot.getPlayingChannel()
            // This is an identity check. Any other channel object playing, or focus in the
            // recommend list, skips the full-screen jump.
            if(playing!==playingRef || livetvNewRecommendList?.hasFocus()==true){
                Timber.i("changed playing channel. or recommend list has focus. do nothing.")
                return@launch
            }
            Timber.i("do hide viewpager.")
            goInleftSideMenu = false

            Timber.d("onScheduleClicked ,  play program full screen. " + Gson().toJson(epgProgram.toShortString()))
            playingRef?.let {
                playProgramGoFullScreen(
                    epgProgram,
                    1,it,false
                )
            }
        }
    }


}
