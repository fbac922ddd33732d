/*
 * Loads the live TV program guide and keeps it in memory as a single shared instance. It loads
 * recommendations, prompt entries, favorites, categories and per-category EPG in parallel
 * coroutines. mapServerProgramData then turns the results into a UI category list, a flat channel
 * list, a channel-id-to-programs map and ChannelLine rows, which it hands to LiveLineManager.
 * dataStates moves from 0 (none) to 1 (requesting) to 10 (loaded). Callers that arrive during a
 * load are queued and answered once by the notify functions. Favorite add and remove go through
 * favoriteManager's write calls; their callbacks patch channels and channelEntriesMap and notify
 * the registered listeners.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.annotation.SuppressLint
import android.text.TextUtils
import timber.log.Timber
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis.blockExecute
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.EPG
import com.ralsadex.tv.tclchannel.network.model.livetv.CategoriesPromptResp
import com.ralsadex.tv.tclchannel.network.model.livetv.Category
import com.ralsadex.tv.tclchannel.network.model.livetv.CategoryPromptMap
import com.ralsadex.tv.tclchannel.network.model.livetv.ChannelsPromptMap
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.livetv.PromptResp
import com.ralsadex.tv.tclchannel.network.model.livetv.RespRecommend
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.IDataUpdate
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.utils.Cost
import com.google.gson.Gson
import retrofit2.Response
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only one instance is used, obtained through getInstance or instance. All guide state lives in
 * its fields and is replaced as a whole on each successful load.
 */
class ProgramGuideManager<T> {
    companion object {
        /**
         * Holder for the lazily created singleton; getInstance reads it once without the lock and
         * once more inside the lock.
         */
        private var pgmInstance: ProgramGuideManager<Program>? = null
        /**
         * Length of the EPG request window in hours, taken from a debug switch. The same value is
         * passed as "hours" to channelManager lookups.
         */
        val CACHE_TIME_HOURS = DebugSwitchs.getEpgCache()
        /**
         * Request window in milliseconds; a 6-hour setting gives 21,600,000 ms. apiRequestEndTime
         * is the request start plus this value.
         */
        val LIVETV_PROGRAMS_HOURS = TimeUnit.HOURS.toMillis(CACHE_TIME_HOURS)
        val LIVETV_MAX_FAV_COUNTS = 50
        /**
         * Safety margin, about a third of the window, used by isNeedGetDataFromNetwork. With a
         * 21,600,000 ms window it is about 7,128,000 ms, so loaded data counts as stale once the
         * clock passes roughly 14,472,000 ms after the request started.
         */
        private val DATA_CACHE_MIN_TIMES =
            (LIVETV_PROGRAMS_HOURS * 0.33f).toLong()
        val TIME_INDICATOR_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(5)
        val DEBUG_GOTO_FULL_SCREEN = DebugSwitchs.enableGoFullScreen()
        /**
         * Inverted: true when the live countdown switch is off.
         */
        val DEBUG_STOP_LIVETV_COUNTDONE = !DebugSwitchs.enableLiveCountDown()
        private val DEBUG_ENABLE_IC_PRELOAD = true

        val DBG_FAV_COST = false
        const val TAG = "ProgramGuideManager"
        private const val TIME_TAG = "TVTIME"

        val TAG_PCOST = "LOADPCOST"
        /**
         * Gates the verbose per-channel and per-prompt logging in the mapping code.
         */
        private val DBG = false //上线关闭
        private val DEBUG_LOG_RESPONSE = false
        private val DEBUG_DEBUG_CHANNEL_BUNDLE = false

        private var defGson = Gson()
        /**
         * Shared favorites store; every favorite query and write in this class goes through it.
         */
        internal var favoriteManager = FavoriteManager.getInstance()
        private var channelManager = ChannelManager.instance
        private var isFirstInit = !FlavorConstants.IS_LITE

        /**
         * Builds a channel id from a zero-padded position and a server id. Indexes under 1000 are
         * padded to four digits, so 7 with "42" gives "000742" and 123 with "42" gives "012342",
         * while 1234 gets no padding. The ids always start with a digit, so they never match the
         * "b"-prefixed prompt ids or the "fav"-prefixed favorite copies.
         */
        fun fastId(index: Int, id: String) = StringBuilder().run {
            when {
                (index < 10) -> append("000")
                (index < 100) -> append("00")
                (index < 1000) -> append("0")
            }
            append(index).append(id).toString()
        }

        /**
         * Double-checked creation: the second null check inside synchronized stops two threads
         * that both saw null from building two instances.
         */
        fun getInstance(): ProgramGuideManager<Program> =
            pgmInstance ?: synchronized(this) {
                pgmInstance ?: ProgramGuideManager<Program>().also { pgmInstance = it }
            }

        /**
         * Property form of getInstance; JvmName makes the Java getter instance() instead of
         * getInstance().
         */
        @get:JvmName("instance")
        val instance: ProgramGuideManager<Program>
            get() = getInstance()
    }

    /**
     * When true, loadRecommendData reads the bundled raw resource instead of calling the recommend
     * API.
     */
    private val MOCK_DATA_RECOMMEND = DebugSwitchs.mockRecommendData()

    /**
     * 标识等待数据时间 ,单位ms , 0表示未请求数据
     */
    private var apiRequestStartTime: Long = 0
    /**
     * End of the loaded window. null means nothing has been requested, and
     * isNeedGetDataFromNetwork then always reports true.
     */
    private var apiRequestEndTime: Long? = null

    internal var liveRecommendData: RespRecommend? = null
    /**
     * Recommend rows built by loadRecommendData. Every failure path sets this to null; it is
     * passed to request callbacks and to LiveLineManager.
     */
    internal var listRecommendLines: MutableList<ChannelLine>? = null

    /**
     * Written from the IO loader coroutine and read from callers on other threads, hence volatile.
     */
    @Volatile
    private var dataStates = 0 //0,no request,1 is requesting, 10 data loaded.

    /**
     * Window used by prepareDataForLivetvCategory to clip programs; set by setTimeLineRangeTime at
     * the start of each request.
     */
    private var timelineStartsAtMillis: Long = 0

    private var timelineEndsAtMillis: Long = 0

    /**
     * Channel last loaded by preloadChannelForDeepLinkSync; read back through getDeepLinkChannel.
     */
    private var deepLinkChannel: Channel? = null
    /**
     * Debug switch that makes isNeedGetDataFromNetwork discard the loaded window on every check.
     */
    private val DEBUG_ALWAYS_INVALID = DebugSwitchs.keepLiveInValid()

    /**
     * ProgramGuideUtil needs the app context before its formatting and size helpers are used
     * below.
     */
    init {
        ProgramGuideUtil.init(IdeoApp.getAppContext())
    }

    /**
     * Created on first access, so constructing the manager does not build the API service.
     */
    internal val tclChannelApis: TCLChannelApiService by lazy(ProgramGuideManagerTclChannelApis)

    /**
     * Installed on the loader scope in requestingProgramGuideDataFromCategory so that failures
     * inside the launched job reach this handler.
     */
    private val coroutineExceptionHandler = ProgramGuideManagerExceptionHandler(CoroutineExceptionHandler, this)

    /**
     * The favorite category always sits at index 1, right after the playing category that
     * mapServerProgramData puts at index 0.
     */
    internal val CATEGORORY_INDEX_FAVORITE = 1

