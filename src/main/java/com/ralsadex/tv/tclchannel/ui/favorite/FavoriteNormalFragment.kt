/*
 * Shows the user's favorite channels and VOD titles in a four-column leanback grid, with a video
 * preview and a details panel, or an empty tip with a go-home button when there are none. On each
 * resume, requestData turns the FavoriteData given through setFavoriteData into id-keyed maps and
 * compares them with FavoriteManager's lists. It then either prunes the current list in place or
 * reloads everything by bundle id on an IO coroutine. The finished list is posted to
 * mHybridListData, whose observer rebuilds the grid. Focusing a cell posts its channel or program
 * to mChannelCardData or mVodCardData, whose observers start a preview with an optional countdown.
 * When the countdown ends or a cell is clicked, PlayerActivity or VodActivity is started, and
 * trackEvent and resetTrackEvent pair the preview start and end analytics events.
 */
package com.ralsadex.tv.tclchannel.ui.favorite

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.get
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.Presenter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewStart
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewStart
import com.ralsadex.tv.tclchannel.copyFrom
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.components.VideoPreviewView
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import java.util.LinkedList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber

/**
 * Registered as the countdown listener of mVideoPreviewView in onCreateView, so onCountDownEnding
 * runs when a preview countdown runs out.
 */
class FavoriteNormalFragment : MenuLaunchableFragment(), TCountDown.Listener{

    /**
     * DRM data of the last focused cell, set by the focus listener and passed as "Key_drm" to
     * whichever activity starts next; focusing an offline cell does not clear it.
     */
    private var drm: Drm? = null
    private lateinit var mDetailsView: FavoriteVodDetailsView
    /**
     * Set only through setFavoriteData; while it is null, requestData does nothing, so it must be
     * set before onResume for the grid to load.
     */
    private var mFavoriteData: FavoriteFragment.FavoriteData? = null
    /**
     * EPG program of the focused channel, filled in later by getChannelProgram. It is nulled on
     * every channel focus, so a launch attempted before the program arrives is refused with a log
     * line.
     */
    var mChannelProgram: Program? = null
    /**
     * VOD being previewed; onChannelPreview and onVodPreview keep exactly one of this and
     * mChannelCard non-null, so requestData can restart the right preview.
     */
    private var mVodProgram: Program? = null
    var mNormalEmptyContainer: LinearLayoutCompat?= null
    var mGridView: FavoriteVerticalGridView?= null
    private var mNormalEmptyHome: ImageView? = null
    var mParentActivity: MainActivity? = null
    private var mNormalEmptyContent: TextView?= null
    private var mNormalEmptyTipContainer: LinearLayoutCompat?=null
    val mChannelCardData = MutableLiveData<Channel>()
    lateinit var mVideoPreviewView: VideoPreviewView
    /**
     * Either "channel" or "vod", set by the focus listener; onCountDownEnding reads it to choose
     * which card to play.
     */
    var mCurrentType = "channel"
    val mVodCardData = MutableLiveData<Program>()
    /**
     * Grid index that updateFocus scrolls to; set from the selected cell or from the entry whose
     * id matches mPlayedProgramId.
     */
    var position: Int? = 0
    /**
     * Bundle id of the last item launched, so the grid can scroll back to it after a refresh; "-1"
     * until something is launched.
     */
    var mPlayedProgramId = "-1"
    var isFromNav = true
    /**
     * True after requestData changed the list; the next selection at position 0 then rebinds the
     * cells and scrolls back to the played item instead of storing 0 as the position.
     */
    var dataRefreshed = false
    private var favoriteManager: FavoriteManager? = null

    /**
     * Posting here, from requestData or loadHybridData, is what rebuilds the grid; onKeyDown also
     * reads it to tell whether the grid or the empty tip is on screen.
     */
    val mHybridListData = MutableLiveData<LinkedList<FavoriteFragment.HybridObject>>()
    /**
     * Backing list of the grid. The same instance is posted to mHybridListData, so edits to it are
     * also seen through mHybridListData.value.
     */
    val mHybridList = LinkedList<FavoriteFragment.HybridObject>()
    /**
     * Scratch list in requestData: it starts with every FavoriteManager entry and ends with only
     * those whose ids are not yet in mHybridList.
     */
    private val awsList = LinkedList<FavoriteFragment.HybridObject>()
    /**
     * Scratch copy of every FavoriteManager entry; its size is compared with mHybridList to detect
     * removed favorites.
     */
    private val temp = LinkedList<FavoriteFragment.HybridObject>()
    /**
     * Channel favorites from mFavoriteData, keyed by id; loadHybridData reads the stored time and
     * title from this map and from mVodFavMap.
     */
    val mChannelFavMap = mutableMapOf<String, FavoriteFragment.OrderObject>()
    val mVodFavMap = mutableMapOf<String, FavoriteFragment.OrderObject>()
    private var chlFavList: List<FavoriteManager.Fav> = mutableListOf()
    private var vodFavList: List<FavoriteManager.Fav> = mutableListOf()
    private var mChannelCard: Channel? = null
    /**
     * Whether the next preview started by the card observers runs the countdown; cancelCountDown
     * clears it and resetCountDown sets it.
     */
    private var needCountDown = true
    /**
     * Item whose preview-start event was logged and whose end event is still due; trackEvent and
     * resetTrackEvent keep at most one of this and currentPreviewChannel set.
     */
    private var currentPreviewProgram: Program? = null
    private var currentPreviewChannel: Channel? = null

