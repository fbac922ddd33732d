package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.k0_2
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.Exposure
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.cache.VodManager
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import m4.l1_2
import m4.o_2
import timber.log.Timber

class LiveNewFragment : AbstractTabFragment(), ILivetvCategoryListener,
    IRequestDataCallback<UICategoryItem>, ProgramItemListener,
    l1_2.c_2, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>,
    GuideView.IGuideListener {

    companion object

    private var livetvNewRecommendList: HorizontalGridView? = null

    private var livetvNewRecommendListAdapter: RecommendAdapter? = null

    private var livetvNewRecommendListVisibleHelper: ItemVisibleHelper<ChannelLine>? =
        null

    private lateinit var programTitleView: TextView

    private lateinit var playInFullNotice: TextView

    internal lateinit var playInFullTime: TextView

    private lateinit var programDescView: TextView

    private lateinit var programGenreView: LinearLayout

    private val progressUpdateHandler: Handler

    private var chlLogoSize = -1

    private lateinit var viewTarget: CustomViewTarget<FrameLayout, Drawable>

    private var detailsRootSpacer: Space? = null

    private var player: o_2? = null

    private lateinit var player_view: StyledPlayerView

    private var programListScroll: Boolean = false

    private var focusProgram: Program? = null

    private var lastFocusRecomendRow: Boolean = false

    private val programGuideManager: ProgramGuideManager<Program>

    private var focusHelperView: View? = null

    private lateinit var adLayout: FrameLayout

    override fun onFocusCurrentCategory() {
        stopCountDown(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.livetv_new_fragment_v4, container, false)
        adLayout = view.findViewById(R.id.adlayout)
        // Loaded images become the ad layout's background. A failed or cleared load leaves the
        // current background unchanged.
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
                    // Only key-up events are handled here; key-down always falls through with
                    // false, so the focus move happens once per press, on release.
                    if (event != null && event.action == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            // Up goes to the recommend row when it is visible, otherwise to the
                            // top tab menu. The event is consumed in both cases.
                            val isNewRecommendVisible = livetvNewRecommendList?.isVisible == true
                            if (isNewRecommendVisible) {
                                livetvNewRecommendList?.requestFocus()
                            } else {
                                doFocuseOnTopTableMenu()
                            }
                            return true
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // Down moves into the guide only when it is visible and does not
                            // already hold focus. Otherwise false is returned so the default focus
                            // search runs.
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
        }
        programTitleView = view.findViewById<TextView>(R.id.livetv_details_program_title)

        playInFullNotice = view.findViewById<TextView>(R.id.livetv_details_fullscrren_notes)
        playInFullTime = view.findViewById<TextView>(R.id.livetv_details_fullscreen_in_time)
        programGenreView = view.findViewById<LinearLayout>(R.id.livetv_details_program_genre)
        livetvCategoryMenuView = view.findViewById(R.id.livetv_category_list)
        // The category menu starts hidden.
        livetvCategoryMenuView.visibility = View.GONE
        livetvCategoryMenuView.setCategoryMenuListener(this)
        programDescView =
            view.findViewById<TextView>(R.id.livetv_details_program_details)
        programguideRoot =
            view.findViewById<ChannelListView>(R.id.livetv_channel_listview)
        programguideRoot.setItemShowingListener(object : IItemShowing<ChannelLine> {
            override fun onItemShowing(item: ChannelLine, position: Int) {
                var favOffset = if (hasFavCategory()) 1 else 0
                // Category index as reported in exposure events. The lookup result drops 1, and
                // drops 1 more when a favourites category exists. For example, index 3 with
                // favourites gives position 1.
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
                            page = this@LiveNewFragment.javaClass.simpleName,
                            contentId = chl.bundleId ?: "",
                            positionInfo = posInfo,
                            contentTitle = chl.name,
                            contentType = "channel",
                            contentProvider = ""
                        )
                    }

                    12 -> {
                        val prompt = item.prompt
                        if (prompt == null) {
                            Timber.e(" on item showing but prompt is null.")
                            return
                        }
                        Exposure(
                            page = this@LiveNewFragment.javaClass.simpleName,
                            contentId = prompt.bundleId ?: "",
                            positionInfo = posInfo,
                            contentTitle = prompt.name,
                            contentType = prompt.promptType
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
                // While a channel focus move is still pending, key events are consumed so they
                // cannot act on a half-updated list. The one exception is when the adapter reports
                // the pending state needs resetting: it is cleared and the event passes through.
                if (programguideRoot.hasPendingFocusChannel()) {
                    if (programguideRoot.getMyAdapter().needResetPending()) {
                        Timber.i("livetv not ignore do reset pending")
                        programguideRoot.getMyAdapter().resetPendingFocusLine()
                        return false
                    }
                    Timber.i("livetv ignore ... key event,before pending task not done. ")
                    programguideRoot.printPending()
                    return true
                }
                return false
            }
        })
        k0_2.b(
            programguideRoot,
            true,
            false
        )

        k0_2.a(
            programguideRoot,
            true,
            false
        )

        // Both-edge alignment with a zero offset and items aligned at 50% keeps the focused row
        // centred. Near either end of the list the row sits against the edge instead.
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
        player = PlayerManager.getInstance().player

        livetvNewRecommendList = view.findViewById(R.id.livetv_new_recommend)
        // Reset first so the adapter stays null when the layout has no recommend list.
        livetvNewRecommendListAdapter = null
        livetvNewRecommendList?.apply {
            // Keeps up to four off-screen item views, so short scrolls reuse bound views without
            // rebinding.
            setItemViewCacheSize(4)
            val adapterInner = RecommendAdapter(requireContext(), listener = this@LiveNewFragment)
            livetvNewRecommendListAdapter = adapterInner
            adapter = livetvNewRecommendListAdapter
            livetvNewRecommendListVisibleHelper = ItemVisibleHelper(this@LiveNewFragment, false, 0, listenerName = "NewRecommend")
            k0_2.b(this, true, true)
            k0_2.a(this, false, false)
        }

        programguideRoot.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Any non-idle state, whether dragging or settling, counts as scrolling.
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
        // A null token removes every pending callback and message, so no progress update runs
        // against the destroyed view.
        progressUpdateHandler.removeCallbacksAndMessages(null)
        // The static reference is cleared so it does not keep the destroyed view hierarchy alive.
        if (ProgramsAdapter.staticPlayingItemView != null) {
            ProgramsAdapter.staticPlayingItemView = null
        }
    }

    override fun onFocusChannelPlayingProgramChanged(chl: ChannelLine, program: Program?) {
        Timber.tag("FP")
        // The program must not be null: it is dereferenced here, before the UI-ready check, so a
        // null throws even when the screen is gone.
        Timber.d("onFocusChannelPlayingProgramChanged ...." + program!!.displayTitle)
        // Skip the update when the fragment is leaving or detached; its views must not be touched
        // then.
        if (isRemoving || isDetached || context == null) {
            Timber.d("onFocusChannelPlayingProgramChanged -> ui not ready ")
            return
        }
        updateProgramDetails(program)
    }

    override fun onFocusProgramItem(
        view: View?,
        program: Program?,
        lostFocus: Boolean,
        line: ChannelLine?
    ) {
        super<ProgramItemListener>.onFocusProgramItem(view, program, lostFocus, line)
    }

    override fun onFocusProgramItemOuter(
        view: View?,
        data: Program,
        lostFocus: Boolean,
        line: ChannelLine,
        showScreenInfo: Boolean,
        playNow: Boolean
    ) {
        updateCurrentTimeIndicator(System.currentTimeMillis())
        // Everything below runs only when lostFocus is true. Otherwise the call just refreshes the
        // time indicator.
        if (lostFocus) {
            Timber.tag("LOSTFOCUS")
            Timber.i("onFocusProgramItemOuter, view:hasFocus: ${view?.hasFocus()},  focuse:${line.shortName()}")
            lastFocusRecomendRow = false

            if (playNow) {
                val manager = PlayerManager.getInstance()
                val program = getProgram(data, line)
                doPlay(manager, program, line.channel)
            }
            // With screen info the channel overlay is refreshed; without it only the category menu
            // is synced to the line's category.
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
        item: UICategoryItem?,
        promt: Program?,
        promptIdx: Int,
        line: ChannelLine?
    ) {
        super<ProgramItemListener>.onFocusPromt(item, promt, promptIdx, line)
    }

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
            val manager = PlayerManager.getInstance()
            doPlay(manager, getProgram(promt, chlline), chlline.channel)
        }
        // The logo size is resolved once, on first use; -1 marks it as not yet computed.
        if (chlLogoSize == -1) {
            chlLogoSize = UIUtils.getDp2pixSize(R.dimen.livetv_channel_logoview_w)
        }
        // The prompt's id is overwritten with its bundleId. bundleId must be non-null here and in
        // the lookups below, or this throws.
        promt.id = promt.bundleId!!
        // The focused prompt is recorded before the lookups below start. Each callback checks it
        // again with isFocusProgram, so a late reply for a prompt that has since lost focus is
        // dropped rather than overwriting the details shown.
        updateFocusProgram(promt)
        // The request manager is tied to this fragment's lifecycle, so image loads started from
        // the callbacks stop with it.
        val requestManager = Glide.with(this)
        if (promt.isChannel) {
            programGuideManager.getPromptChannelPlayingProgram(
                promt.bundleId!!,
                object : ICacheCallBack {
                    override fun dataOk(picklist: MutableList<*>, arg: MutableList<*>?) {
                        // Replies are applied only while the screen is alive and this prompt still
                        // has focus.
                        if (isScreenAlive()) {
                            if (isFocusProgram(promt, focusProgram)) {
                                // An empty result falls back to the prompt's own default details.
                                if (picklist.isEmpty()) {
                                    Timber.i("ondata ok but data is empty. ")
                                    updatePromptDefaultDetails(promt, requestManager)
                                } else {
                                    // Only the first result is used, and it must be a Channel or
                                    // the cast throws.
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
        } else if (promt.isVod) {
            VodManager.getInstance().getItem(promt.bundleId!!, object : ICacheCallBack {
                override fun dataOk(picklist: MutableList<*>, arg1: MutableList<*>?) {
                    if (isScreenAlive()) {
                        if (isFocusProgram(promt, focusProgram)) {
                            if (picklist.isEmpty()) {
                                updatePromptDefaultDetails(promt, requestManager)
                            } else {
                                // Only the first result is used, and it must be a Program or the
                                // cast throws.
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
            // A prompt that is neither a channel nor a VOD is shown from its own data straight
            // away, with no lookup.
            updatePromptDefaultDetails(promt, requestManager)
        }
        // The category menu is updated at once, without waiting for either lookup to finish.
        livetvCategoryMenuView.updateSelectedCategory(cate)
    }

    override fun onHavInteraction(line: ChannelLine?) {
        super<ProgramItemListener>.onHavInteraction(line)
    }

}