    /**
     * Every channel row in row order, including prompt channels and favorite copies. Its id keys
     * channelEntriesMap.
     */
    internal var channels: MutableList<Channel> = mutableListOf()
    /**
     * Channel id to the clipped program list shown for it; favorite copies have their own
     * "fav"-prefixed entries.
     */
    internal var channelEntriesMap = mutableMapOf<String, List<Program>>()
    internal var uiCategoryList = mutableListOf<UICategoryItem>()
    /**
     * Maps each category's own channel ids to their category. Prompt channels and favorite copies
     * get no entry.
     */
    private var channelIdUiCategoryMap = mutableMapOf<String, UICategoryItem>()

    /**
     * Callers waiting for the current load. The notify functions call each callback once and then
     * remove it.
     */
    private var requestCallbackList: MutableList<IRequestDataCallback<UICategoryItem>> =
        mutableListOf()
    /**
     * Program id to callbacks waiting for that program's details. An existing list means a request
     * for that id is already pending.
     */
    internal var mapProgramDetailsReq: MutableMap<String, MutableList<IRequestDataCallback<Program>>> =
        mutableMapOf()


    /**
     * Receivers of favorite channel additions. LiveLineManager is registered here after each
     * mapping; the set keeps repeat registration from duplicating it.
     */
    internal var favlistListener: MutableSet<IDataUpdate<Channel>> = mutableSetOf()
    internal var favCategoryListener: MutableSet<IDataUpdate<UICategoryItem>> = mutableSetOf()


    /**
     * A null callback is ignored and a callback already queued is not queued again, so a caller
     * that asks twice during one load is answered once.
     */
    private fun addRequestDataCallback(c: IRequestDataCallback<UICategoryItem>?) {
        if (c != null) {
            if (!requestCallbackList.contains(c)) {
                requestCallbackList.add(c)
            }
        }
    }

    /**
     * Stores a "fav"-prefixed copy of a guide channel in the favorites cache the first time its
     * bundle id is met. The copy's programs are stored under its own id. For example, channel id
     * "0015123" gives copy "fav0015123". Removing the bundle id from the pending set makes later
     * occurrences of the same channel, in this or another category, skip this work.
     */
    private fun addChannelInFavCache(
        chl: Channel,
        channels: MutableList<Channel>,
        channelEntrysMap: MutableMap<String, List<Program>>,
        entries: List<Program>,
        mutableSetChannelFavs: MutableSet<String>,
    ) {
        //添加收藏频道到Cache中
        if (favoriteManager.getCacheChannel(chl.bundleId) == null) {
            //not exist, add data.
            val favChl = chl.copy(id = "fav${chl.id}")
            favoriteManager.putCacheChannel(chl.bundleId, favChl)

            // A separate list is stored for the copy, so the copy and the original channel each
            // own their program list.
            channelEntrysMap[favChl.id!!] = entries.toMutableList()
            if (DBG) Timber.d(" fav channel found, ${chl.bundleId}-chlid:${favChl.id}")
        } else {
            if (DBG) Timber.d(" fav channel is exist, ignore.")
        }
        mutableSetChannelFavs.remove(chl.bundleId)
    }

    internal var allPrompt = CategoryPromptMap()

/**
 * 数据有效 dataStates == 10 且 当前时间小于 apiTimeEnds
 *
 * @param now
 * @return
 */
    fun isNeedGetDataFromNetwork(now: Long): Boolean {
        // A load is needed when nothing was requested, a request is running or missing, data is
        // older than end minus the margin, the clock is behind the start, or now is before the
        // start. Example: start 0, end 21,600,000, margin 7,128,000. At 10,000,000 with now ≥
        // start it returns false. At 15,000,000 it resets dataStates to 0 and returns true.
        val newTime = System.currentTimeMillis()
        if (DEBUG_ALWAYS_INVALID) {
            Timber.i("set live always invalid.")
            // Clearing the end time sends the next branch to dataStates = 0, forcing a reload.
            apiRequestEndTime = null
        }
        if (apiRequestEndTime == null) {
            dataStates = 0
        } else if (dataStates != 0 && dataStates != 1) {  //!="DataRequesting" "DataNone"
            // Stale once the clock is within DATA_CACHE_MIN_TIMES of the window end.
            if (newTime > apiRequestEndTime!! - getCacheTimes()) {
                dataStates = 0
            } else if (newTime >= apiRequestStartTime) {
                // A requested time earlier than the loaded window is not covered, so a load is
                // needed, but the loaded state is kept.
                if (now < apiRequestStartTime) {
                    return true
                }
            } else {
                Timber.i("should data changed now is less than start.")
                dataStates = 0
            }
        } else {
            // Also true while a request is in flight; requestingProgramGuideDataFromCategory then
            // queues the caller instead of starting a second load.
            return true
        }
        // After the checks above this is false only when data is loaded and still fresh.
        return dataStates < 10
    }

    fun hasFavChannel() = favoriteManager.hasFavChannelForLive()

    /**
     * VOD favorite check: the false argument selects program favorites. With favorites disabled,
     * every program reports as not favorite.
     */
    fun isFavProgram(bundleId: String): Boolean =
        if (favoriteManager.isDisableFavorite())
            false
        else
            favoriteManager.isFav(bundleId, false)

    fun isFavChannel(bundleId: String): Boolean =
        if (favoriteManager.isDisableFavorite())
            false
        else
            favoriteManager.isFav(bundleId)