    override fun backFromMenu(fromBack: Boolean) {
    }

    override fun onBack(): Boolean {
        return false
    }

    /**
     * The isInitialized check lets this run before onCreateView. The flag is cleared either way,
     * so later previews start without a countdown.
     */
    override fun cancelCountDown() {
        if (::mVideoPreviewView.isInitialized) {
            mVideoPreviewView.cancelCountDown()
            Timber.i("cancel down in fav normal.")
        }
        needCountDown = false
    }

    override fun focusOnTopTableMenu() {

    }

    override fun goToMenu(position: Int) {
    }

    /**
     * A VOD card goes straight to playback. A channel plays only if its EPG program has arrived
     * and has the focused card's bundle id; otherwise the ending is logged and ignored.
     */
    override fun onCountDownEnding() {
        if(mCurrentType == "vod"){
            mVodCardData.value?.let {
                startVodPlaybackActivity(it)
            }
        }else if(mCurrentType == "channel"){
            mChannelCardData.value?.let{
                if(mChannelProgram == null){
                    Timber.tag(TAG)
                    Timber.e("get favorite normal channel exception")
                    return
                }
                if (it.bundleId != mChannelProgram!!.bundleId) {
                    Timber.tag(TAG)
                    Timber.e("get favorite normal channel error")
                    return
                }
                // Remembering the id lets onItemSelectedCurrent scroll back to this channel when
                // the user returns.
                mPlayedProgramId = mChannelProgram!!.bundleId!!
                // If the preview already converted the channel's stream URL but the EPG program
                // still has the raw one, the converted media is copied over so the player receives
                // it.
                if (mChannelProgram != null && mChannelProgram!!.notConvertedUrl() && it.isConvertedUrl) {
                    mChannelProgram!!.isConvertedUrl = true
                    mChannelProgram!!.media = it.media
                }
                // The extras match the click path in the grid listener, so both routes start the
                // player with the same data.
                val playerIntent = Intent(requireContext(), PlayerActivity::class.java)
                playerIntent.putExtra("key_program", mChannelProgram)
                playerIntent.putExtra("Key_drm", drm)
                playerIntent.putExtra("key_playing_type", 1)
                playerIntent.putExtra("key_switch", "1")
                startActivity(playerIntent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast throws if this fragment is hosted by any activity other than MainActivity.
        mParentActivity = requireActivity() as MainActivity
        val view = inflater.inflate(R.layout.fragment_favorite_normal, container, false)
        mNormalEmptyTipContainer =view.findViewById(R.id.normal_empty_tip_container)
        mNormalEmptyContainer =
            view.findViewById(R.id.normal_empty_gohome_container)
        mNormalEmptyHome = view.findViewById(R.id.normal_empty_home)
        mNormalEmptyContent = view.findViewById(R.id.normal_empty_home_content)
        mVideoPreviewView = view.findViewById(R.id.favorite_video_preview_view)

        mGridView = view.findViewById<FavoriteVerticalGridView>(R.id.favorite_gridview).also {
            it.setCallback(mGridViewCallback)
        }
        favoriteManager = FavoriteManager.instance
        mDetailsView = view.findViewById(R.id.favorite_vod_details_view)
        mVideoPreviewView.setCountDownListener(this)

        // Focus turns the go-home text and icon blue; losing focus turns them back to white.
        mNormalEmptyContainer?.setOnFocusChangeListener { _, hasFocus ->
            mNormalEmptyContent?.setTextColor(
                resources.getColor(
                    if(hasFocus)  R.color.blue_color else  R.color.white, null
                )
            )
            mNormalEmptyHome?.setColorFilter(resources.getColor(if(!hasFocus) R.color.white else R.color.blue_color, null))
        }
        mNormalEmptyContainer?.setOnClickListener {
            Timber.d(
                " favorite normal go home"
            )
            mParentActivity?.enterMoviesFromFavorite()
        }
        return view
    }

    /**
     * Detaching the countdown listener keeps a late countdown end from calling back into a
     * destroyed fragment. The channel observer is removed by viewLifecycleOwner when the view is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mVideoPreviewView.isInitialized) {
            mVideoPreviewView.cancelCountDown()
            mVideoPreviewView.setCountDownListener(null)
        }
        needCountDown = false

        mVodCardData.removeObserver(mVodCardDataObserver)
        mHybridListData.removeObserver(mHybridDataObserver)
    }

    /**
     * Handles only key-down events, and only while the list is empty, meaning the empty tip is
     * shown; with items present, mGridViewCallback handles the keys.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        val hybridList = mHybridListData.value
        if (hybridList != null && mHybridListData.value!!.size > 0) {
            return false
        }
        // Right while the nav menu has focus calls navMenuToggle(false, 30); left on the go-home
        // button while the menu lacks focus calls it with true.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (mParentActivity!!.isMenuHasFocus()) {
                mParentActivity!!.navMenuToggle(false, 30)
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> if (mNormalEmptyContainer?.hasFocus() == true && !mParentActivity!!.isMenuHasFocus()) {
                mParentActivity!!.navMenuToggle(true, 30)
                return true
            }
        }
        return false
    }

    /**
     * Pauses the preview and logs the end event of any open preview; onResume reloads the data and
     * restarts the preview.
     */
    override fun onPause() {
        super.onPause()
        mVideoPreviewView.onPause()
        resetTrackEvent()
    }

    /**
     * Data is reloaded on every resume, so favorites changed elsewhere, for example in the player,
     * appear on return.
     */
    override fun onResume() {
        super.onResume()
        requestData()
    }

    /**
     * The observers are bound to the view lifecycle, so they stop when the view is destroyed even
     * if the fragment lives on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mChannelCardData.observe(viewLifecycleOwner,mChannelCardDataObserver)
        mVodCardData.observe(viewLifecycleOwner,mVodCardDataObserver)
        mHybridListData.observe(viewLifecycleOwner,mHybridDataObserver)
    }

    override fun resetCountDown() {
        if (::mVideoPreviewView.isInitialized) {
            mVideoPreviewView.resetCountDown()
        }
        needCountDown = true
    }

    /**
     * needCountDown is read when the value is delivered, not when it was posted, because postValue
     * delivers later on the main thread.
     */
    private val mChannelCardDataObserver = Observer<Channel> {
        onChannelPreview(it, needCountDown)
        Timber.i("start preview with $needCountDown")
    }

    private val mVodCardDataObserver = Observer<Program> {
        onVodPreview(it, needCountDown)
        Timber.i("start preview with $needCountDown")
    }
    /**
     * Rebuilds the grid adapter on every post. An empty or null list switches to the empty tip.
     */
    private val mHybridDataObserver = Observer<LinkedList<FavoriteFragment.HybridObject>>{
        if (it == null || it.isEmpty()) {
            Timber.d("favorite vod is null")
            showEmptyTip()
            return@Observer
        }
        // Four columns; the row and column arithmetic in mGridViewCallback depends on this width.
        showDataUi()
        mGridView?.setNumColumns(4)
        // A new adapter is built on every post; its focus listener feeds the card LiveData that
        // starts previews.
        val hybridObjectAdapter = ArrayObjectAdapter(HybridFavoriteGridPresenter())
        val itemBridgeAdapter = object :
            FavoriteItemBridgeAdapter(hybridObjectAdapter, false) {
            override fun getOnItemFocusChangedListener()  = object : FavoriteItemBridgeAdapter.OnItemFocusChangedListener {
                @SuppressLint("SetTextI18n")
                override fun onItemFocusChanged(
                    view: View?,
                    itemViewHolder: Presenter.ViewHolder?,
                    item: Any?,
                    hasFocus: Boolean,
                    position: Int
                ) {
                    // Only gaining focus matters; losing focus leaves the current preview running.
                    if (!hasFocus) {
                        return
                    }
                    if(item !is FavoriteFragment.HybridObject){
                        return
                    }
                    // Offline entries, built in loadHybridData for ids the server did not return,
                    // show only their title and stop the countdown so nothing is launched.
                    if(item.isOfflineItem){
                        mDetailsView.setInfo(item.title,"","",null,null)
                        mVideoPreviewView.cancelCountDown()
                        return
                    }
                    // An entry carries either a program or a channel; the type set here decides
                    // what onCountDownEnding plays.
                    item.program?.let {
                        drm = it.drm
                        mVodCardData.postValue(it)
                        mCurrentType = "vod"
                    }
                    item.channel?.let {
                        // Clearing the EPG program makes launches wait until getChannelProgram,
                        // called through the channel observer, stores the program for this
                        // channel.
                        mChannelProgram = null
                        drm = it.drm
                        mChannelCardData.postValue(it)
                        mCurrentType = "channel"
                    }
                }
            }
            override fun getOnItemViewClickedListener()  = object : FavoriteItemBridgeAdapter.OnItemViewClickedListener {
                override fun onItemClicked(
                    view: View?,
                    itemViewHolder: Presenter.ViewHolder?,
                    item: Any?,
                    position: Int
                ) {
                    // Clicking a VOD opens its details page rather than playback. Clicking a
                    // channel starts the player after the same checks as onCountDownEnding. An
                    // offline entry has neither, so a click does nothing.
                    if (item is FavoriteFragment.HybridObject) {
                        item.program?.let {
                            startVodDetailActivity(it)
                        }
                        item.channel?.let {
                            if(mChannelProgram == null){
                                Timber.tag(TAG)
                                Timber.e("get favorite normal channel exception")
                                return
                            }
                            if (it.bundleId != mChannelProgram!!.bundleId) {
                                Timber.tag(TAG)
                                Timber.e("get favorite normal channel error")
                                return
                            }
                            mPlayedProgramId = mChannelProgram?.bundleId!!
                            val intent =
                                Intent(requireContext(), PlayerActivity::class.java)
                            mChannelProgram?.channelName = it.chlname
                            if (mChannelProgram != null && mChannelProgram!!.notConvertedUrl() && it.isConvertedUrl) {
                                mChannelProgram?.isConvertedUrl = true
                                mChannelProgram?.media = it.media
                            }
                            intent.putExtra("key_program", mChannelProgram)
                            intent.putExtra("Key_drm", drm)
                            intent.putExtra("key_playing_type", 1)
                            intent.putExtra("key_switch", "1")
                            startActivity(intent)
                        }
                    }
                }

            }
        }
        mGridView?.adapter = itemBridgeAdapter
        // 2 is leanback's medium zoom factor, and false turns off the dimmer.
        FocusHighlightHelper.setupBrowseItemFocusHighlight(itemBridgeAdapter, 2, false)
        // Items are added after the adapter is attached, so the grid binds them right away.
        hybridObjectAdapter.addAll(0, it)
        mParentActivity!!.navMenuToggle(false, 30)

    }
    /**
     * Returning true consumes the key; false lets the grid move focus as usual.
     */
    private val mGridViewCallback = object : FavoriteVerticalGridView.OnGridViewCallback {
        override fun onItemSelected(position: Int, keyCode: Int): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    mHybridListData.value?.let {
                        // Down pressed in the row above a short last row, from a column that row
                        // lacks, sends focus to the last child view. Example: with 10 items,
                        // totalRow is 2 and reminder is 2; at position 7, currentRow is 1 and the
                        // column is 3, and 3 + 1 > 2, so focus jumps to the last child.
                        val totalRow = it.size / 4
                        val reminder = it.size % 4
                        val currentRow = position / 4
                        val currentRamainder = position % 4
                        val shouldFocused =
                            (currentRamainder != 0) && (totalRow - 1 == currentRow) && (currentRamainder + 1 > reminder) && (reminder != 0)
                        if (shouldFocused) {
                            mGridView?.apply {
                                val vvh = this[childCount - 1]
                                vvh.requestFocus()
                            }
                        }
                    }
                    return false
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Column 0 is the left edge, so left there opens the nav menu instead of
                    // staying in the grid.
                    if (position % 4 == 0) {
                        mParentActivity!!.navMenuToggle(true, 30)
                        isFromNav  = true
                        return true
                    }
                    return false
                }

                else -> return false
            }
        }

        // After a refresh, the first selection reported is position 0. That report rebinds all
        // cells and scrolls back to the played item instead of being stored. If no id matches,
        // updateFocus scrolls to the position kept from before.
        override fun onItemSelectedCurrent(position: Int) {
            if (position == 0 && dataRefreshed) {
                // The rebind is posted so it runs after this selection callback returns.
                Handler().post {
                    mGridView?.adapter?.notifyItemRangeChanged(0, mHybridList.size)
                }
                for (index in mHybridList.indices) {
                    if (mHybridList[index].id == mPlayedProgramId) {
                        this@FavoriteNormalFragment.position = index
                        updateFocus()
                    }
                }
                updateFocus()
            } else {
                // Any other selection ends the refresh state and records the position for the next
                // updateFocus.
                dataRefreshed = false
                this@FavoriteNormalFragment.position = position
            }
        }
    }

