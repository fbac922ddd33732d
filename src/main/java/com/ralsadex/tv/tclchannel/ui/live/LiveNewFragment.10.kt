package com.ralsadex.tv.tclchannel.ui.live

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger2

class LiveNewFragment : AbstractTabFragment(), ILivetvCategoryListener,
    IRequestDataCallback<UICategoryItem>, ProgramItemListener, m4.l1.c,
    IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>, GuideView.IGuideListener {

    // Visual properties
    private lateinit var programDescView: TextView
    private lateinit var programTitleView: TextView
    private lateinit var programGenreView: LinearLayout
    lateinit var chlLogo: ImageView
    lateinit var doingProgress: View
    lateinit var errorMessage: TextView
    lateinit var genreSapcer: View
    lateinit var livetvCategoryMenuView: LivetvCategoryVerticalGridView
    lateinit var programDetailsTime: TextView
    lateinit var programguideRoot: ChannelListView
    private var livetvNewRecommendList: HorizontalGridView? = null

    sealed class State {
        object INIT : State()
        object Loading : State()
        object Content : State()
        data class Error(val errorMessage: String?) : State()
    }

    private var currentState: State = State.INIT

    private var hasLoadData: Boolean = false

    private var isNeedStopUpdateUI: Boolean = false

    private var goInleftSideMenu: Boolean = false

    val programGuideManager: ProgramGuideManager<Program> = ProgramGuideManager()

    private var channleUiId:String?=null
    private var channleBundleId:String?=null


    private var lastFocusRecomendRow = false
    private var player : m4.o? = null

    private var livetvNewRecommendListAdapter: RecommendAdapter? = null
    private var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>? = null

    override fun onTabFragmentVisibilityChanged(visible: Boolean) {
        super.onTabFragmentVisibilityChanged(visible)
        if (!visible) {
            isNeedStopUpdateUI = true
            // The lateinit check avoids an UninitializedPropertyAccessException when visibility
            // changes before the views are bound.
            if (this::programguideRoot.isInitialized) {
                programguideRoot.stopUpdate()
            }
            livetvNewRecommendList?.apply {
                // Playing updates are stopped only while the recommend row is shown.
                if (visibility == View.VISIBLE) {
                    livetvNewRecommendListAdapter?.stopNewRecomendPlayingUpdate(this)
                }
            }
            livetvNewRecommendListVisibleHelper?.onViewGone(true)
        }

        Logger2.instance.d("onTabFragmentVisibilityChanged  : visible:$visible")
    }

    private val requestDataExceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable -> setState(State.Error(throwable.message)) }

    /**
     * request items data and manage the UI state
     */
    fun refreshUIByLoadingData() {
        stopCountDown(true)
        setState(State.Loading)
        // Failures from the request end up in the handler, which turns them into an Error state;
        // the Main dispatcher keeps setState on the UI thread.
        CoroutineScope(Dispatchers.Main + requestDataExceptionHandler).launch {
            programGuideManager.requestingProgramGuideDataFromCategory(this@LiveNewFragment)
        }
    }

    override fun resetCountDown() {
        startDoCountDown()
    }



 /**
  * Focus goes to the playing channel after a click, to the recommend row if it had focus last and
  * is visible, and otherwise to the expanded category menu.
  */
 override fun restoreFocus(byClick: Boolean) {
     Logger2.instance.log("LOSTFOCUS")
     Logger2.instance.e("restoreFocus global focus back to fragment.lastFocusRecomendRow: $lastFocusRecomendRow. byClick:=$byClick $goInleftSideMenu ")
     goInleftSideMenu = false
        if (byClick) {
            lastFocusRecomendRow = false
            val channel = programguideRoot.playingChannel
            programguideRoot.requestFocus()
            Logger2.instance.log("LOSTFOCUS")
            Logger2.instance.e("restoreFocus global focus  by click ...  want:${channel?.shortName()}")
            focusAndSelectionPlayChannel(channel!!)
        } else if (lastFocusRecomendRow && livetvNewRecommendList?.visibility == View.VISIBLE) {
            livetvNewRecommendList?.run {
                requestFocus()
            }
        } else {
            Logger2.instance.log("LOSTFOCUS")
            Logger2.instance.i("list category  requestFocus end")
                lastFocusRecomendRow = false
            stopCountDown(true)
            livetvCategoryMenuView.setExpendState(true)
            livetvCategoryMenuView.run {
                requestFocus()
            }
        }
    }



    fun setState(state: State) {
        // Objects compare by identity and Error is a data class compared by message, so repeating
        // Loading, or an Error with the same message, is ignored and does not show a second
        // dialog.
        if (currentState == state) {
            Logger2.instance.i("new State is same ignore. $state")
            return
        }
        currentState = state
        // These three views are hidden first; each branch then shows only what its state needs.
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
        // The else branch covers both INIT and Loading.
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

                CommDialog(false).apply {
                    message = this@LiveNewFragment.getString(R.string.livetv_error_no_data_load)
                    // Inside apply, this refers to the CommDialog, so the runnable removes the
                    // dialog itself from the parent fragment manager.
                    runnable = Runnable { this@LiveNewFragment.parentFragmentManager.beginTransaction().remove(this).commit() }
                }.let { dialog -> UIUtils.noExceptionShowDialog(parentFragmentManager, dialog, "network_err") }
                // INVISIBLE keeps the layout space, so the guide does not shift when content comes
                // back.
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
                // Loading clears the loaded flag so the next successful load counts as fresh data.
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

    override fun switchToProgramWithBundleId(bundleId: String?, id: String?) {
        Logger2.instance.d("response sswitchToProgramWithBundleId: $bundleId")
        // A null argument leaves the stored id unchanged.
        bundleId?.let {
            channleBundleId = it
            Logger2.instance.i("response switch bundle program: $channleBundleId")
        }
        id?.let {
            channleUiId = it
        }
    }

    companion object {
    }



}