    /**
     * Adds a live channel to favorites. The store is written first; the guide state is patched and
     * listeners are notified only in the success callback. When favorites are disabled it returns
     * without calling cb.
     */
    fun addFavChannel(channel: Channel, refresh: Boolean, cb: ICallback?) {
        if (favoriteManager.isDisableFavorite()) return
        Timber.i("add fav ${channel.bundleId}, ${channel.shortName()}")

        val addCostStart = System.currentTimeMillis()
        // Built before the checks so the callback below can add the same copy to channels and the
        // map.
        val favChannel = channel.createFavChannel()
        Timber.tag("LiveLineManager").i("favChannel : ${favChannel.id}, ${favChannel.shortName()}")

        // At the limit the caller gets ERROR_MAX_COUNT and nothing is written.
        if (favoriteManager.hasMaxCounts()) {
            cb?.onFail(
                java.lang.Exception("Max fav size"),
                ICallback.ERROR_MAX_COUNT
            )
            return
        }
            //核况收藏频道是否已经存在
            if (isFavChannel(channel.bundleId)) {
                Timber.i("has exist  in fav list, ignore do notify.")
                cb?.onSuccess()
                return
            }
            val callback: ICallback = object : ICallback {
                @SuppressLint("SuspiciousIndentation")
                override fun onSuccess() {
                    // Checked again after the write because the favorite may have been added in
                    // the meantime; adding it twice would create duplicate rows.
                    if (isFavChannel(channel.bundleId)) { //核况收藏频道是否已经存在，引起更新频道表
                        Timber.i("sync callback,has exist  in fav list, ignore do notify.,")
                        if (DBG_FAV_COST) {
                            Timber.tag("addcost").i("add-cost1 :${System.currentTimeMillis() - addCostStart}")
                        }
                        cb?.onSuccess()
                        return
                    }

                    //核况节目单中是否有收藏频道
                    val entries = channelEntriesMap[channel.id]
                    val haveData = entries != null;
                    val hasEpg = if (haveData) true else findChannelWithBundleId(channel.bundleId) != null

                    favoriteManager.addFavChanneltoCache(favChannel, hasEpg)
                    // Programs come from a copy of the guide entries if non-empty, otherwise from
                    // the favorite copy's own programs, otherwise an empty list.
                    val list:List<Program>  = if (haveData && entries!!.isNotEmpty()) {
                        entries!!.toMutableList()
                    } else {
                        val epg = favChannel.programs
                        if(epg == null || epg.isEmpty()) emptyList() else epg
                    }

                    // The copy is appended after all category channels, so findChannelWithBundleId
                    // still returns the original first.
                    channels.add(favChannel)
                    channelEntriesMap[favChannel.id!!] = list

                    // Creates the favorite category at index 1 only when it is missing and the
                    // channel has EPG, so a channel without EPG never causes an empty favorite
                    // tab.
                    if (!isFavCategoryExist() && hasEpg) {
                        val costR = System.currentTimeMillis()
                        val favCate = UICategoryItem.getFavoriteCategory(IdeoApp.getAppContext())
                        uiCategoryList.add(CATEGORORY_INDEX_FAVORITE, favCate)
                        for (callback in favCategoryListener) {
                            callback.onDataAdd(
                                favCate,
                                CATEGORORY_INDEX_FAVORITE
                            )
                        }


                        if (DBG_FAV_COST) {
                            Timber.tag("addcost").i("add-cost4 :${System.currentTimeMillis() - costR}")
                        }
                    }
                    val notifyStart = System.currentTimeMillis()
                    // UPDATE_INDEX_NONE leaves the position to each listener; hasEpg tells it
                    // whether program rows exist.
                    for (listener in favlistListener) {
                        listener.onDataAdd(
                            favChannel,
                            IDataUpdate.UPDATE_INDEX_NONE,
                            hasEpg
                        )
                    }
                    if (DBG_FAV_COST) {
                        Timber.tag("addcost").i("add-cost5 :${System.currentTimeMillis() - notifyStart}")
                    }
                    cb?.onSuccess()
                }

                // Only the exception is forwarded; the type code from the store is not passed on
                // to cb.
                override fun onFail(ex: java.lang.Exception?, type: Int) {
                    cb?.onFail(ex)
                    Timber.tag("AWSTCL").e("add fav channel fail. ${channel.bundleId} , not revert add  done. ex:${ex?.localizedMessage}, type:${type}")
                }
            }
            val l1 = System.currentTimeMillis()
            // The true flag marks this write as an addition; delFavChannel passes false through
            // the same call.
            favoriteManager.writeAwsByAddChannel(callback, refresh, true, channel)
            if (DBG_FAV_COST) Timber.tag("addcost").d("newSet to json.cost: ${System.currentTimeMillis() - l1}")
    }

    /**
     * Adds a VOD program to favorites. A null bundleId is logged and returns without calling cb.
     * Limit and duplicate checks mirror the channel variant, using the VOD limit.
     */
    fun addFavChannel(program: Program, refresh: Boolean, cb: ICallback?) {
        if (favoriteManager.isDisableFavorite()) return

        if (program.bundleId == null) {
            Timber.e("add fav for vod but id is null.${program.id}, ${program.title}")
            return
        }

        if (favoriteManager.hasMaxVodCounts()) {
                cb?.onFail(
                    java.lang.Exception("Max fav size"),
                    ICallback.ERROR_MAX_COUNT
                )
            return
        }
        //核况收藏频道是否已经存在
        if (isFavProgram(program.bundleId!!)) {
            Timber.i("has exist  in fav list, ignore do notify.")
            cb?.onSuccess()
            return
        }
        val callback: ICallback = AddFavChannelCallback(program, cb)
        favoriteManager.writeAwsByAddProgram(callback, refresh, true, program)
    }

    /**
     * Removes a live channel from favorites. A channel that is not a favorite gets onSuccess
     * immediately. Otherwise the store write with false runs and DelFavChannelCallback receives
     * this manager.
     */
    fun delFavChannel(channel: Channel, refresh: Boolean, c: ICallback?) {
        //核况收藏频道是否已经存在
        if (!favoriteManager.isFav(channel.bundleId)) {
            Timber.i("del fav, but not in fav list ignore.")
            c?.onSuccess()
            return
        }
        Timber.tag("AWSTCL").i("del fav channel.  ${channel.bundleId} ,${favlistListener.size}")
        val callBack: ICallback = DelFavChannelCallback(channel, this, c)
        favoriteManager.writeAwsByAddChannel(callBack, refresh, false, channel)
    }

    /**
     * Removes a VOD favorite; program.bundleId must be non-null because it is dereferenced with !!
     * here.
     */
    fun delFavChannel(program: Program, refresh: Boolean, c: ICallback?) {
        if (favoriteManager.isDisableFavorite()) return
        //核况节目单中是否有收藏频道
        if (!favoriteManager.isFav(program.bundleId!!, false)) {
            Timber.i("del fav, but not in fav list ignore.")
            c?.onSuccess()
            return
        }
        Timber.tag("AWSTCL").d("del fav channel.  ${program.bundleId} ,${favlistListener.size}")
        val callBack: ICallback = DelFavVodCallback(program, c)
        favoriteManager.writeAwsByAddProgram(callBack, refresh, false, program)
    }

    /**
     * Loads the VOD favorite records through favoriteManager, then returns the resulting bundle id
     * set.
     */
    internal fun loadFavPrograms(): Set<String> {
        favoriteManager.loadFavVodRecordFromAws()
        return favoriteManager.getFavVodBundleIdSets()
    }

    /**
     * Loads the channel favorite records through favoriteManager, then returns the channel bundle
     * id set.
     */
    internal fun loadFavChannels(ignore: Boolean): Set<String> {
        favoriteManager.loadFavChannelRecordFromAws(ignore)
        return favoriteManager.getFavChannelBundleIdSets()
    }