    /**
     * Clamps the target to the last index: position 9 with 6 items scrolls to 5. runOnUiThread
     * allows calls from any thread, and nothing happens while the fragment is detached.
     */
    fun updateFocus() {
        activity?.runOnUiThread {
            if (position!! < mHybridList.size) {
                mGridView?.smoothScrollToPosition(
                        position!!
                )
            } else {
                mGridView?.smoothScrollToPosition(
                        mHybridList.size - 1
                )
            }
        }
    }

    /**
     * Marks playback as started in Constants and remembers the id for scrolling back. bundleId
     * must be non-null, or the !! throws.
     */
    private fun startVodPlaybackActivity(mCurrentProgram: Program) {
        Constants.setPlayed(true)
        mPlayedProgramId = mCurrentProgram.bundleId!!
        if (mCurrentProgram.bundleId == null) {
            Timber.d("program bundledId == null, use program_id:" + mCurrentProgram.id)
        }
        continuePlaybackActivity(mCurrentProgram,"")
    }


    /**
     * Starts PlayerActivity for a VOD with a request code. A null indexInfo leaves the index extra
     * out; startVodPlaybackActivity passes an empty string, so the extra is present on that route.
     */
    private fun continuePlaybackActivity(mCurrentProgram: Program,indexInfo:String?) {
        val playerIntent = Intent(context, PlayerActivity::class.java)
        playerIntent.putExtra("key_program", mCurrentProgram)
        playerIntent.putExtra("Key_drm", drm)
        playerIntent.putExtra("key_playing_type", 2)
        mPlayedProgramId = mCurrentProgram.bundleId!!
        if (indexInfo != null) {
            playerIntent.putExtra("key_program_indexinfo", indexInfo)
        }
        startActivityForResult(playerIntent, 0x7e9)
    }

