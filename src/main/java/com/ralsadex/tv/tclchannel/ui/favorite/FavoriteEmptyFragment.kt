/*
 * Shows trending channels and VOD programs in a four-column grid on the favorites screen, or a "go
 * home" tip when nothing can be shown. onCreateView starts requestTrending, which fetches the
 * trending list on an IO coroutine and hands it to requestTrendingData. That method splits the
 * items by type into two order maps, fetches full channel and program records by bundle id, merges
 * them into one HybridObject list sorted by order, and posts it to mHybridListData, whose observer
 * builds the grid adapter. Focusing a channel card loads its EPG program into mChannelProgram,
 * which a later click needs before it can start playback. Both request coroutines share
 * mRequestJob, which is cancelled in onDestroyView and recreated in onCreateView.
 */
package com.ralsadex.tv.tclchannel.ui.favorite

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.favorite.Item
import com.ralsadex.tv.tclchannel.network.model.favorite.Trending
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteEmptyFragment : MenuLaunchableFragment() {
    private var mParentActivity: MainActivity? = null
    /**
     * Maps a channel bundle id to its trending OrderObject. A LinkedHashMap keeps the trending
     * response order when the bundle id list is built, and a repeated bundle id replaces the
     * earlier entry.
     */
    private val mChannelTrendingMap: MutableMap<String, FavoriteFragment.OrderObject> =
        LinkedHashMap()
    private val mVodTrendingMap: MutableMap<String, FavoriteFragment.OrderObject> = LinkedHashMap()
    /**
     * Holds the most recently focused channel; each new value triggers an EPG lookup through
     * mChannelCardDataObserver.
     */
    private val mChannelCardData = MutableLiveData<Channel>()
    private val mVodCardData = MutableLiveData<Program>()
    private val mHybridListData = MutableLiveData<LinkedList<FavoriteFragment.HybridObject>>()
    private var mGridView: FavoriteVerticalGridView? = null
    /**
     * Last grid position reported by the grid callback's onItemSelectedCurrent.
     */
    private var position: Int? = 0
    private var isFromNav: Boolean = true
    private var mCurrentFocusedChannel: Channel? = null
    private var mCurrentFocusedProgram: Program? = null
    /**
     * EPG program of the focused channel. It is cleared on every channel focus and filled
     * asynchronously by getChannelProgram, so a click is ignored until the matching program
     * arrives.
     */
    private var mChannelProgram: Program? = null
    /**
     * DRM data of the last focused item, passed as "Key_drm" to the player or VOD detail screen.
     */
    private var drm: Drm? = null
    private var mTrendingEmptyTipContainer: LinearLayoutCompat? = null
    private var mTrendingEmptyContainer: LinearLayoutCompat? = null
    private var mTrendingEmptyHome: ImageView? = null
    private var mTrendingEmptyContent: TextView? = null
    private val NETERROR = "network_err"
    /**
     * EPG LiveData being observed, kept so its observers can be removed before the next channel is
     * looked up.
     */
    private var mEpgProgramData: LiveData<*>? = null
    /**
     * Parent job of both request coroutines. Because it is a SupervisorJob, a failing child does
     * not cancel the parent; it is replaced in onCreateView because a cancelled job cannot start
     * new children.
     */
    private var mRequestJob: Job = SupervisorJob()

    private val mChannelCardDataObserver = Observer<Channel> { channel ->
        getChannelProgram(channel.serverId)
    }

    /**
     * A null or empty list shows the empty tip instead of the grid. Otherwise a new adapter is
     * built and attached on every emission, replacing any previous grid contents.
     */
    private val mHybridDataObserver =
        Observer<LinkedList<FavoriteFragment.HybridObject>?> { hybridList ->
            if (hybridList == null || hybridList.isEmpty()) {
                Timber.d("favorite vod is null")
                showEmptyTip()
                return@Observer
            }
            mGridView?.setNumColumns(4)
            for (`object` in hybridList) {
                if (`object`.program == null) {
                    `object`.channel
                }
            }
            val presenter: ArrayObjectAdapter =
                ArrayObjectAdapter(HybridFavoriteGridPresenter())
            val itemBridgeAdapter: FavoriteItemBridgeAdapter =
                object : FavoriteItemBridgeAdapter(presenter, false) {
                    public override fun getOnItemViewClickedListener(): FavoriteItemBridgeAdapter.OnItemViewClickedListener {
                        return object : FavoriteItemBridgeAdapter.OnItemViewClickedListener {
                            override fun onItemClicked(
                                view: View?,
                                itemViewHolder: Presenter.ViewHolder?,
                                item: Any?,
                                position: Int
                            ) {
                                // A program opens the VOD detail screen. A channel opens the
                                // player only if mChannelProgram has arrived and carries the
                                // clicked channel's bundle id; this keeps an EPG result for a
                                // previously focused channel from being played.
                                if (item is FavoriteFragment.HybridObject) {
                                    var `object` = item
                                    val program: Program? = `object`.program
                                    if (program != null) {
                                        startVodDetailActivity(program)
                                    }
                                    val channel: Channel? = `object`.channel
                                    if (channel != null) {
                                        if (mChannelProgram == null) {
                                            Timber.tag(TAG)
                                            Timber.e("get favorite empty channel exception")
                                            return
                                        }
                                        if (channel.bundleId != mChannelProgram!!.bundleId) {
                                            Timber.tag(TAG)
                                            Timber.e("get favorite empty channel error")
                                            return
                                        }
                                        val intent = Intent(
                                            requireContext(),
                                            PlayerActivity::class.java
                                        )
                                        // Copies the channel's display name onto the EPG program
                                        // before it is passed to the player.
                                        mChannelProgram?.channelName = channel.chlname

                                        intent.putExtra(
                                            "key_program",
                                            mChannelProgram
                                        )
                                        intent.putExtra("Key_drm", drm)
                                        intent.putExtra("key_playing_type", 1)
                                        intent.putExtra("key_switch", "1")
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    }

                    public override fun getOnItemFocusChangedListener(): FavoriteItemBridgeAdapter.OnItemFocusChangedListener {
                        return object : FavoriteItemBridgeAdapter.OnItemFocusChangedListener {
                            override fun onItemFocusChanged(
                                view: View?,
                                itemViewHolder: Presenter.ViewHolder?,
                                item: Any?,
                                hasFocus: Boolean,
                                position: Int
                            ) {
                                // Only focus gain is handled. The channel branch clears
                                // mChannelProgram before publishing the channel, so the click
                                // guard fails until the new EPG lookup completes.
                                if (hasFocus) {
                                    if (item is FavoriteFragment.HybridObject) {
                                        var `object` = item
                                        val program: Program? = `object`.program
                                        if (program != null) {
                                            drm = program.drm
                                            mVodCardData.setValue(program)
                                            mCurrentFocusedProgram = program
                                        }
                                        val channel: Channel? = `object`.channel
                                        if (channel != null) {
                                            mChannelProgram = null
                                            drm = channel.drm
                                            mChannelCardData.setValue(channel)
                                            mCurrentFocusedChannel = channel
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            mGridView?.adapter = itemBridgeAdapter
            FocusHighlightHelper.setupBrowseItemFocusHighlight(itemBridgeAdapter, 2, false)

            // The adapter is attached while empty, then filled in the already sorted order.
            presenter.addAll(0, hybridList)
        }

    private val coroutineExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            // Runs for uncaught failures in either request coroutine, on a background thread, so
            // the empty tip is posted to the container view's thread instead of being shown
            // directly.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Timber.e("favorite load empty fragment exception: ${exception.message}")
                mTrendingEmptyContainer?.post {
                    showEmptyTip()
                }
                exception.printStackTrace()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The hosting activity must be MainActivity; any other host makes this cast throw.
        mParentActivity = requireActivity() as MainActivity
        val view = inflater.inflate(R.layout.fragment_favorite_empty, container, false)
        mTrendingEmptyTipContainer = view.findViewById(R.id.trending_empty_tip_container)
        mTrendingEmptyContainer = view.findViewById(R.id.trending_empty_gohome_container)
        mTrendingEmptyHome = view.findViewById(R.id.trending_empty_home)
        mTrendingEmptyContent = view.findViewById(R.id.trending_empty_home_content)
        mGridView = view.findViewById(R.id.favorite_gridview)

        // Recolors the go-home icon and text as focus enters or leaves the container.
        mTrendingEmptyContainer?.setOnFocusChangeListener { v, hasFocus ->
            onTrendingFocusChanged(this, v, hasFocus)
        }
        mTrendingEmptyContainer?.setOnClickListener { v ->
            run {
                Timber.d(" favorite empty go home")
                mParentActivity?.enterMoviesFromFavorite()
            }
        }

        mGridView!!.setCallback(mGridViewCallback)
        // A fresh job is needed on every view creation because onDestroyView cancels the previous
        // one.
        mRequestJob = SupervisorJob()
        requestTrending()
        return view;
    }

    private val mGridViewCallback = object : FavoriteVerticalGridView.OnGridViewCallback {
        // Returning true consumes the key. With four columns, a left press at positions 0, 4, 8
        // and so on is in the first column and opens the nav menu instead of moving inside the
        // grid.
        override fun onItemSelected(position: Int, keyCode: Int): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (position % 4 == 0) {
                        mParentActivity!!.navMenuToggle(true, 30)
                        isFromNav = true
                        return true;
                    }
                }

                // Worked example with 10 items: allRow = 2 and lastCount = 2. At position 7 the
                // row is 1 and the column is 3, so allRow - 1 equals the row and 3 + 1 > 2,
                // meaning nothing sits below. Focus moves to the grid's last attached child. The
                // key is still not consumed, because the method falls through and returns false.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    mHybridListData.value?.let {
                        val allRow = it.size / 4
                        val lastCount = it.size % 4
                        val currentRow: Int = position / 4
                        val currentCol: Int = position % 4
                        // Moving down from a column past the end of a partial last row: focus the last item
                        if (currentCol != 0 && allRow - 1 == currentRow
                            && currentCol + 1 > lastCount && lastCount != 0
                        ) {
                            mGridView?.get(mGridView!!.childCount - 1)!!.requestFocus()
                        }
                    }
                }
            }
            return false;
        }

        override fun onItemSelectedCurrent(currentPosition: Int) {
            position = currentPosition
            Timber.tag(TAG)
            Timber.i("onItemSelectedCurrent: currentPosition%s", currentPosition)
        }
    }

    /**
     * Handles keys only while the list is null or empty, that is while the empty tip is showing:
     * right closes the nav menu when it has focus, and left opens it when it does not. With items
     * loaded it returns false, so the grid callback handles navigation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            if (mHybridListData.value != null && (mHybridListData.value as LinkedList<*>).size > 0) {
                return false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (mParentActivity!!.isMenuHasFocus()) {
                        mParentActivity!!.navMenuToggle(false, 30)
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!mParentActivity!!.isMenuHasFocus()) {
                        mParentActivity!!.navMenuToggle(true, 30)
                        return true;
                    }
                }
            }
        }
        return false;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mChannelCardData.observe(viewLifecycleOwner, mChannelCardDataObserver)
        mHybridListData.observe(viewLifecycleOwner, mHybridDataObserver)
    }

    /**
     * Looks up the EPG program for a channel's server id. Observers on the previous EPG LiveData
     * are removed first, so a late result for an earlier channel cannot overwrite mChannelProgram.
     */
    private fun getChannelProgram(serverId: String) {
        val channelEntity = ChannelEntity(serverId)
        val data = channelEntity.epgProgram
        mEpgProgramData?.removeObservers(viewLifecycleOwner)
        mEpgProgramData = data
        if (data != null) {
            data.observe(
                viewLifecycleOwner,
                Observer<Program?> { program: Program? -> mChannelProgram = program })
        }
    }

    /**
     * The Retrofit call is executed synchronously on the IO dispatcher. A null body shows the tip
     * on the main thread, and a thrown network error reaches coroutineExceptionHandler, which also
     * shows the tip.
     */
    private fun requestTrending() {
        val scope = CoroutineScope(Dispatchers.IO + coroutineExceptionHandler + mRequestJob)
        scope.launch {
            val trendingResult = NetworkUtils.tclChannelApiService.getTrending().execute()
            val trending: Trending? = trendingResult.body() as Trending?
            if (trending != null) {
                requestTrendingData(trending)
            } else {
                Timber.d("load favorite empty, trending is empty")
                withContext(Dispatchers.Main) {
                    showEmptyTip()
                }
            }
        }
    }

    /**
     * Runs on the IO coroutine that called it. Only items typed "avod" or "channel" are kept; any
     * other type is dropped. Both maps are rebuilt from scratch on each call.
     */
    private fun requestTrendingData(trending: Trending) {
        val items = trending.items
        mVodTrendingMap.clear()
        mChannelTrendingMap.clear()
        if (items != null) {
            for (item: Item in items) {
                val `object`: FavoriteFragment.OrderObject = FavoriteFragment.OrderObject()
                if ("avod" == item.type) {
                    `object`.bundleId = item.bundle_id
                    `object`.order = item.order
                    mVodTrendingMap[item.bundle_id] = `object`
                } else if ("channel" == item.type) {
                    `object`.bundleId = item.bundle_id
                    `object`.order = item.order
                    mChannelTrendingMap[item.bundle_id] = `object`
                }
            }
        }
        val vodBundleIds: MutableList<String> = ArrayList()
        val chBundleIds: MutableList<String> = ArrayList()
        for (mutableEntry: Map.Entry<String, FavoriteFragment.OrderObject> in mVodTrendingMap.entries) {
            vodBundleIds.add(mutableEntry.value.bundleId)
        }
        for (mutableEntry: Map.Entry<String, FavoriteFragment.OrderObject> in mChannelTrendingMap.entries) {
            chBundleIds.add(mutableEntry.value.bundleId)
        }
        val hybridList: LinkedList<FavoriteFragment.HybridObject> = LinkedList()

        // Launched under the same job and handler, so cancelling the view also cancels these
        // fetches.
        val scope = CoroutineScope(Dispatchers.IO + coroutineExceptionHandler + mRequestJob)
        scope.launch {

            // The request is skipped when there are no bundle ids, and the null result then
            // contributes no cards of that kind.
            var channelsResult =
                if (chBundleIds.isNotEmpty()) {
                    NetworkUtils.tclChannelApiService.getChannelListByBundleIds(
                        bundleIds = chBundleIds
                    ).execute()
                } else null

            var vodsResult =
                if (vodBundleIds.isNotEmpty()) {
                    NetworkUtils.tclChannelApiService.getVodListByBundleIds(
                        bundleIds = vodBundleIds
                    ).execute()
                } else null

            // Each returned channel's bundleId must exist in mChannelTrendingMap. A missing key
            // makes the non-null assertion throw, which ends the coroutine through the exception
            // handler and shows the empty tip.
            val channels = channelsResult?.body() as List<Channel>?
            if (channels != null) {
                for (channel in channels) {
                    val `object`: FavoriteFragment.HybridObject = FavoriteFragment.HybridObject()
                    `object`.channel = channel
                    val orderObject =
                        mChannelTrendingMap[channel.bundleId]
                    `object`.order = orderObject!!.order
                    hybridList.add(`object`)
                }
            }
            val programs = vodsResult?.body() as List<Program>?
            if (programs != null) {
                for (program in programs) {
                    val `object`: FavoriteFragment.HybridObject = FavoriteFragment.HybridObject()
                    `object`.program = program
                    val orderObject =
                        mVodTrendingMap[program.bundleId]
                    `object`.order = orderObject!!.order
                    hybridList.add(`object`)
                }
            }

            // sortBy is stable, so channels, which are added first, stay ahead of programs that
            // have the same order value.
            if (hybridList.size > 1) {
                hybridList.sortBy { it.order }
            }
            // postValue is used because this runs off the main thread; mHybridDataObserver then
            // receives the list on the main thread.
            mHybridListData.postValue(hybridList)
        }

    }

    /**
     * Hides the grid, shows the tip, and moves focus to the go-home container so D-pad input lands
     * on it.
     */
    fun showEmptyTip() {
        mGridView?.visibility = View.GONE
        mTrendingEmptyTipContainer?.visibility = View.VISIBLE
        mTrendingEmptyContainer?.requestFocus()
    }

    /**
     * The program id is parsed as the intent's data Uri, and its last path segment is stored in
     * Constants. An id with no path segment makes the non-null assertion throw. drm is whatever
     * the last focus change stored, so it comes from the focused item.
     */
    private fun startVodDetailActivity(program: Program) {
        val intent: Intent = Intent(context, VodActivity::class.java)
        intent.putExtra("Key_drm", drm)
        intent.data = Uri.parse(program.id)
        intent.putExtra("key_vod_program", program)
        val data = intent.data
        Constants.setProgramString(data?.lastPathSegment!!)
        requireContext().startActivity(intent)
    }

    /**
     * The menu hooks are no-ops because this screen has no menu state of its own to restore.
     */
    override fun goToMenu(menuIndex: Int) {
    }

    override fun focusOnTopTableMenu() {
    }

    override fun backFromMenu(switcherPressed: Boolean) {
    }

    /**
     * Returning false leaves back handling to the caller.
     */
    override fun onBack(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels both request coroutines, so no further results come from requests that belonged
        // to the destroyed view.
        mRequestJob.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Explicit removal on top of the viewLifecycleOwner binding made in onViewCreated.
        mChannelCardData.removeObserver(mChannelCardDataObserver)
        mHybridListData.removeObserver(mHybridDataObserver)
    }

    companion object {
        val TAG: String = "FavoriteEmptyFragment"
        // Named handlers of this screen's observers and listeners, reached from app.ui.support.
        @JvmStatic
        fun onChannelCardChanged(f: FavoriteEmptyFragment, channel: Channel) = f.mChannelCardDataObserver.onChanged(channel)
        @JvmStatic
        fun onListChanged(f: FavoriteEmptyFragment, list: LinkedList<FavoriteFragment.HybridObject>?) =
            f.mHybridDataObserver.onChanged(list)
        @JvmStatic
        fun onTrendingFocusChanged(f: FavoriteEmptyFragment, v: View, hasFocus: Boolean) = with(f) {
            mTrendingEmptyContent?.setTextColor(resources.getColor(if (hasFocus) R.color.blue_color else R.color.white, null))
            mTrendingEmptyHome?.setColorFilter(resources.getColor(if (hasFocus) R.color.blue_color else R.color.white, null))
        }
    }
}