    /**
     * Entry point for loading the guide. Loaded data is answered at once. During a running load
     * the callback is queued and this returns straight away, to be answered later. Otherwise it
     * marks the state requesting, launches the parallel loads and suspends until they finish.
     */
    suspend fun requestingProgramGuideDataFromCategory(
        cb: IRequestDataCallback<UICategoryItem>?,
        invokeFirst: Boolean = false,
    ) {
        Timber.tag("loadepg").i("requestingProgramGuideDataFromCategory: pgm.dataStates:$dataStates, callbacksize: ${requestCallbackList.size}")

        Timber.tag(TAG).i("channels: ${channels.isEmpty()}, channelEntriesMap:${channelEntriesMap.isEmpty()} dataStates:$dataStates")
        // Answers from memory; a fresh load happens only after dataStates leaves 10
        // (isNeedGetDataFromNetwork, invalidData or a failure notify).
        if (dataStates == 10) {
            cb?.onRequestDataDone(uiCategoryList,  listRecommendLines)
            return
        }
        if (dataStates == 1) { //"DataRequestingLive"
            addRequestDataCallback(cb)
            return


        } else {
            // Set before any await so a second caller arriving during the load sees 1 and is only
            // queued.
            dataStates = 1 //"DataRequestingLive"
        }
        addRequestDataCallback(cb)

        // The window starts now and spans LIVETV_PROGRAMS_HOURS. The timeline gets the same
        // bounds, so prepareDataForLivetvCategory clips programs to exactly what was requested.
        apiRequestStartTime = System.currentTimeMillis()
        apiRequestEndTime = apiRequestStartTime + LIVETV_PROGRAMS_HOURS
        setTimeLineRangeTime(apiRequestStartTime, apiRequestEndTime!!)
        val startString: String =
            ProgramGuideUtil.formatMillSecToServer(apiRequestStartTime)
        val endTimeString: String = ProgramGuideUtil.formatMillSecToServer(apiRequestEndTime!!)
        Timber.tag("loadepg").run {
            i("requestingProgramGuideFor: $startString - $endTimeString, " + "args.kids: ${DeviceProfile.kidsMode}, ${IdeoApp.getStringData("countryCode", "US")}, ${IdeoApp.getStringData("region_code", "unknown")}")
        }

        // The job runs in its own scope, so cancelling the calling coroutine stops the join below
        // from waiting but does not cancel the load itself.
        val loadProgram = CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            // load recommend , prompt
            val recommendDataDeferred = async(Dispatchers.IO) {
                loadRecommendDataDeferred(startString, endTimeString)
            }
            // Filled by the prompt task. channelsPrompt, keyed by bundle id, is later handed to
            // mapServerProgramData as the source for prompt channels.
            val allBundleIds = ArrayList<String>()
            val channelsPrompt = HashMap<String, Channel>()
            val promptDeferred = async(Dispatchers.IO) {
                loadEpgPromptDeferred(allBundleIds, channelsPrompt, this@launch)
            }
            // load fav number.
            var mdListFavs: MutableSet<String> = LinkedHashSet()
            val loadFavDeferred = async(Dispatchers.IO) {
                val favSet = ObjectRef<Set<String>>()
                loadFavorites(favSet)
                mdListFavs = favSet.element.toMutableSet()
            }
            val epgDeferred = mutableListOf<Deferred<EPG?>>()
            // category
            val resultCategories = withContext(Dispatchers.IO) {
                loadCategories(this@launch)
            }
            // A null category result starts no EPG task, which leads to the empty-list branch
            // below.
            resultCategories?.forEachIndexed { cateIndex, category ->
                epgDeferred.add(
                    async(Dispatchers.IO) {
                        // loadEpg stores the category's position so that the sort can restore the
                        // server order after the parallel loads finish.
                        loadEpg(cateIndex, category)
                    })
            }

            // All four groups of tasks must finish before mapping, because mapping reads the
            // prompt channels, the favorite set and the recommend rows together.
            recommendDataDeferred.await()
            promptDeferred.await()
            loadFavDeferred.await()
            val list = epgDeferred.awaitAll()
                .filterNotNull()
                .sortedWith(EpgIndexComparator())


            // No EPG for any category: waiting callbacks are told the guide is unsupported, on the
            // main thread.
            if (list.isEmpty()) {
                Timber.tag(TAG).i("requestingProgramGuideDataFromCategory:  list epg is empty. or null.")
                withContext(Dispatchers.Main) {
                    notifyProgramNotSupportFromCategories()
                }
            } else {
                val c2 = Cost("mapServerProgramData")
                // Rebuilds all guide state from the sorted EPG list, the favorite bundle ids and
                // the prompt channels.
                val categories = mapServerProgramData(list, mdListFavs, channelsPrompt)
                c2.end()
                // Mapping can drop every channel whose programs fall outside the window, so
                // success also requires the mapped collections to be non-empty.
                if (channels.isNotEmpty() && channelEntriesMap.isNotEmpty()) {
                    Cost("ReminderLoad").run {
                        ReminderManager.getInstance().loadLocalReminder()
                        end()
                    }
                    // Set before notifying so callbacks that request again get the in-memory path
                    // instead of a new load.
                    dataStates = 10
                    LiveLineManager.instance.setLiveRecommendList(listRecommendLines)
                    withContext(Dispatchers.Main) {
                        notifyProgramOk(categories)
                    }
                } else {
                    Timber.e("after map channel data, list is empty")
                    withContext(Dispatchers.Main) {
                        notifyProgramNotSupportFromLoad()
                    }
                }
            }
        }
        // Only cancellation is reported here; other failures inside the job go to
        // coroutineExceptionHandler.
        loadProgram.invokeOnCompletion {
            if (it != null && it is CancellationException) {
                CoroutineScope(Dispatchers.Main).launch {
                    notifyCategoryRequestCancelled(it)
                }
            }
        }
        // Makes this suspend function return only after the load and its notifications are done.
        loadProgram.join()
        Timber.i("$TAG program done")
    }

    /**
     * Builds fresh category, channel, program and row collections, then swaps them into the fields
     * in one place. The playing category is at 0, category rows follow in EPG order, and when live
     * favorites exist the favorite category is inserted at 1 with its rows placed first.
     */
    private fun mapServerProgramData(
        data: List<EPG>,
        newFavs: MutableSet<String>,
        maplocalChannel: HashMap<String, Channel>,
    ): List<UICategoryItem> {
        if (DEBUG_LOG_RESPONSE) {
            Timber.tag("livetvdata").log(3, "##response: ${Gson().toJson(data)}")
            Timber.tag("livetvdata")
            Timber.d("##response")
        }
        val uiCategoryListDest = mutableListOf<UICategoryItem>()
        uiCategoryListDest.add(
            UICategoryItem.getPlayingCategory(
                IdeoApp.getAppContext()
            )
        )
        val channelsDest  = mutableListOf<Channel>()
        val channelEntrysMapDest  = mutableMapOf<String, List<Program>>()
        val listLines = mutableListOf<ChannelLine>()
        val channelIdUiCategoryMapDest = mutableMapOf<String, UICategoryItem>()
        val nowMills = System.currentTimeMillis()
        Timber.i("all prompt :${allPrompt.keys}")
        // EPGs without channels or without a category name are skipped before any category item is
        // created.
        data.forEach { epg ->
            if (epg.channels == null || epg.channels?.isEmpty() == true) {
                Timber.i("category channels list is null. ${epg.serverId}, ${epg.category}")
                return@forEach
            }
            if (TextUtils.isEmpty(epg.category)) return@forEach
            // Resolves the server category into a UI category item carrying both icon URLs and the
            // server id.
            val uiCategory = CategoryManager.getInstance().mapCategoryId(epg.category, epg.normalIcon, epg.activeIcon, epg.serverId)

            if (DEBUG_ENABLE_IC_PRELOAD) {
                val ic_pre = System.currentTimeMillis()
                preloadUiCategoryIcon(uiCategory)
                Timber.tag(TAG_PCOST).d("preloadUiCategoryIcon: ${System.currentTimeMillis() - ic_pre}")
            }
            // From here on epg.category holds the UI category id instead of the server value.
            epg.category = uiCategory.id

            val costCate = Cost("prepareDataForLivetvCategory")
            val ok = prepareDataForLivetvCategory(
                epg,
                uiCategory,
                channelsDest,
                channelEntrysMapDest,
                channelIdUiCategoryMapDest,
                nowMills,
                newFavs,
                maplocalChannel,
                listLines
            )
            // Only categories that kept at least one channel get a tab.
            if (ok) uiCategoryListDest.add(uiCategory)
            costCate.end()
        }


        // Favorite rows are built from favoriteManager's map after all categories, because
        // addChannelInFavCache fills that map while the categories are processed.
        if (favoriteManager.hasFavChannelForLive()) {
            val favCate = UICategoryItem.getFavoriteCategory(IdeoApp.getAppContext())
            uiCategoryListDest.add(CATEGORORY_INDEX_FAVORITE, favCate)
            val costSorted = Cost("SorteddFav")
            favoriteManager.sortFavMap()
            costSorted.end()
            // Each insert goes to position 0, so rows end up in reverse map order. Map order A, B,
            // C gives rows C, B, A, then the header is inserted above them. Programs are attached
            // only when the "fav" copy has an entry from this load.
            for (chl in getFavMaps().values) {
                var entries: List<Program?>? = null
                if (channelEntrysMapDest.containsKey(chl.id)) {
                    entries = channelEntrysMapDest[chl.id]
                }
                // Uses the same row kind value 11 as ordinary channel rows in
                // prepareDataForLivetvCategory.
                listLines.add(0, ChannelLine(favCate, 11, chl, entries))
                channelsDest.add(chl)
            }
            listLines.add(0, ChannelLine.cateLine(favCate))
        }


        // Until these assignments, readers keep seeing the previous load's collections.
        this.uiCategoryList = uiCategoryListDest
        this.channels = channelsDest
        this.channelEntriesMap = channelEntrysMapDest
        channelIdUiCategoryMap = channelIdUiCategoryMapDest
        // LiveLineManager gets the new rows and is registered for favorite changes; the listener
        // set ignores a repeat registration.
        LiveLineManager.instance.setData(listLines)
        regiterFavoriteListener(LiveLineManager.instance)
        if (DEBUG_DEBUG_CHANNEL_BUNDLE) {
            for (chl in channels) {
                Timber.tag("livetv_bundle").d("${chl.id}, ${chl.chlname},${chl.bundleId}")
            }
        }
        if (DEBUG_LOG_RESPONSE) {
            Timber.tag("livetvdata").d("all ui category data.${Gson().toJson(uiCategoryList)}")
            Timber.tag("livetvdata").d("all channels  data.${Gson().toJson(channels)}")
            Timber.tag("livetvdata").d("channelIdUiCategoryMap  data.${Gson().toJson(channelIdUiCategoryMap)}")
            Timber.tag("livetvdata").d("channelEntriesMap  data.${Gson().toJson(channelEntriesMap)}")
        }
        Timber.tag(TAG).i("mapServerProgramData: dataStates%s,", dataStates)
        Timber.tag("loadepg").i("loadepg  full done, size:${channels.size} , ${uiCategoryList.size}")
        // Publishes the new channel list and program map to Constants. Both values are the fields
        // just assigned.
        Constants.setChannels(getAllChannels())
        Constants.setChannelMap(getChannelsProgramMap())
        return uiCategoryList
    }

    /**
     * Removes channel-type prompt items whose bundle id has no channel loaded for this window.
     * Items that match are refreshed from the loaded channel. Non-channel items are left
     * untouched.
     */
    private fun filterInvalidChlPromp(
        prompt: CategoryPromptMap,
        maplocalChannel: HashMap<String, Channel>,
    ) {
        prompt.values.forEach { chlPrompts ->
            chlPrompts.values.forEach lit@ { promptResp ->
                val removeIndeics = mutableListOf<Int>()
                // 检测prompt 中的节目是否属于直播节目
                promptResp.list?.forEachIndexed { index, program ->
                    if (program.isChannel()) {
                        //这里应该是使用最新的数据和引用
                        //由EPG 查询到的直播数据比收藏更新，最好使用他的。
                        val epgChannel = maplocalChannel[program.bundleId]
                        if (epgChannel == null) {
                            // highest index first, so later removals keep the earlier indices valid
                            removeIndeics.add(0, index)
                        } else {
                            epgChannel.updateChlInfoInProgram(program)
                        }
                    }
                }
                if (removeIndeics.isNotEmpty()) {
                    removeIndeics.forEach {
                        promptResp.list!!.removeAt(it)
                    }
                }
            }
        }
    }

    /**
     * Blocking load of prompt data into category serverId → (channel bundle id → PromptResp). It
     * collects the bundle ids of channel-type prompt items and fetches their EPG for the current
     * window. The loaded channels go into maplocalChannel. apiRequestEndTime must already be set,
     * because it is dereferenced with !!.
     */
    internal fun loadEpgPromptPrograms(
        allBundleIds: MutableList<String>,
        maplocalChannel: HashMap<String, Channel>,
        scope: CoroutineScope,
    ): CategoryPromptMap {
        val epgApi = tclChannelApis.getLivePrompts()
        Timber.d("start load prompt")
        val categoryPrompts = CategoryPromptMap()
        val categoryPromptResp =
            epgApi.blockExecute(scope = scope) as CategoriesPromptResp?
        if (categoryPromptResp != null) {
            val lineId = categoryPromptResp.lineId
            val categoryPromptList = categoryPromptResp.categoryPromptList
            if (categoryPromptList != null) {
                categoryPromptList.forEach { categoryPrompt ->
                    val chlPrompts: ChannelsPromptMap = ChannelsPromptMap()
                    // A category whose promptList is null gets no entry in the result.
                    categoryPrompt.promptList?.run {
                        forEach { promptResp ->
                            chlPrompts[promptResp.channelBundleId] = promptResp
                            promptResp.list?.forEach { program ->
                                if (program.isChannel()) {
                                    // Channel-type prompt items must carry a bundle id; the !!
                                    // throws otherwise.
                                    allBundleIds.add(program.bundleId!!)
                                } else {
                                    // In the lite flavor non-channel items are only logged; they
                                    // stay in the prompt list.
                                    if (FlavorConstants.IS_LITE) {
                                        Timber.e(("Server feedback wrong,Prompt-${lineId} for lite has vod."))
                                    }
                                }
                            }
                        }
                        categoryPrompts[categoryPrompt.categoryId] = chlPrompts
                    }
                }
            }
            val start =
                ProgramGuideUtil.formatMillSecToServer(apiRequestStartTime)
            val end =
                ProgramGuideUtil.formatMillSecToServer(apiRequestEndTime!!)
            val chl = tclChannelApis.getEPGByChannelId(
                start = start,
                end = end,
                bundleIds = allBundleIds
            )
                .blockExecute() as List<Channel>?
            if (chl == null) {
                return categoryPrompts
            }
            for ((i, channel) in chl.withIndex()) {
                val channleUid = channel.channelId!!
                // Ids are "b", the result position and the channel id, so index 2 with channelId
                // "xyz" gives "b2xyz". This keeps them apart from fastId and "fav" ids.
                channel.id = "b$i${channleUid}"
                channel.filterStartTime(System.currentTimeMillis())
                channel.updateForApiProgramlistByChannelIds()
                //addItem from any source.
                channelManager.addItem(channel,false)

                // Keyed by bundle id, which is how prompt items look channels up; a later channel
                // with the same bundle id replaces the earlier one.
                maplocalChannel[channel.bundleId] = channel
            }
        }
        filterInvalidChlPromp(categoryPrompts, maplocalChannel)

        return categoryPrompts
    }

    /**
     * Copies each channel's media onto every one of its programs.
     */
    internal fun mapProgram(channels: List<Channel>) {
        for (channel in channels) {
            for (program in channel.programs) {
                program.media = channel.media
            }
        }
    }

    /**
     * Warms Glide's cache with the category's normal icon at the size the category tab uses. Disk
     * caching ALL and IMMEDIATE priority are meant to have it ready before the tabs draw. An empty
     * URL is only logged.
     */
    private fun preloadUiCategoryIcon(ic: UICategoryItem) {

        val width = ProgramGuideUtil.getLivetvCategoryWidth()
        val height = ProgramGuideUtil.getLivetvCategoryHeight()

        if (TextUtils.isEmpty(ic.normaUrl)) {
            Timber.tag("ic-pre").d("normal url(${ic.name}) is null!, width:${width}, ")
        } else {
            Glide.with(IdeoApp.getAppContext())
                .load(ic.normaUrl)
                .override(width, height)
                .placeholder(ic.drawableId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.IMMEDIATE)
                .preload(width, height)
        }
    }

    /**
     * Appends one category's rows, channels and program lists to the shared destination
     * collections. It returns false, leaving no rows behind, when nothing survives. startIndex and
     * endIndex give the category's range in channelsSrc. With 15 channels already present and 4
     * added, they become 15 and 18.
     */
    private fun prepareDataForLivetvCategory(
        epg: EPG,
        cate: UICategoryItem,
        channelsSrc: MutableList<Channel>,
        channelEntrysMapSrc: MutableMap<String, List<Program>>,
        channelIdUiCategoryMapSrc: MutableMap<String, UICategoryItem>,
        nowTime: Long,
        newFavs: MutableSet<String>,
        maplocalChannel: HashMap<String, Channel>,
        lines: MutableList<ChannelLine>,
    ): Boolean {
        // The caller already skips null or empty channel lists; this is a second guard.
        if (epg.channels!!.isEmpty()) {
            Timber.d("prepare-data, drop category,category. channel  is empty. ${epg.category}-${cate.name}")
            return false
        }
        lines.add(ChannelLine.cateLine(cate))
        cate.startIndex = channelsSrc.size
        // Prompts for this category are found in allPrompt by the category's serverId.
        val chlPrompts =
            allPrompt[cate.serverId] as ChannelsPromptMap?
        if(DBG && chlPrompts != null) {
            Timber.d("found live prompt for category :${cate.serverId}-${cate.name}, prompt want chl:${chlPrompts.keys}")
        } else {
            Timber.d("NO  prompt for category :${cate.serverId}-${cate.name}, prompt want chl:${chlPrompts?.keys}")
        }
        epg.channels!!.forEachIndexed { i, chl ->
            if(DBG && chlPrompts != null) {
                Timber.d("found live prompt for category :${cate.serverId}-${cate.name}, chl:${chl.bundleId}-${chl.name}")
            }
            // The id is the padded position in channelsSrc plus serverId. For example, with 15
            // channels already added the id is "0015" + serverId.
            val toChlId = fastId(channelsSrc.size, chl.serverId.toString())

            chl.id = toChlId

            // programs must be non-null. An empty list drops the channel before any row or map
            // entry is made.
            if (chl.programs!!.isEmpty()) {
                Timber.d("prepare-data, drop channel, channel program is empty. ${epg.category}-${cate.name}, ${chl.chlname}-${chl.uid}-${chl.chlNum}")
                return@forEachIndexed
            }
            // Any programs already stored under this id are kept and the new ones appended.
            val out = channelEntrysMapSrc[toChlId]?.toMutableList() ?: mutableListOf()
            val epgs: MutableList<Program> = out

            // keep programs inside the timeline that have not ended yet
            for (program in chl.programs!!) {
                program.channelId = toChlId
                val start = program.startTime
                val end = program.endTime
                // Keeps a program that overlaps the timeline, has not ended by nowTime and has
                // positive length. With a timeline of 10:00–16:00 and now at 10:05, 9:30–10:30 is
                // kept, 9:00–10:00 and 16:00–17:00 are dropped. 10:00–10:04 is also dropped
                // because it has ended.
                if (start < timelineEndsAtMillis && end > timelineStartsAtMillis) {
                    if (end > nowTime && start < end) epgs.add(program)
                }
            }
            // No program left: the stale map entry is removed and the channel gets no row.
            if (epgs.isEmpty()) {
                channelEntrysMapSrc.remove(toChlId)
                Timber.d("prepare-data, drop channel, channel valid program is empty. ${epg.category}-${cate.name}, ${chl.chlname}-${chl.uid}-${chl.chlNum}")
                return@forEachIndexed
            }
            chl.programs = epgs

            // Set when a prompt exists, because the prompt branches add the channel themselves and
            // the plain add below must then be skipped.
            var hasProp = false
            if (chlPrompts != null) {
                val prompt = chlPrompts[chl.bundleId]
                if (DBG && prompt != null) {
                    Timber.i("add chl prompt: ${chl.bundleId} ... start ")
                }
                if (prompt != null) {
                    hasProp = true
                    // BELOW: the channel row comes first, then the prompt rows under it.
                    if (prompt.position == PromptResp.POS_BELOW) { //BELOW
                        lines.add(ChannelLine(cate, 11, chl, epgs))
                        channelsSrc.add(chl)
                        channelEntrysMapSrc[chl.id!!] = epgs
                        // addChannelInFavCache removes the bundle id from newFavs, so the favorite
                        // check at the end of the loop does not add it again.
                        if (newFavs.contains(chl.bundleId)) {
                            addChannelInFavCache(chl, channelsSrc, channelEntrysMapSrc, epgs, newFavs)
                        }
                        // Channel prompts are shown only if their channel was loaded for this
                        // window. Non-channel prompts become rows that carry the prompt program
                        // twice.
                        prompt.list?.forEach headContext2@{ promptProgram ->
                            if (DBG) Timber.i("add chl  ${chl.bundleId} ...prompt:" + promptProgram.bundleId + "-" + promptProgram.type + "  for " + prompt.position + " ")
                            if (promptProgram.isChannel()) {
                                val epgChl = maplocalChannel[promptProgram.bundleId]
                                    ?: //api time space not contain prompt channel
                                    return@headContext2 Timber.e("prompt channel is ${promptProgram.bundleId}, but program data is not exist.")

                                lines.add(
                                    ChannelLine(
                                        cate,
                                        12,
                                        promptProgram,
                                        epgChl
                                    )
                                )
                                // The prompt channel keeps its "b" id and its own program list,
                                // which this method does not clip.
                                channelsSrc.add(epgChl)
                                channelEntrysMapSrc[epgChl.id!!] = epgChl.programs!!

                                if (newFavs.contains(promptProgram.bundleId)) {
                                    addChannelInFavCache(epgChl, channelsSrc, channelEntrysMapSrc, epgChl.programs!!, newFavs)
                                }
                            } else { //LiteApp 限制prompt内容为直播
                                lines.add(ChannelLine(cate, 12, promptProgram, promptProgram))
                            }
                        }
                    } else { //ABOVE
                        // ABOVE: prompt rows come first; channel prompts without a loaded channel
                        // are skipped without a log.
                        prompt.list?.forEach headContext@{ promptProgram ->
                            if (DBG) Timber.i("add chl  ${chl.bundleId} ...prompt:" + promptProgram.bundleId + "-" + promptProgram.type + "  for " + prompt.position + " ")
                            if (promptProgram.isChannel()) {
                                val epgChl = maplocalChannel[promptProgram.bundleId]
                                    ?: // api space not contain prompt channel
                                    return@headContext

                                lines.add(
                                    ChannelLine(
                                        cate,
                                        12,
                                        promptProgram,
                                        epgChl
                                    )
                                )
                                channelsSrc.add(epgChl)
                                channelEntrysMapSrc[epgChl.id!!] = epgChl.programs!!

                                if (newFavs.contains(epgChl.bundleId)) {
                                    addChannelInFavCache(epgChl, channelsSrc, channelEntrysMapSrc, epgChl.programs!!, newFavs)
                                }
                            } else { //LiteApp 限制prompt内容为直播
                                lines.add(ChannelLine(cate, 12, promptProgram, promptProgram))
                            }
                        }


                        // The category channel follows its prompts and is stored under its fastId
                        // id.
                        channelsSrc.add(chl)
                        channelEntrysMapSrc[toChlId] = epgs
                        lines.add(ChannelLine(cate, 11, chl, epgs))
                        if (newFavs.contains(chl.bundleId)) {
                            addChannelInFavCache(chl, channelsSrc, channelEntrysMapSrc, epgs, newFavs)
                        }
                    }
                }
            }
            // No prompt for this channel: a single channel row.
            if (!hasProp) {
                lines.add(ChannelLine(cate, 11, chl, epgs))
                channelsSrc.add(chl)
                channelEntrysMapSrc[toChlId] = epgs
            }

            // Only the category's own channel is mapped to the category here; prompt channels
            // added above get no entry.
            channelIdUiCategoryMapSrc[toChlId] = cate
            if (newFavs.contains(chl.bundleId)) {
                addChannelInFavCache(chl, channelsSrc, channelEntrysMapSrc, epgs, newFavs)
            }
        }
        // No channel was added, so the header line appended at the start is the last line and is
        // removed.
        if (cate.startIndex == channelsSrc.size) {
            Timber.i("prepare-data, drop category, every channel program is empty. ${epg.category}-${cate.name}")
            // drop the category line added above
            lines.removeLast()
            return false
        }
        if(DBG && chlPrompts != null) {
            Timber.i("found live prompt for category end! :${cate.id}-${cate.name}")
        }

        // Inclusive end index, so a category's channels occupy startIndex..endIndex in
        // channelsSrc.
        cate.endIndex = channelsSrc.size - 1
        return true
    }

    /**
     * Blocking load of the recommend row. listRecommendLines is set to the built rows on success,
     * or to null on any failure, empty result or exception. The response is returned so the caller
     * can keep it.
     */
    internal  fun loadRecommendData( startString: String, endTimeString: String): RespRecommend? {
        try {
            val data: RespRecommend? = if (!MOCK_DATA_RECOMMEND) {
                val resp = tclChannelApis.getLiveRecommend(start = startString, end = endTimeString).execute()
                if (resp == null || !resp.isSuccessful) {
                    Timber.e("recommend data fail response == null or ${resp?.code()}: ${resp?.errorBody()?.string()}")
                    listRecommendLines = null
                    return null
                }
                resp.body()
            } else {
                // Mock data is re-timed so every program is current. Each cell's programs are laid
                // back to back, 2 minutes each, from the time that cell is processed. Three
                // programs give now..now+2m, +2m..+4m and +4m..+6m.
                val gson = Gson()
                val reader = InputStreamReader(
                    IdeoApp.getAppContext().resources.openRawResource(
                        R.raw.mock_recommend
                    )
                )
                val ret = gson.fromJson(reader, RespRecommend::class.java)
                ret.cells?.also { channels ->
                    channels.forEachIndexed cellEach@ { i, channel ->
                        var nowAt = System.currentTimeMillis()
                        Timber.tag("MOCK").i("#update time: ${channel.bundleId}")
                        // Even-indexed mock cells (0, 2, 4 …) become program posters.
                        if (i % 2 == 0) {
                            channel.posterType = "program"
                        }
                        channel.programs?.forEach progEach@{ pro ->
                            Timber.tag("MOCK").i("#time: ${pro.start}- ${pro.end}")
                            pro.startTime = nowAt
                            pro.endTime = 2 * 60 * 1000 + nowAt
                            pro.start = ProgramGuideUtil.formatMillSecToServer(pro.startTime)
                            pro.end = ProgramGuideUtil.formatMillSecToServer(pro.endTime)
                            pro.recommendPoster = channel.smallestAvailableHorizontalPoster
                            pro.media = channel.media
                            nowAt = pro.endTime
                            Timber.tag("MOCK").i("#time2: ${pro.start}- ${pro.end}")
                        }
                    }
                }
                Timber.tag("MOCK").i("from mock.")
                ret
            }

            if (data == null) {
                Timber.e("recommend data fail data is null.")
                listRecommendLines = null
                return null
            }
            Timber.i("load recommend ok, ${data.id} with size: ${data.cells?.size}")

            // A response without cells yields no recommend row.
            if (data.cells == null || data.cells!!.isEmpty()) {
                listRecommendLines = null
                return null
            }
            //upate programs media & image
            val uiReCate: UICategoryItem =
                UICategoryItem.getRecommendCategory(
                    UICategoryItem.ID_RECOMMEND,
                    UICategoryItem.ID_RECOMMEND
                )

            val lines = mutableListOf<ChannelLine>()
            // Each cell gets a recommend id, and its programs get the channel's media and channel
            // info.
            data.cells!!.forEach { channel ->
                channel.id = channel.createRecommendId()
                channel.programs?.forEach { program ->
                    program.media = channel.media
                    channel.updateChlInfoInProgram(program)
                }

                // A cell without programs triggers a channel lookup with no callback and the usual
                // hours window. The cell still gets a row.
                if (channel.programs == null) { //prevent api error,reload chl
                    channelManager.getItem(channel.bundleId,
                        null, mapOf("hours" to CACHE_TIME_HOURS))
                } else {
                    // Cells with programs cache a deepCopy of themselves in channelManager.
                    channelManager.addItem( channel.deepCopy(channel.serverId), false)
                }
                HistoryManager.getInstance().addCachedChlForHistory(channel)
                // Recommend rows use row kind value 14 and have no program list of their own.
                lines.add(ChannelLine(uiReCate, 14, channel, null))
            }
            listRecommendLines = lines
            return data
        } catch (e: Exception) {
            Timber.e("recommend data fail :${e}")
        }
        listRecommendLines = null
        return null
    }


    /**
     * Requests details for a program and queues cb under the program id. A pending id with a null
     * cb does nothing. A non-null cb is added and a new request is issued even if one is pending.
     * Only IOException is caught in the request coroutine.
     */
    fun requestGetProgramDetails(p: Program?, cb: IRequestDataCallback<Program>?) {
        if (p == null) {
            Timber.w("input data invalid, p = null")
            return
        }
        var programRequestCallbackList =
            mapProgramDetailsReq.get(p.id)
        if (programRequestCallbackList != null) {
            //如果已经请求数据了，且这次的回调是空的，就不做每次重复请求动作
            if (cb == null) {
                return
            }
        } else {let {
            programRequestCallbackList = ArrayList()
            mapProgramDetailsReq.put(p.id, programRequestCallbackList!!)
        }
        }
        if (cb != null) programRequestCallbackList!!.add(cb)

        // The program id is sent as the bundle id. The call is created here and executed inside
        // the coroutine below.
        val dataJson =
            NetworkUtils.tclChannelApiService.getProgram(bundleIds = p.id)
        GlobalScope.launch {
            try {
                fetchProgramDetails(dataJson, p)
            } catch (e: IOException) {
                Timber.e("request program details fail. $e")
            }
        }

    }

    internal fun handleLiveProgramDetails(response: Response<List<Program>>, program: Program) {
        // Returns at once; the body runs in GlobalScope on the default dispatcher.
        GlobalScope.launch {
            // handleLiveProgramDetailsBody answers the callbacks on Main.
            handleLiveProgramDetailsBody(response, program)
        }
    }

    /**
     * Answers every queued category request once and empties the queue; dataStates is not changed
     * here.
     */
    internal fun notifyRequestProgramOk(
        categorys: List<UICategoryItem>,
        listLines: List<ChannelLine>?,
    ) {
        Timber.i("notifyRequestProgramOk: state: $dataStates")
        val it = requestCallbackList.iterator()
        while (it.hasNext()) {
            it.next().onRequestDataDone(categorys, listLines)
            it.remove()
        }
    }

    /**
     * Resets to 0 so the next request starts a new load. A throwable without a message reaches
     * callbacks as "null".
     */
    internal fun notifyRequestProgramFail(e: Throwable) {
        Timber.i("ldoRequestingProgramGuideDataFail: $e")
        dataStates = 0 //"DataNone";
        val it = requestCallbackList.iterator()
        while (it.hasNext()) {
            it.next().onRequestDataFail(e.message.toString())
            it.remove()
        }
    }

    /**
     * Also resets to 0, so a later request tries again.
     */
    internal fun notifyRequestProgramNotSupport() {
        Timber.i("notifyRequestProgramNotSupport")
        dataStates = 0 //"DataNone";
        val it = requestCallbackList.iterator()
        while (it.hasNext()) {
            it.next().onRequestDataNotSupport("Data null!")
            it.remove()
        }
    }

    /**
     * Returns the field itself. The next load assigns a new map, so references taken earlier keep
     * the old data.
     */
    fun getChannelsProgramMap(): Map<String, List<Program>> {
        return channelEntriesMap
    }

    fun getAllChannels(): List<Channel> {
        return channels
    }

    /**
     * Linear search by bundle id. When nothing matches and allowNull is false it returns the first
     * channel, which throws if channels is empty.
     */
    fun getChannelBundleId(bundleChannleId: String, allowNull: Boolean): Channel? {
        channels.forEach {
            if (it.bundleId == bundleChannleId) {
                return it
            }
        }
        return if (allowNull) {
            null
        } else {
            channels[0]
        }
    }

    /**
     * channelId must be a key of channelEntriesMap; an unknown or null id throws.
     */
    fun getChannelPrograms(channelId: String?): List<Program> {
        return channelEntriesMap[channelId]!!
    }

    fun getApiRequestStartTime(): Long {
        return apiRequestStartTime
    }

    /**
     * Looks the prompt channel up in channelManager over the same hours window; the result arrives
     * through iCacheCallBack.
     */
    fun getPromptChannelPlayingProgram(
        bundleId: String,
        iCacheCallBack: ICacheCallBack<Channel>
    ) {
        channelManager.getItem(
            bundleId, iCacheCallBack,
            mapOf("hours" to CACHE_TIME_HOURS)
        )
    }

    /**
     * Blocking fetch of one channel's EPG for a deep link, so it must run off the main thread. It
     * stores the channel and returns its first program after filterStartTime, or null on failure.
     * Only IOException is caught.
     */
    fun preloadChannelForDeepLinkSync(
        bundleId: String
    ): Program? {
        val times = Utils.getEpgRequestTime(3)
        val api = NetworkUtils.tclChannelApiService.getEPGByChannelId(start = times[0], end = times[1], bundleIds = listOf(bundleId))
        try {
            val data = api.execute() ?: return null
            if (!data.isSuccessful) {
                Timber.e("load chl for deep link fail. ${data.errorBody()?.string()}")
                return null
            }
            val chl = data.body()
            if (chl == null) {
                return null
            }
            if (chl.isEmpty()) {
                Timber.w(" channel  is null or empty. chl: ".plus(bundleId))
                TCLChannelApiService.printCommMap()
                return null
            }
            val deepLinkChannel = chl.first()
            if (deepLinkChannel.programs == null || deepLinkChannel.programs!!.isEmpty()) {
                Timber.w(" channel program is null or empty. chl: ".plus(bundleId))
                TCLChannelApiService.printCommMap()
                return null
            }

            deepLinkChannel.filterStartTime(System.currentTimeMillis())
            deepLinkChannel.updateForApiProgramlistByChannelIds()
            this.deepLinkChannel = deepLinkChannel

            HistoryManager.getInstance().addCachedChlForHistory(deepLinkChannel)
            val currentProgram = deepLinkChannel.programs?.get(0)

            // A channel without media takes it from its first program.
            if (TextUtils.isEmpty(deepLinkChannel.media)) {
                if (currentProgram != null) {
                    deepLinkChannel.media = (currentProgram.media)
                } else {
                    Timber.e("load chl for deep link, but program is empty.")
                }
            }

            return currentProgram
        } catch (e: IOException) {
            Timber.e("ex:  get channel for deep link fail. $e")
        }
        return null
    }


    /**
     * Marks data as not loaded, so the next request reloads. The playing channel is cleared and
     * reminders and LiveLineManager are reset. The collections stay in place until the next load
     * replaces them.
     */
    fun invalidData() {
        Timber.i("invalid data ...")
        dataStates = 0
        Constants.setCurrent_playing_channel_index(-1)
        Constants.setPlayingChannel(null)

        ReminderManager.getInstance().invalidData()

        LiveLineManager.instance.userOrModeChange()
    }


    fun getDeepLinkChannel(): Channel? {
        return deepLinkChannel
    }

    /**
     * Kept in a set, so adding the same listener twice has no effect.
     */
    fun regiterFavoriteListener(newListener: IDataUpdate<Channel>) {
        favlistListener.add(newListener)
    }

    fun regiterFavoriteCategoryListener(newListener: IDataUpdate<UICategoryItem>) {
        favCategoryListener.add(newListener)
    }

    fun unregiterFavoriteCategoryListener(newListener: IDataUpdate<UICategoryItem>) {
        favCategoryListener.remove(newListener)
    }

    fun getFavMaps() = favoriteManager.getFavMap()

    /**
     * True only when at least two categories exist and index 1 carries the favorite id.
     */
    fun isFavCategoryExist(): Boolean {
        return if (uiCategoryList.size < 2) false else uiCategoryList[CATEGORORY_INDEX_FAVORITE].id == UICategoryItem.ID_FAVORITE
    }

    /**
     * Throws when fewer than two categories exist; check isFavCategoryExist first.
     */
    fun getFavoriteCategoryItem() = uiCategoryList[CATEGORORY_INDEX_FAVORITE]!!


    /**
     * Affects only mappings run after this call; programs already stored are not re-clipped.
     */
    fun setTimeLineRangeTime(timelineStartsAtMillis: Long, timelineEndsAtMillis: Long) {
        this.timelineStartsAtMillis = timelineStartsAtMillis
        this.timelineEndsAtMillis = timelineEndsAtMillis
    }


    /**
     * Returns the first match in row order. Category channels come before appended favorite
     * copies, so the guide's own channel is found before its "fav" copy.
     */
    fun findChannelWithBundleId(bundleId: String): Channel? {
        for (chl in channels) {
            if (TextUtils.equals(chl.bundleId, bundleId)) {
                return chl
            }
        }
        return null
    }

    /**
     * Margin subtracted from the window end in isNeedGetDataFromNetwork.
     */
    private fun getCacheTimes() = DATA_CACHE_MIN_TIMES

}