    /**
     * Counterpart of showEmptyTip: shows the grid, details and preview, and moves focus into the
     * grid.
     */
    private fun showDataUi(){
        mGridView?.visibility = View.VISIBLE
        mVideoPreviewView.onResume(null,true)
        mDetailsView.visibility = View.VISIBLE
        mNormalEmptyTipContainer?.visibility = View.GONE
        mGridView?.requestFocus()
    }

    /**
     * Pauses the preview, hides the grid and details, and gives focus to the go-home button so the
     * D-pad has a target; onKeyDown handles keys in this state.
     */
    fun showEmptyTip() {
        mVideoPreviewView.onPause()
        mGridView?.visibility = View.GONE
        mDetailsView.visibility = View.GONE
        mNormalEmptyTipContainer?.visibility = View.VISIBLE
        mNormalEmptyContainer?.requestFocus()
    }

    /**
     * program.id becomes the intent's data URI, and its last path segment is stored in Constants.
     * The id must parse to a URI with at least one path segment, and bundleId must be non-null, or
     * a !! throws.
     */
    fun startVodDetailActivity(program: Program) {
        val intent = Intent(context, VodActivity::class.java)
        mPlayedProgramId = program.bundleId!!
        intent.putExtra("Key_drm", drm)
        Log.i(TAG, "startVodDetailActivity: $drm")
        intent.putExtra("Key_drm", drm)
        intent.data = Uri.parse(program.id)
        intent.putExtra("key_vod_program", program)
        if (program.isIdeoQna) {
            intent.putExtra("key_ideo", true)
        }
        Constants.setProgramString(intent.data?.lastPathSegment!!)
        requireContext().startActivity(intent)
    }

    @SuppressLint("SuspiciousIndentation")
    private fun requestData() {
        if (mFavoriteData != null) {
            mChannelFavMap.clear()
            mVodFavMap.clear()
            // Keys are item ids, so with a duplicate id only the last entry stays; t and n are
            // copied into time and title.
            mFavoriteData!!.vodList!!.forEach {
                val orderObject = FavoriteFragment.OrderObject().apply {
                    time = it.t
                    bundleId = it.id
                    title = it.n
                }
                mVodFavMap[it.id] = orderObject
            }
            mFavoriteData!!.channelList!!.forEach {
                val orderObject = FavoriteFragment.OrderObject().apply {
                    time = it.t
                    bundleId = it.id
                    title = it.n
                }
                mChannelFavMap[it.id] = orderObject
            }
            if (mHybridList.size > 0) {
                vodFavList = favoriteManager?.getVodFavList()!!
                chlFavList = favoriteManager?.getChannelFavList()!!
                awsList.clear()
                temp.clear()
                for (i in chlFavList.indices) {
                    val hybridObject = FavoriteFragment.HybridObject()
                    val item = chlFavList[i]
                    hybridObject.id = item.id
                    hybridObject.time = item.t
                    hybridObject.title = item.n
                    awsList.add(hybridObject)
                    temp.add(hybridObject)
                }
                for (i in vodFavList.indices) {
                    val hybridObject = FavoriteFragment.HybridObject()
                    val item = vodFavList[i]
                    hybridObject.id = item.id
                    hybridObject.time = item.t
                    hybridObject.title = item.n
                    awsList.add(hybridObject)
                    temp.add(hybridObject)
                }
                // Walks backward so that removals do not shift indices not yet visited. Afterwards
                // only favorites missing from the grid remain. Example: grid ids A,B and manager
                // ids A,B,C leave awsList as [C].
                for (aIndex in awsList.indices.reversed()) {
                    val id = awsList[aIndex].id
                    for (bIndex in mHybridList.indices) {
                        if (mHybridList[bIndex].id == id) {
                            awsList.remove(awsList[aIndex])
                            break
                        }
                    }
                }
                Timber.tag(TAG)
                Timber.i( "requestData: awsList%s", awsList.size)
                // Fewer manager entries than grid entries, with none new, means favorites were
                // removed. Example: grid A,B,C and manager A,C give temp size 2 < 3 with awsList
                // empty. Entries still in the mFavoriteData maps are dropped from the clone, so it
                // ends up holding only the removed entries, which are then taken out of
                // mHybridList.
                if (temp.size < mHybridList.size && awsList.size == 0) {
                    dataRefreshed = true
                    val tempList = mHybridList.clone() as LinkedList<FavoriteFragment.HybridObject>
                    val iterator = tempList.iterator()
                    while (iterator.hasNext()) {
                        val hybridObject = iterator.next()
                        if (mVodFavMap[hybridObject.id] != null) {
                            iterator.remove()
                        }
                        if (mChannelFavMap[hybridObject.id] != null) {
                            iterator.remove()
                        }
                    }
                    for (`object` in tempList) {
                        mHybridList.remove(`object`)
                    }
                    updateTvSeries()
                    if (mHybridList.size > 1) {
                        // compareValues(b.time, a.time) sorts newest first, the same order
                        // loadHybridData uses.
                        mHybridList.sortWith { a: FavoriteFragment.HybridObject, b: FavoriteFragment.HybridObject ->
                            compareValues(
                                    b.time,
                                    a.time
                            )
                        }
                    }
                    mHybridListData.postValue(mHybridList)
                }
                // New favorites force a full reload from the server, which refills mHybridList
                // asynchronously.
                if (awsList.size > 0) {
                    mHybridList.clear()
                    dataRefreshed = true
                    loadDataFromServer()
                    for (i in mHybridList.indices) {
                        if (mHybridList[i].id == mPlayedProgramId) {
                            this@FavoriteNormalFragment.position = i
                            updateFocus()
                        }
                    }
                } else {
                    // With the list unchanged, only series data is refreshed, and the last card's
                    // preview restarts with a countdown because onPause stopped it.
                    updateTvSeries()
                    Timber.i("will start preview with countdown")
                    if (mVodProgram == null && mChannelCard != null) {
                        onChannelPreview(mChannelCard!!,true)
                    } else if (mVodProgram != null) {
                        onVodPreview(mVodProgram!!,true)
                    }
                    mVideoPreviewView.onResume(null,true)
                }
            } else {
                loadDataFromServer()
            }
        }
    }

    /**
     * Copies HistoryManager's entry for the same bundle id into each series program in place
     * through copyFrom, so the grid reflects it without a server call.
     */
    private fun updateTvSeries() {
        val iterator: MutableIterator<FavoriteFragment.HybridObject> =
            mHybridList.iterator()
        while (iterator.hasNext()) {
            val program = iterator.next().program
            if(program != null&&program.isSeries){
                val freeFll = HistoryManager.getInstance().find(program.bundleId)
                program.copyFrom(freeFll)
            }
        }

    }

    /**
     * Collects the bundle ids from both maps; because the maps are keyed by id, each id is
     * requested once.
     */
    private fun loadDataFromServer() {

        val vodIds = mutableListOf<String>()
        val channelIds = mutableListOf<String>()

        for (v in mVodFavMap) {
            vodIds.add(v.value.bundleId)
        }
        for (v in mChannelFavMap) {
            channelIds.add(v.value.bundleId)
        }

        loadHybridData(vodIds, channelIds)

    }

    /**
     * Runs both Retrofit calls synchronously with execute on an IO coroutine and skips a call
     * whose id list is empty. Returned items become grid entries, and ids the server did not
     * return become offline entries with the stored title. The result is sorted newest first and
     * handed to the main thread. Any exception reaches coroutineExceptionHandler, which shows the
     * empty tip.
     */
    private fun loadHybridData(vodChannelList: MutableList<String>, channelList: MutableList<String>) {
        Timber.d("loadHybridData")
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            val hybridList = LinkedList<FavoriteFragment.HybridObject>()
            var vodListInfo : Response<List<Program>>? = null
            if(vodChannelList.size > 0) {
                vodListInfo = NetworkUtils.tclChannelApiService.getVodListByBundleIds(bundleIds = vodChannelList).execute()
            }
            var channelListInfo : Response<List<Channel>>?= null
            if(channelList.size > 0) {
                channelListInfo = NetworkUtils.tclChannelApiService.getChannelListByBundleIds(
                    bundleIds = channelList,
                ).execute()
            }

            // These sets start with every requested id and lose each one the server returns,
            // leaving the ids to show as offline. Example: requesting V1 and V2 when only V1 is
            // returned leaves {V2}.
            val vodIntersectData = LinkedHashSet(vodChannelList)
            val chlIntersectData = LinkedHashSet(channelList)

            channelListInfo?.body()?.forEach {
                val hybridObject = FavoriteFragment.HybridObject()
                hybridObject.channel = it
                hybridObject.id = it.bundleId
                // The !! requires every returned bundle id to be one of the requested ids, all of
                // which are keys of the map.
                hybridObject.time = mChannelFavMap[it.bundleId]!!.time

                hybridList.add(hybridObject)
                chlIntersectData.remove(it.bundleId)
            }


            vodListInfo?.body()?.forEach {
                if (it.isSeries) {
                    // Same series refresh as updateTvSeries, applied before the entry is built.
                    val freeFll= HistoryManager.getInstance().find(it.bundleId)
                    it.copyFrom(freeFll)
                }

                val hybridObject = FavoriteFragment.HybridObject()
                hybridObject.program = it
                hybridObject.id = it.bundleId!!
                hybridObject.time = mVodFavMap[it.bundleId]!!.time
                hybridList.add(hybridObject)
                vodIntersectData.remove(it.bundleId)
            }

            for (it in vodIntersectData) {
                val hybridObject = FavoriteFragment.HybridObject()
                hybridObject.setOfflineItem()
                hybridObject.time = mVodFavMap[it]!!.time
                hybridObject.title = mVodFavMap[it]!!.title
                hybridObject.id = mVodFavMap[it]!!.bundleId
                hybridList.add(hybridObject)
            }

            for (it in chlIntersectData) {
                val hybridObject = FavoriteFragment.HybridObject()
                hybridObject.setOfflineItem()
                hybridObject.time = mChannelFavMap[it]!!.time
                hybridObject.title = mChannelFavMap[it]!!.title
                hybridObject.id = mChannelFavMap[it]!!.bundleId
                hybridList.add(hybridObject)
            }

            if (hybridList.size > 1) {
                hybridList.sortWith { a: FavoriteFragment.HybridObject, b: FavoriteFragment.HybridObject -> compareValues(
                    b.time,
                    a.time
                ) }
            }
            // The list is built separately on the IO thread and swapped into mHybridList on the
            // main thread. setValue is used because this already runs on the main thread.
            Handler(Looper.getMainLooper()).post {
                mHybridList.clear()
                mHybridList.addAll(hybridList)
                mHybridListData.value = mHybridList
            }

        }
    }

    /**
     * Only stores the data; it takes effect on the next requestData, which runs at the next
     * onResume.
     */
    fun setFavoriteData(favoriteData: FavoriteFragment.FavoriteData) {
        mFavoriteData = favoriteData
    }
    /**
     * Runs on the coroutine's thread, so showEmptyTip is posted to the view's thread; if the
     * container is null, no tip is shown.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler =
        object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable
            ) {
                Timber.e("favorite load normal fragment exception: " + exception.message)
                mNormalEmptyContainer?.post { showEmptyTip() }
                exception.printStackTrace()
            }
        }
    /**
     * Observes the channel's EPG program for the view's lifetime and keeps a value only while that
     * channel is still the focused card, so a late answer for an earlier channel cannot replace
     * the current one. A null serverId throws at the !!.
     */
    private fun getChannelProgram(serverId:String?){
        ChannelEntity(serverId!!).epgProgram?.observe(viewLifecycleOwner){
            if (serverId == mChannelCardData.value?.serverId) {
                mChannelProgram = it
            }
        }
    }

    /**
     * Converts the channel to a Program for the shared player, shows its details, starts the
     * preview and logs analytics. The callback writes the converted stream URL back into the card;
     * onCountDownEnding and the click path then copy it into mChannelProgram.
     */
    private fun onChannelPreview(card: Channel,isCountNeed: Boolean) {

        // Get the channel program.
        getChannelProgram(card.serverId)
        mChannelCard = card
        mVodProgram = null
        mDetailsView.setInfo(
            card.chlname,
            card.description,
            "",
            mChannelCard?.genre,
            null
        )

        val program = Channel.toProgram(card)
        val formatedUrlDone = {
            resp: StreamUrlResponse ->
            Timber.tag(TAG)
            Timber.i("onChannelPreview(), performVodPreviewMedia formatedUrlDone.")
            // formated URL
            if (card.notConvertedUrl() && resp.hasConvert) {
                card.isConvertedUrl = true
                card.media = resp.streamUrl
            }
        }

        performLiveTvPreviewMedia(
            program,
            card.phMedium,
            isCountNeed,
            card.drm,
            formatedUrlDone
        )

        trackEvent(null, card)
    }

    /**
     * card is the same Program object the grid entry holds, so the converted media and VAST URLs
     * written back by the callback are reused when it is launched.
     */
    private fun onVodPreview(card: Program,isCountNeed: Boolean) {

        mVodProgram = card
        mChannelCard = null
        mDetailsView.setInfo(
            card.title,
            UIUtils.getShortDesc(card.shortDesc, card.desc),
            card.rating,
            card.genre,
            getTimeString(card.length)
        )
        val formatedUrlDone = {
            resp: StreamUrlResponse ->
            Timber.tag(TAG)
            Timber.i("onVodPreview(), performVodPreviewMedia formatedUrlDone.")
            // formated URL
            if (card.notConvertedUrl() && resp.hasConvert) {
                card.isConvertedUrl = true
                card.media = resp.streamUrl
                card.vast_urls = resp.vastUrls
            }
        }
        performVodPreviewMedia(card, card.phMedium, isCountNeed, card.drm, formatedUrlDone)

        trackEvent(card, null)
    }

    /**
     * Formats seconds as hours and minutes, dropping zero parts and leftover seconds: 5400 gives
     * "1h30m", 3600 gives "1h", and 59 gives an empty string.
     */
    private fun getTimeString(dtnSec: Long): String {
        val timeString = StringBuilder("")
        val len: Int = dtnSec.toInt()
        try {
            val hrs = len / (60 * 60)
            if (hrs > 0) {
                timeString.append(hrs)
                timeString.append("h")
            }
            val mins = len % (60 * 60) / 60
            if (mins > 0) {
                timeString.append(mins)
                timeString.append("m")
            }
        } catch (e: Exception) {
            Timber.e("favorite format time failure, exception::%s", e)
        }
        return timeString.toString()
    }

    /**
     * Restarts or cancels the countdown, then plays the program on the shared PlayerManager
     * player, unless it is already the stream in use, in which case only the placeholder image is
     * shown. Nothing plays while PlayerManager has no player.
     */
    private fun performLiveTvPreviewMedia(program: Program,
                                           phMedium:String?,
                                           isCountDownNeed: Boolean,
                                           drm: Drm?,
                                           formatedUrlDone: (StreamUrlResponse) -> Unit) {
        if(isCountDownNeed){
            mVideoPreviewView.resetCountDown()
        }else {
            mVideoPreviewView.cancelCountDown()
        }
        val playerManager = PlayerManager.getInstance()
        val player = playerManager.player
        if (player != null) {
            if (!playerManager.getIsDuplicateProgram(program)) {
                playerManager.setStreamProgram(program)
                player.clearMediaItems()
                if (phMedium != null) {
                    mVideoPreviewView.show_player_loading_image(phMedium)
                }
                PlayerManager.getInstance().play(program, false, false, false,drm,formatedUrlDone)
            } else {
                if (phMedium != null) {
                    mVideoPreviewView.show_player_loading_image(phMedium)
                }
            }
        }
    }

    /**
     * Same steps as performLiveTvPreviewMedia, given the VOD Program itself.
     */
    private fun performVodPreviewMedia(program: Program,
                                    phMedium:String?,
                                    isCountDownNeed: Boolean,
                                    drm: Drm?,
                                    formatedUrlDone: (StreamUrlResponse) -> Unit) {
        Timber.i("performVodPreviewMedia > $isCountDownNeed")
        if(isCountDownNeed){
            mVideoPreviewView.resetCountDown()
        }else {
            mVideoPreviewView.cancelCountDown()
        }
        val playerManager = PlayerManager.getInstance()
        val player = playerManager.player
        if (player != null) {
            if (!playerManager.getIsDuplicateProgram(program)) {
                playerManager.setStreamProgram(program)
                player.clearMediaItems()

                if (phMedium != null) {
                    mVideoPreviewView.show_player_loading_image(phMedium)
                }
                PlayerManager.getInstance().play(program, false, false, false,drm,formatedUrlDone)
            } else {
                if (phMedium != null) {
                    mVideoPreviewView.show_player_loading_image(phMedium)
                }
            }
        }
    }
    /**
     * Keeps the preview analytics paired: a new preview first logs the end of the one still open,
     * then logs its own start and records itself as open. Example: with a VOD preview open,
     * focusing a channel logs VodPreviewEnd and then ChannelPreviewStart. Refocusing the same item
     * also logs an end and a start. When both open fields are set, only the start is logged.
     */
    private fun trackEvent(vodProgram:Program?,channel:Channel?){
        if(currentPreviewProgram == null && currentPreviewChannel == null){
            if(vodProgram == null && channel!=null){
                IdeoApp.LogFireHoseEvent(
                    ChannelPreviewStart(
                        TAG,channel.bundleId,channel.name,""
                    )
                )
                currentPreviewProgram = null
                currentPreviewChannel = channel
            }else if(vodProgram != null && channel == null){
                IdeoApp.LogFireHoseEvent(
                    VodPreviewStart(
                        TAG,vodProgram.bundleId?:"-1",vodProgram.title?:"-1",""
                    )
                )
                currentPreviewProgram = vodProgram
                currentPreviewChannel = null
            }
        }else if(vodProgram == null && channel!=null&&currentPreviewProgram!=null&&currentPreviewChannel==null){
            IdeoApp.LogFireHoseEvent(
                VodPreviewEnd(
                    TAG,currentPreviewProgram?.bundleId ?: "-1"
                )
            )
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewStart(
                    TAG,channel.bundleId,channel.name,""
                )
            )
            currentPreviewProgram = null
            currentPreviewChannel = channel
        }else if(vodProgram == null && channel!=null&&currentPreviewProgram==null&&currentPreviewChannel!=null){
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewEnd(
                    TAG,currentPreviewChannel?.bundleId ?: "-1"
                )
            )
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewStart(
                    TAG,channel.bundleId,channel.name,""
                ))
            currentPreviewProgram = null
            currentPreviewChannel = channel
        }else if(vodProgram == null && channel!=null&&currentPreviewProgram!=null&&currentPreviewChannel!=null){
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewStart(
                    TAG,channel.bundleId,channel.name,""
                ))
            currentPreviewProgram = null
            currentPreviewChannel = channel
        }else if(vodProgram != null && channel==null&&currentPreviewProgram!=null&&currentPreviewChannel==null){
            IdeoApp.LogFireHoseEvent(
                VodPreviewEnd(
                    TAG,currentPreviewProgram?.bundleId?:"-1"
                )
            )
            IdeoApp.LogFireHoseEvent(
                VodPreviewStart(
                    TAG,vodProgram.bundleId?:"-1",vodProgram.title?:"-1",""
                )
            )
            currentPreviewProgram = vodProgram
            currentPreviewChannel = null
        }else if(vodProgram != null && channel==null&&currentPreviewProgram==null&&currentPreviewChannel!=null){
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewEnd(
                    TAG,currentPreviewChannel?.bundleId ?: "-1"
                )
            )
            IdeoApp.LogFireHoseEvent(
                VodPreviewStart(
                    TAG,vodProgram.bundleId?:"-1",vodProgram.title?:"-1",""
                ))
            currentPreviewProgram = vodProgram
            currentPreviewChannel = null
        }else if(vodProgram != null && channel==null&&currentPreviewProgram!=null&&currentPreviewChannel!=null){
            IdeoApp.LogFireHoseEvent(
                VodPreviewStart(
                    TAG,vodProgram.bundleId?:"-1",vodProgram.title?:"-1",""
                ))
            currentPreviewProgram = vodProgram
            currentPreviewChannel = null
        }
    }
    /**
     * Ends the open preview when the fragment pauses; when both fields are set, it clears them
     * without logging.
     */
    private fun resetTrackEvent(){
        if(currentPreviewProgram != null && currentPreviewChannel!=null){
            currentPreviewProgram = null
            currentPreviewChannel = null
            Timber.tag(TAG)
            Timber.i("resetTrackEvent, data error.")
        }else if(currentPreviewProgram != null&&currentPreviewChannel==null){
            IdeoApp.LogFireHoseEvent(
                VodPreviewEnd(
                    TAG,currentPreviewProgram?.bundleId ?: "-1"
                )
            )
            currentPreviewProgram = null
        }else if(currentPreviewProgram == null&&currentPreviewChannel!=null){
            IdeoApp.LogFireHoseEvent(
                ChannelPreviewEnd(
                    TAG,currentPreviewChannel?.bundleId ?: "-1"
                )
            )
            currentPreviewChannel = null
        }
    }
    companion object{
        val TAG = "FavoriteNormalFragment"
        // Named handlers of this screen's observers, reached from app.ui.support.
        @JvmStatic
        fun onProgramChanged(f: FavoriteNormalFragment, program: Program) = f.mVodCardDataObserver.onChanged(program)
        /**
         * Like onProgramChanged, this calls the observer directly, so the grid is rebuilt without
         * the list being stored in mHybridListData; onKeyDown and the grid callback still read the
         * earlier value.
         */
        @JvmStatic
        fun onHybridListChanged(f: FavoriteNormalFragment, list: LinkedList<FavoriteFragment.HybridObject>) =
            f.mHybridDataObserver.onChanged(list)
    }
}
