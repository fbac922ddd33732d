/*
 * Keeps the user's watch history of VOD titles, live channels and series as an in-memory list of
 * HistoryV2 entries capped at 30, stored as JSON under per-mode keys through the IdeoApp and Utils
 * read and write helpers. Each series also gets its own map of episode positions under a separate
 * key. loadHistory must run first: it reads the stored list, migrates v1 data to the v2 keys once
 * when the v2 list is empty, drops duplicate ids and then starts loadHistoryFromNet, which fetches
 * display Cells into allHistoryMap in background coroutines. writeHistory moves or appends an
 * entry at the end of the list, writes it back and notifies listeners on the main thread, and the
 * built-in listener keeps allHistoryMap current for find. All state lives in the companion object,
 * so every HistoryManager instance shares it.
 */
package com.ralsadex.tv.tclchannel.player

import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.callback.ICallback

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

import java.util.Collections

class HistoryManager {

    /**
     * v1 entry shape, still decoded from old JSON during migration. pos means three things: "-1"
     * marks a channel, a value containing "_" is a series episode id, and anything else is a
     * playback position in ms written as text.
     */
    open class History(
        puuid: String,
        episode_id: String,
    ) {
        /**
         * Gson reads and writes fields by name, so renaming id, pos or n changes the stored JSON
         * format and old data would no longer decode.
         */
        val id: String = puuid;
        val pos: String = episode_id;
        /**
         * Gson sets the backing field directly, so names decoded from JSON skip limitName; only
         * Kotlin assignments such as the HistoryV2 init and the migration title fill pass through
         * it.
         */
        var n: String = "Unknown"
            set(value) {
                field = FavoriteManager.limitName(value);
            };

        /**
         * Callers test isChannel before isSeries, so "-1" is never treated as a series even though
         * the order of checks is the only thing separating them.
         */
        fun isChannel(): Boolean {
            return pos == "-1";
        }

        /**
         * getSeriesSNumENum expects such a pos to split into exactly three parts, e.g. "S1_2_5"
         * gives season 2, episode 5.
         */
        fun isSeries(): Boolean {
            return pos.contains("_");
        }
    }

    /**
     * The v2 entry saved in the history list; t records creation time in ms and is serialized with
     * the entry.
     */
    class HistoryV2(
        puuid: String,
        episode_id: String,
        historyName: String?,
        private var t: Long = System.currentTimeMillis()
    ) : History(puuid, episode_id) {
        init {
            // A null name becomes "Unknown", and either value is then trimmed by limitName through
            // n's setter.
            n = historyName ?: "Unknown";
        }

        /**
         * Equality looks at id only, so two entries for the same program with different pos
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other != null) {
                val h = other as HistoryV2;
                return h.id == this.id;
            }
            return false;
        }
    }

    /**
     * Positions and times are kept in whole seconds in the backing fields, which is what lands in
     * JSON, while the accessors take and return ms. Example: p = 125_678 stores 125 and reads back
     * 125_000, so sub-second precision is lost.
     */
    class EpisodeHistory(position: Long, time: Long) {
        /**
         * Zero and negative values bypass the scaling both ways, so a marker such as -100 or 0 is
         * stored and returned unchanged.
         */
        var p: Long = 0
            get() {
                if (field > 0) {
                    return field * 1000;
                } else {
                    return field;
                }
            }
            set(value) {
                field = if (value <= 0) {
                    value;
                } else {
                    value / 1000
                }
            };
        /**
         * Only the accessor is in ms; the field holds seconds. Example: setting 5_432 stores 5 and
         * reads back 5_000. Unlike p, negative values are also divided.
         */
        var t: Long = 0 // ms
            get() {
                return field * 1000;
            }
            set(value) {
                field = value / 1000;
            };

        /**
         * The init block goes through the setters, so constructor arguments must be given in ms.
         */
        init {
            p = position;
            t = time;
        }

        override fun toString(): String {
            return "EpisodeHistory(p=$p, t=$t)"
        }
    }

    /**
     * Episode id to EpisodeHistory for one series. The indexing operator data[key] = value also
     * calls put, so the 300-entry cap applies to migration code as well.
     */
    class OneSeriseHistory : HashMap<String, EpisodeHistory>() {
        private val max: Int = MAX_EPISODE_PER_SERIES;

        /**
         * Once 300 entries are held, a put for a new episode is dropped and returns null, while a
         * put that overwrites an existing episode still goes through.
         */
        override fun put(key: String, value: EpisodeHistory): EpisodeHistory? {
            // A caller that ignores the null result, as writeHistory does, drops the new episode
            // without any other signal.
            if (this.size >= max && !containsKey(key)) {
                Timber.e("Put series  more than max numbers!");
                return null;
            }
            return super.put(key, value);
        }
    }

    companion object {
        /**
         * Episode map of the series most recently read or written. It is not keyed by series, and
         * loadHistory resets it to an empty map.
         */
        private var cacheOneSerieEpisodeHistory: OneSeriseHistory? = null;

        private val DEF_SERIES_NO_SEASON_NUM = -1; //series-number
        private val DEF_SERIES_NO_EPISODE_NUM = -1; //series-episode number
        /**
         * [-1, -1] is the "no season, no episode" answer that getSeriesSNumENum returns whenever
         * pos cannot be parsed.
         */
        private val DEF_SERIES_NO_HISTORY = listOf<Int>(DEF_SERIES_NO_SEASON_NUM, DEF_SERIES_NO_EPISODE_NUM);

        private var sInstance: HistoryManager? = null
        fun getInstance(): HistoryManager {
            // The second null check inside synchronized stops two first callers from each creating
            // an instance.
            return sInstance ?: synchronized(this) {
                sInstance ?: HistoryManager().also { sInstance = it }
            }
        }

        /**
         * Renames the property getter on the JVM, since its default name getInstance would clash
         * with the getInstance() function.
         */
        @get:JvmName("instanceValue")
        val instance: HistoryManager
            get() = getInstance()

        /**
         * Caps both the live list in writeHistory and the number of v1 entries kept during
         * migration.
         */
        const val MAX_HISTORY = 30
        fun getMAX_HISTORY(): Int {
            return MAX_HISTORY
        }

        private const val MAX_EPISODE_PER_SERIES = 300;
        /**
         * v1 keys are only read and then removed during migration; all current reads and writes
         * use the v2 keys.
         */
        private const val KEY_COGNITO_DATASET = "history"
        private const val KEY_COGNITO_DATASET_KIDS = "kids_history"

        private const val KEY_COGNITO_DATASET_V2 = "history2"
        private const val KEY_COGNITO_DATASET_KIDS_V2 = "kids_history2"


        /**
         * Ordered oldest first: writeHistory appends at the end and evicts index 0. loadHistory
         * replaces the list object instead of clearing it, so copies taken by getAllHistrory are
         * not affected.
         */
        private var historyList = mutableListOf<HistoryV2>()
        /**
         * Always true as set here, so full JSON payloads are written to the log.
         */
        private var DBG: Boolean = true;
        private var defGson = Gson();

        /**
         * pos is in ms and duraSec in seconds. Example: pos 30_000 with duraSec 120 gives 30_000 /
         * 120_000 * 100 = 25. With duraSec 0 the double division gives Infinity, which becomes
         * Int.MAX_VALUE, or NaN when pos is also 0, which becomes 0.
         */
        fun toProgress(pos: Long, duraSec: Long): Int {
            return ((pos * 1.0 / (duraSec * 1000)) * 100).toInt()
        }

        /**
         * writeHistory calls onDataMoveEnd when an existing entry was moved to the end and
         * onDataAdd for a new one, always inside a Dispatchers.Main coroutine.
         */
        interface IHistoryListener {
            fun onDataMoveEnd(data: Cell)
            fun onDataAdd(data: Cell)
        }

        /**
         * Iterated by the notify coroutines in writeHistory. addHistoryListener does not prevent
         * duplicates, so a listener added twice is called twice.
         */
        private val observers = ArrayList<IHistoryListener>()

        /**
         * Lazy, so NetworkUtils is first touched when a network history load actually runs.
         */
        private val tclApiService: TCLChannelApiService by lazy { NetworkUtils.tclChannelApiService }

        /**
         * Serializes the batch writes that the parallel async blocks in loadHistoryFromNet make
         * into allHistoryMap.
         */
        private val mutexLock = Mutex();

        /**
         * Program or bundle id to a display Cell. It is filled by the network load and by
         * historyListener, emptied at the start of each loadHistoryFromNet, and read by find.
         */
        private val allHistoryMap: MutableMap<String, Cell> = Collections.synchronizedMap(mutableMapOf<String, Cell>());

        /**
         * An exception in either async block of loadHistoryFromNet cancels the other one and ends
         * up here, where it is only logged.
         */
        private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Timber.e("Load history meet error: ${throwable.localizedMessage}");
        }

        // keeps allHistoryMap in step with newly written history items
        private val historyListener = object : IHistoryListener {
            override fun onDataMoveEnd(data: Cell) {
                updateHistoryMap(data)
            }

            override fun onDataAdd(data: Cell) {
                updateHistoryMap(data)
            }

            // Removing before putting moves the key to the end of the insertion order, since
            // mutableMapOf is a LinkedHashMap. A null programId stores nothing.
            private fun updateHistoryMap(data: Cell) {
                if (allHistoryMap[data.programId] != null) {
                    allHistoryMap.remove(data.programId)
                }

                data.programId?.let { allHistoryMap[it] = data }
            }
        }
    }

    /**
     * Used only by migration to find the old dataset for each mode.
     */
    fun getCognitoKeyV1(kids: Boolean): String {
        if (kids) {
            return KEY_COGNITO_DATASET_KIDS;
        } else {
            return KEY_COGNITO_DATASET;
        }
    }

    /**
     * The default argument is evaluated at each call, so it follows the current kidsMode.
     */
    fun getCognitoKeyV2(kids: Boolean = DeviceProfile.kidsMode): String {
        if (kids) {
            return KEY_COGNITO_DATASET_KIDS_V2;
        } else {
            return KEY_COGNITO_DATASET_V2;
        }
    }

    fun getCognitoKey(kids: Boolean = DeviceProfile.kidsMode): String {
        return getCognitoKeyV2(kids);
    }

    /**
     * History is switched off whenever kids mode is on. In the shown code, the kids v2 list is
     * therefore written only by migration.
     */
    fun isDisable(): Boolean {
        return DeviceProfile.kidsMode
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1 when there is no match or
     * history is disabled.
     */
    fun getHistoryIndex(pUuid: String): Int {
        if (isDisable()) return -1
        historyList.forEachIndexed { index, hisItem ->
            if (pUuid == hisItem.id) return index
        }
        return -1
    }

    /**
     * Same scan as getHistoryIndex, returning the entry itself or null.
     */
    fun getHistoryItem(pUuid: String): HistoryV2? {
        if (isDisable()) return null
        historyList.forEachIndexed { index, hisItem ->
            if (pUuid == hisItem.id) return hisItem
        }
        return null
    }

    /**
     * Returns -100 for an empty id, disabled history, no match or a series entry; otherwise
     * returns pos parsed as a number. Matching is by prefix, so an id such as "P1x" is served by
     * the first stored entry with id "P1".
     */
    fun getHistoryItemPlayTime(id: String?): Long {
        if (id.isNullOrEmpty()) {
            Timber.e("get history, but p.uuid is empty!")
            return -100
        }
        if (isDisable()) return -100


        var historyItem: HistoryV2? = null
        for (hisItem in historyList) {
            if (id.startsWith(hisItem.id)) {
                historyItem = hisItem;
                break;
            }
        }

        return if (historyItem == null || historyItem.isSeries()) -100 else Utils.stringToLong(
            historyItem.pos
        )
    }


    /**
     * Reads a v1 series map of episode id to position. Null, empty or unparsable JSON yields an
     * empty map, and errors are logged only.
     */
    private fun readSeriesEpisodeHistoryV1(id: String): Map<String, Long> {
        val thisHistoryJson = IdeoApp.readFromAws(id);
        Timber.d("read series episode his: " + thisHistoryJson);
        var data: Map<String, Long> = LinkedHashMap<String, Long>()
        if (!thisHistoryJson.isNullOrEmpty()) {
            val dataType = object : TypeToken<Map<String, Long>>() {}.type;
            try {
                data = defGson.fromJson(thisHistoryJson, dataType);
            } catch (e: Exception) {
                Timber.e("load  history  for $id meet error,ex:${e}");
            }
        }
        return data;
    }

    /**
     * v2 counterpart of the v1 reader. Bad or empty JSON gives a new, empty OneSeriseHistory.
     */
    private fun readSeriesEpisodeHistoryV2(id: String): OneSeriseHistory {
        val thisHistoryJson = IdeoApp.readFromAws(id);
        Timber.d("read series episode his: " + thisHistoryJson);
        var data = OneSeriseHistory()
        if (!thisHistoryJson.isNullOrEmpty()) {
            val dataType = object : TypeToken<OneSeriseHistory>() {}.type;
            try {
                data = defGson.fromJson(thisHistoryJson, dataType);
            } catch (e: Exception) {
                Timber.e("load  history  for $id meet error,ex:${e}");
            }
        }
        return data;
    }

    /**
     * Loads history for the current mode and then starts the network refresh. It needs to run
     * before any lookup, since every getter reads historyList.
     */
    fun loadHistory() {
        Timber.i("loadHistoryFromAws: for kids ${DeviceProfile.kidsMode}");
        if (isDisable()) {
            // Kids mode empties the list and the episode cache and skips the network load, so
            // allHistoryMap keeps whatever it held before.
            historyList = mutableListOf()
            cacheOneSerieEpisodeHistory = OneSeriseHistory();

            return
        }
        if (historyList.isNotEmpty()) {
            historyList = mutableListOf()
        }
        // The episode cache is not tied to a series or mode, so it is emptied on every reload.
        cacheOneSerieEpisodeHistory = OneSeriseHistory();

        // Migration from the v1 keys runs only while the v2 list is null or empty. Afterwards v2
        // holds at least "[]", so the check does not pass again. A failed read migrates nothing.
        val storedV2 = try {
            // If this read throws, the method returns with an empty list and no network refresh.
            IdeoApp.readFromAws(getCognitoKeyV2())
        } catch (e: java.lang.Exception) {
            Timber.e("read history meet error:  $e")
            return
        }
        if (needDoUpdateVersion(storedV2)) {
            updateHistoryVersion();
        }

        // Read again after the migration step, because migration may just have written this key.
        val awsHisV2JsonData = Utils.readFromAWS(getCognitoKeyV2())
        val dataType = object : TypeToken<List<HistoryV2>>() {}.type
        val data: MutableList<HistoryV2>
        try {

            data = defGson.fromJson(awsHisV2JsonData, dataType);
            // If decoding or de-duplication throws, historyList stays as the empty list set above.
            // Otherwise one entry per id remains, which the index-based lookups rely on.
            removeDuplicateData(data)
            historyList = data;
        } catch (e: Exception) {
            Timber.e("load v2 data fail.$e");
        }

        Timber.i("loadHistoryFromAws: end");

        // 获取最新信息
        loadHistoryFromNet();
    }

    /**
     * Only null or "" counts as needing migration; an empty JSON array "[]" does not.
     */
    private fun needDoUpdateVersion(awsHisV2JsonData: String?): Boolean {
        val need = TextUtils.isEmpty(awsHisV2JsonData);
        Timber.i("Need do update ${need}");
        return need;
    }

    private fun updateHistoryVersion() {
        // Both modes are migrated whatever mode is active, because loadHistory only checks the
        // current mode's key.
        updateHistoryVersionForKids(true)
        updateHistoryVersionForKids(false)
    }


    /**
     * Migrates one mode. It reads the v1 list and keeps at most its last 30 entries, migrates each
     * series' episode map, fills titles over the network, then removes the v1 key and writes the
     * v2 list. The v2 list is written even when the v1 data is missing or fails to parse; it is
     * then "[]", which keeps needDoUpdateVersion from triggering again. The network calls run
     * synchronously on the calling thread.
     */
    private fun updateHistoryVersionForKids(kidsMode: Boolean): Pair<List<HistoryV2>, Map<String, OneSeriseHistory>> {
        val v1Key = getCognitoKeyV1(kidsMode)
        val awsHisV1JsonData = IdeoApp.readFromAws(v1Key)

        val hisMapV2 = LinkedHashMap<String, OneSeriseHistory>();
        Timber.d("history for v1.$kidsMode: $awsHisV1JsonData ")
        val hisListV2 = mutableListOf<HistoryV2>()
        if (!TextUtils.isEmpty(awsHisV1JsonData)) {
            val dataType = object : TypeToken<List<History>>() {}.type
            try {
                val hisListV1 =
                    defGson.fromJson(awsHisV1JsonData, dataType) as List<History>;

                Timber.i("history size ${hisListV1.size} ");
                // 老的存储是升序进来的
                val channelList = mutableListOf<String>()
                val vodList = mutableListOf<String>()
                // v1 lists are stored oldest first, so the tail holds the newest entries. Example:
                // 35 entries keep indices 5 to 34.
                val hisLimitList = if (hisListV1.size > MAX_HISTORY) {
                    hisListV1.subList(hisListV1.size - MAX_HISTORY, hisListV1.size);
                } else {
                    hisListV1;
                }
                hisLimitList.forEach {
                    if (it.isChannel()) channelList.add(it.id)
                    else if (it.isSeries()) {
                        // 处理series
                        val seriesHis = updateSeriesHistory(kidsMode, it.id, 1, 2)
                        // Stored under the v2 series key, which is the same key that
                        // readSeriesEpisodeHistoryV2 later reads.
                        hisMapV2[getSeriesHisKeyV2(it.id, kidsMode)] = seriesHis;

                    } else vodList.add(it.id)

                    // Order is kept, and every migrated entry gets the current time as t.
                    hisListV2.add(HistoryV2(it.id, it.pos, it.n));
                }

                val vodNameMap = LinkedHashMap<String, String>();
                // Ids the VOD lookup did not return are gathered here and retried as channels. For
                // this reason the VOD lookup has to run before the channel lookup.
                val needFillVodSeriesIds = mutableSetOf<String>();
                //  vod title
                fillVodTitleByBundleId(vodList, vodNameMap, needFillVodSeriesIds);
                //  channel title
                fillChannelTitleByBundleId(channelList, needFillVodSeriesIds, vodNameMap)

                // fill v2
                hisListV2.forEach {
                    // Every migrated name is replaced by the looked-up title, and names the
                    // lookups did not return keep their stored value.
                    it.n = vodNameMap[it.id] ?: it.n
                }
                // Titles are now filled; the list is serialized again only for logging.
                Timber.d("after fill title :" + defGson.toJson(hisListV2));

            } catch (e: Exception) {
                // Timber.tag applies only to the next log call, the error line below.
                Timber.tag("AWSTCL");
                Timber.e("load history  meet error,ex:${e}");
            }
        }
        // update到新版本
        Utils.removeFromAws(v1Key, false);
        // Reached after the v1 key was removed, whether or not parsing succeeded.
        val v2Key = getCognitoKeyV2(kidsMode)
        val data2Write = defGson.toJson(hisListV2)
        Utils.writeToAWS(v2Key, data2Write, null, false);
        return Pair(hisListV2, hisMapV2);
    }

    /**
     * Only the v1-to-v2 path is handled; any other pair of versions logs and returns an empty map
     * without touching the store.
     */
    private fun updateSeriesHistory(kidsMode: Boolean, id: String, oldV: Int, newV: Int): OneSeriseHistory {
        val data = OneSeriseHistory();
        if (oldV == 1) {
            //旧版本
            val v1Key = getSeriesHisKeyV1(id, kidsMode);
            val hisListV1 = readSeriesEpisodeHistoryV1(v1Key)

            if (newV == 2) {
                //updateV1 to V2
                hisListV1.forEach {
                    // v1 values are treated as ms by the EpisodeHistory setter. Example: 90_500 is
                    // stored as 90 seconds and read back as 90_000.
                    data[it.key] = EpisodeHistory(it.value, System.currentTimeMillis())
                }
                Timber.i("Utils.removeFromAws($v1Key, syncServer = false)");
                Timber.i("Utils.writeToAWS(${getSeriesHisKeyV2(id, kidsMode)} ," + defGson.toJson(data) + "  sync = false）");

                // Each series is migrated and written on its own during the list migration, not
                // batched with the list write.
                Utils.removeFromAws(v1Key, false);
                val v2Key = getSeriesHisKeyV2(id, kidsMode)
                val data2Write = defGson.toJson(data)
                Utils.writeToAWS(v2Key, data2Write, null, false);

            } else {
                Timber.e("#FIXME, not handle new version" + newV + " for update ");
            }
        } else {
            Timber.e("#FIXME, not handle old version" + oldV + " for update ");
        }

        return data;
    }


    /**
     * Refreshes allHistoryMap from the network for the current list. The map is emptied first, so
     * kids mode and an empty history both leave it empty. historyListener is registered once here,
     * and the work runs in a new IO scope, so overlapping calls can fill the map concurrently.
     */
    fun loadHistoryFromNet() {
        allHistoryMap.clear();

        Timber.d("loadHistoryFromNet")
        if (DeviceProfile.kidsMode) {
            Timber.d("loadHistoryFromNet: in kids mode, return")
            return;
        }
        if (!hasListener(historyListener)) {
            addHistoryListener(historyListener);
        }
        // A snapshot copy, so later writeHistory changes do not affect this load.
        val allHistory = getAllHistrory();
        if (allHistory.isEmpty()) {
            Timber.d("loadHistoryFromNet: empty")
            return;
        }

        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {

            Timber.d("loadHistoryFromNet: start")
            // Returns [vodIds, channelIds, seriesIds], in that fixed order.
            val idLists = splitHistory(allHistory)

            val vodIds = idLists[0]
            val channelIds = idLists[1]
            val seriesIds = idLists[2]

            val vod = async {
                // VOD ids that do not come back are appended to channelIds, so the channel fetch
                // has to run after this one inside the same async block.
                fillVodDetailCellByBundleId(vodIds, channelIds)

                fillChannelCellByBundleId(channelIds)
            }
            // Series episodes do not depend on the other two lists and are fetched in parallel.
            val series = async {
                fillVodSeriesByEpisodeIds(seriesIds)
            }
            awaitAll(vod, series)

            Timber.d("loadHistoryFromNet: end")
        }

    }

    /**
     * Sorts entries into [vod, channel, series] id lists. Series entries contribute pos, their
     * episode id, rather than id. Example: ("S1", "S1_2_5") adds "S1_2_5" to the third list.
     */
    fun splitHistory(allHistory: List<HistoryV2>): List<ArrayList<String>> {
        val idListsOfHis = ArrayList<ArrayList<String>>(3)
        val vodIds = arrayListOf<String>()
        val channelIds = arrayListOf<String>()
        val seriesIds = arrayListOf<String>()
        idListsOfHis.add(vodIds)
        idListsOfHis.add(channelIds)
        idListsOfHis.add(seriesIds)

        allHistory.forEach {
            if (it.isChannel()) {
                channelIds.add(it.id)
            } else if (it.isSeries()) {
                seriesIds.add(it.pos)
            } else {
                vodIds.add(it.id)
            }

        }
        return idListsOfHis
    }

    /**
     * Keeps the last occurrence of each id and removes earlier ones in place. Example: ids
     * A,B,A,C,A record indices 0 and 2 for removal, and the result is B,C,A.
     */
    fun removeDuplicateData(data: MutableList<HistoryV2>) {
        val ids = HashMap<String, Int>(data.size);
        val needRemoveIds = arrayListOf<Int>();
        data.forEachIndexed { index, it ->
            val result = ids[it.id]
            if (result != null) {
                needRemoveIds.add(result)
            }

            // Every repeat adds the index stored before this overwrite, so each removal index is
            // distinct.
            ids[it.id] = index;
        }

        if (needRemoveIds.isNullOrEmpty()) return;

        // Sorting ascending lets the loop below correct for the shift that earlier removals cause.
        needRemoveIds.sort();

        needRemoveIds.forEachIndexed { index,it ->
            val removeIndex = it - index
            Timber.i("remove duplicate item:${data[removeIndex].id} at $removeIndex ");
            data.removeAt(removeIndex);
        }
    }

    /**
     * Looks up channel names for the migrated channels plus the VOD ids left unmatched. The call
     * only happens when at least one channel id exists; otherwise unmatched VOD ids keep their
     * stored names.
     */
    private fun fillChannelTitleByBundleId(channelList: MutableList<String>, needFillVodSeriesIds: MutableSet<String>, vodNameMap: MutableMap<String, String>) {
        if (channelList.isNotEmpty()) {
            Timber.d("start request for chl list : $channelList");

            val all = arrayListOf<String>()
            all.addAll(channelList);
            all.addAll(needFillVodSeriesIds);

            try {
                val result = NetworkUtils.tclChannelApiService.getChannelListByBundleIds(bundleIds = all).execute()
                Timber.d("  load live history ids...");
                if (result.isSuccessful) {
                    val data = result.body()
                    if (data != null && data.isNotEmpty()) {
                        data.forEach {
                            // A returned channel without bundleId throws here; the catch below
                            // then ends the loop and keeps the names filled so far.
                            vodNameMap[it.bundleId!!] = it.chlname;
                        }
                    }
                } else {
                    Timber.e("get live ch list by bids fail. " + result.errorBody()?.string());
                }
            } catch (e: Exception) {
                Timber.e("get live ch list by bids fail. $e");
            }
        }
    }

    /**
     * Fills vodNameMap with VOD titles and records requested ids that were not returned. Example:
     * 3 ids requested and 2 returned leaves the missing one in needFillVodSeriesIds. When the
     * counts match, nothing is recorded even if the returned ids differ.
     */
    private fun fillVodTitleByBundleId(vodList: MutableList<String>, vodNameMap: MutableMap<String, String>, needFillVodSeriesIds: MutableSet<String>) {
        if (vodList.isNotEmpty()) {
            Timber.i("start request for vod list : $vodList");

            try {
                val result = NetworkUtils.tclChannelApiService.getVodListByBundleIds(bundleIds = vodList).execute()
                Timber.i("  load vod history ids...");
                if (result.isSuccessful) {
                    val data = result.body() as? List<Program>
                    if (data != null && data.isNotEmpty()) {
                        if (data.size != vodList.size) {
                            needFillVodSeriesIds.addAll(vodList);
                        }

                        data.forEach {
                            if (it.bundleId != null) {
                                // A null title is stored as "Unknown", so it replaces the stored
                                // name during migration.
                                vodNameMap[it.bundleId!!] = it.title ?: "Unknown"
                                needFillVodSeriesIds.remove(it.bundleId)
                            }
                        }
                        if (needFillVodSeriesIds.isNotEmpty()) {
                            Timber.d("need gain for livetv ids: $needFillVodSeriesIds")
                        }
                    }
                } else {
                    Timber.e("get vod list by bids fail. " + result.errorBody()?.string());
                }
            } catch (e: Exception) {
                Timber.e("get vod list by bids fail. $e");
            }
        }
    }

    /**
     * v1 series key: a "k" prefix in kids mode, otherwise the bare bundle id.
     */
    fun getSeriesHisKeyV1(seriesBundleId: String, kidsMode: Boolean): String {
        if (kidsMode) {
            return "k" + seriesBundleId;
        } else {
            return seriesBundleId;
        }

    }

    /**
     * v2 series key: "k2" or "a2" prefix, e.g. "a2S1" for series "S1" outside kids mode.
     */
    fun getSeriesHisKeyV2(seriesBundleId: String, kids: Boolean = DeviceProfile.kidsMode): String {
        val finalId = "${if (kids) "k2" else "a2"}$seriesBundleId"
        return finalId;
    }

    /**
     * Returns the stored position in ms of one episode, or -100 when it is unknown. The cached
     * episode map is checked first. On a miss, the series must still have a history entry whose
     * pos contains "_"; the series map is then read from the store and becomes the new cache.
     */
    fun getSeriesEpisodePlayTime(epid: String?, bundleId: String): Long {
        //查询单集历史记录
        if (epid.isNullOrEmpty() || epid.isEmpty()) {
            Timber.w("get series.episode time, but id invalid. $epid  $bundleId ")
            return -100;
        }

        Timber.d("get series.episode time,  $epid  $bundleId ")
        val v2Key = getSeriesHisKeyV2(bundleId)
        // The two checks are equivalent; together they just require a non-empty cache.
        if (cacheOneSerieEpisodeHistory != null && !(cacheOneSerieEpisodeHistory!!.isNullOrEmpty() || cacheOneSerieEpisodeHistory!!.isEmpty())) {
            if (cacheOneSerieEpisodeHistory!!.containsKey(epid)) {
                Timber.d("get cache series episode his for key $v2Key ")
                val oneEpisode = cacheOneSerieEpisodeHistory!![epid]
                if (oneEpisode != null) {
                    Timber.d("get cache series episode his for key $v2Key: $oneEpisode， $epid  ")
                    return oneEpisode.p;
                }
            }
        }

        val historyInfo = getHistoryItem(bundleId)
        if (historyInfo == null) {
            Timber.w("get series his, but not found for $bundleId")
            return -100;
        }
        val itemPlayTimeVersion = historyInfo.pos

        Timber.d("get series his,  $bundleId, $itemPlayTimeVersion ${historyInfo.pos}")
        if (itemPlayTimeVersion.contains("_")) {
            // Replacing the cache here lets later episode lookups for this series be served from
            // memory.
            cacheOneSerieEpisodeHistory = readSeriesEpisodeHistoryV2(v2Key);
            val oneEpisode = cacheOneSerieEpisodeHistory!![epid]
            if (oneEpisode == null) return -100;
            return oneEpisode.p;
        } else {
            Timber.e("FIXME, series history not right:$bundleId,  v:$itemPlayTimeVersion");
            return -100
        }
    }

    /**
     * Records playback for a program. The entry is moved to the end when it already exists,
     * otherwise appended, with the oldest evicted once 30 are held. The list is written to the
     * store and listeners are notified.
     */
    fun writeHistory(pUuid: String, pos: Long, program: Program) {
        if (isDisable()) {
            Timber.i("kids mode do not write history data.")
            return
        }

        val startTimestamp = System.currentTimeMillis()

        var isMove = false
        var movedItem: HistoryV2? = null
        val index = getHistoryIndex(pUuid)
        if (index != -1) {
            isMove = true
            // Removing an existing entry first is what moves it to the end when it is added again
            // below, and it marks the change as a move for listeners.
            movedItem = historyList.removeAt(index);
        } else {
            if (historyList.size >= MAX_HISTORY) {
                //超过最大记录数，踢掉旧的
                historyList.removeAt(0)
                Timber.i("history max, remove old.");
            }
        }

        if (DBG) {
            Timber.d("write to aws, $pUuid pos: $pos");
        }

        val historyJsonData: String
        if (program.isSeries()) {
            //保存单集时长，走单集记录
            // pUuid 为series bundleid
            // pos 为单集时长
            val epId = program.episodeId
            if (epId.isNullOrEmpty()) {
                Timber.e("write series history fail, not found episode id! ${program.bundleId}, ${program.media}");
                // Puts a moved entry back at its old index so the list is unchanged. An eviction
                // made for a new entry is not undone.
                movedItem?.let { historyList.add(index, it) }
                return;
            }

            // Series entries keep the episode id in pos; the playback position goes only into the
            // per-series map.
            historyList.add(HistoryV2(pUuid, epId, program.title))
            if (DBG) {
                Timber.d("write to aws for series, $pUuid pos: $epId");
            }
            historyJsonData = defGson.toJson(historyList)

            // The list and the series map are sent together in one writeToMultiAws call.
            val data2Write: MutableMap<String, String>? = HashMap()

            data2Write?.put(getCognitoKey(), historyJsonData);
            val seriesHisKey = getSeriesHisKey(pUuid)
            // Read fresh from the store, not from the cache, so the new episode is merged into the
            // latest stored map. At 300 episodes, a new episode id is dropped by put.
            val cognitoThisSeriesData = readSeriesEpisodeHistoryV2(seriesHisKey)


            // 写入多集数据
            cognitoThisSeriesData.put(epId, EpisodeHistory(pos, System.currentTimeMillis()));

            val thisHisJsonData = defGson.toJson(cognitoThisSeriesData);
            // After this, getSeriesEpisodePlayTime for this series is answered from memory.
            cacheOneSerieEpisodeHistory = cognitoThisSeriesData;
            if (DBG) {
                Timber.d("write series($seriesHisKey): $thisHisJsonData");
            }

            data2Write?.put(seriesHisKey, thisHisJsonData);

            val cell = Cell.fromProgram(program) //历史记录单集名称
            // The episode title is preferred and the program title is the fallback; the Cell's
            // title shows it.
            cell.appEpisodeTitle = if (program.appEpisodeTitle != null) program.appEpisodeTitle else program.title
            cell.title = cell.appEpisodeTitle

            IdeoApp.writeToMultiAws(data2Write as Map<String, String>?, object : ICallback {
                override fun onSuccess() {
                    Timber.d("writeHistory callback :" + (System.currentTimeMillis() - startTimestamp))
                    Timber.d("sync series history ok!");
                }

                override fun onFail(e: Exception?, t: Int) {
                    Timber.e("sync series history fail,  ex:$e, t:$t!");
                }

            }, true);


            // notify listeners on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                // This runs after the write has started. historyListener is one of the observers
                // and updates allHistoryMap from the same Cell.
                observers.forEach {
                    if (isMove) {
                        it.onDataMoveEnd(cell)
                    } else {
                        it.onDataAdd(cell)
                    }
                }
            }
        } else {
            // pos is the position in ms as text, which getHistoryItemPlayTime later parses back.
            historyList.add(HistoryV2(pUuid, pos.toString(), program.title))
            historyJsonData = defGson.toJson(historyList)

            val notifyCell: Cell
            if (program.isChannel) { // notify data , pos: -1
                // The channel Cell needs a cached Channel, which addCachedChlForHistory provides
                // during network loads. On a miss the method returns before notifying listeners or
                // writing to the store.
                val vod = CacheManager.ChannelCache.INSTANCE.getCache(program.bundleId!!) as Channel?
                if (vod == null) {
                    Timber.e(" for history, not found cached chl, ignore. " + program.bundleId);
                    return;
                }
                if (TextUtils.isEmpty(vod.media)) {
                    // A cached channel without media takes it from the program being played.
                    vod.media = program.media;
                }

                notifyCell = Cell.fromChannel(vod)
            } else {
                notifyCell = Cell.fromProgram(program)
            }

            Timber.d("notify data: $notifyCell");
            // notify listeners on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                observers.forEach {
                    if (isMove) {
                        it.onDataMoveEnd(notifyCell)
                    } else {
                        it.onDataAdd(notifyCell)
                    }
                }
            }
            if (DBG) {
                Timber.d("write to aws, size:${historyList.size} json: $historyJsonData");
            }


            // A throw from writeToAws is only logged, so the in-memory list may differ from the
            // stored one.
            try {
                IdeoApp.writeToAws(getCognitoKey(), historyJsonData, object : ICallback {
                    override fun onSuccess() {
                        Timber.tag("HISTORY_COST").d("writeHistory callback :" + (System.currentTimeMillis() - startTimestamp))
                        Timber.d("sync history ok!");
                    }

                    override fun onFail(e: Exception?, t: Int) {
                        Timber.e("sync history fail,  ex:$e, t:$t!");
                    }

                }, true);

            } catch (e: Exception) {
                Timber.e("write history to server fail. " + e.stackTraceToString());
            }
            Timber.tag("HISTORY_COST").d("writeHistory :" + (System.currentTimeMillis() - startTimestamp))
        }
    }

    fun getSeriesHisKey(seriesBundleId: String, kids: Boolean = DeviceProfile.kidsMode): String {
        return getSeriesHisKeyV2(seriesBundleId, kids)
    }

    // 获取所有，历史记录，
    fun getAllHistrory(): List<HistoryV2> {
        return historyList.toList()
    }

    fun addCachedChlForHistory(chl: Channel) {
        CacheManager.ChannelCache.INSTANCE.putCache(chl.cacheKey, chl)
    }

    /**
     * Parses season and episode numbers from a series entry's pos. Example: "S1_2_5" gives [2, 5].
     * Any other shape, a missing entry, disabled history or a non-numeric part gives [-1, -1].
     */
    fun getSeriesSNumENum(pid: String?): List<Int> {
        //解析出series剧集序号
        if (pid.isNullOrEmpty() || pid.isEmpty()) {
            return DEF_SERIES_NO_HISTORY;
        }

        val itemPlayTimeVersion = getHistoryItem(pid) ?: return DEF_SERIES_NO_HISTORY

        if (itemPlayTimeVersion.pos.isNotEmpty()) {
            val snum = itemPlayTimeVersion.pos.split("_");
            if (snum.size != 3) return DEF_SERIES_NO_HISTORY;
            return try {
                listOf(snum[1].toInt(), snum[2].toInt()) // season episode
            } catch (e: Exception) {
                Timber.e(" series num fail : " + snum.toString())

                DEF_SERIES_NO_HISTORY
            }
        } else {
            return DEF_SERIES_NO_HISTORY
        }
    }

    /**
     * Returns only what the network load or the listener has placed in allHistoryMap; the map is
     * empty until loadHistoryFromNet has run outside kids mode.
     */
    fun find(bundleID: String?): Cell? {
        if (bundleID == null) return null;
        return allHistoryMap[bundleID];
    }

    /**
     * Does not check for duplicates; loadHistoryFromNet calls hasListener first to avoid adding
     * its own listener twice.
     */
    fun addHistoryListener(l: IHistoryListener) {
        observers.add(l)
    }

    fun hasListener(historyListener: IHistoryListener): Boolean {
        return observers.contains(historyListener)
    }

    fun removeHistoryListener(l: IHistoryListener) {
        observers.remove(l)
    }

    /**
     * The channel list includes VOD ids that the VOD fetch did not return. Each Channel is stored
     * as a Cell under its bundleId and also put in ChannelCache, which writeHistory needs for
     * channel entries.
     */
    private suspend fun fillChannelCellByBundleId(channelIds: ArrayList<String>) {
        if (channelIds.isEmpty()) {
            Timber.d("fillChannelCellByBundleId: live tv empty")
            return;
        }
        Timber.d("fillChannelCellByBundleId: $channelIds")
        // Anything that is not a list, including null, is skipped by the safe cast below.
        val data = TCLChannelApis.blockExecute(tclApiService.getChannelListByBundleIds(bundleIds = channelIds))
        (data as? List<Channel>?)?.let { r ->
            mutexLock.withLock {
                r.forEach {
                    allHistoryMap[it.bundleId] = Cell.fromChannel(it)
                    addCachedChlForHistory(it)
                }
            }
        }
    }

    /**
     * Stores VOD Cells by bundleId and appends requested ids that were not returned to channelIds,
     * so they are retried as channels. Example: 3 ids requested and 2 returned adds the missing
     * one; equal counts add none.
     */
    private suspend fun fillVodDetailCellByBundleId(vodIds: ArrayList<String>, channelIds: ArrayList<String>) {
        if (vodIds.isEmpty()) {
            Timber.d("fillVodDetailCellByBundleId: empty")
            return;
        }
        Timber.d("fillVodDetailCellByBundleId: start, $vodIds")
        val data = TCLChannelApis.blockExecute(tclApiService.getVodListByBundleIds(bundleIds = vodIds)) as? List<Program>?
            ?: return ;

        val limitScope = mutableSetOf<String>()
        if (data.size != vodIds.size) {
            limitScope.addAll(vodIds)
        }
        mutexLock.withLock {
            data.forEach {
                it.bundleId?.let { id ->
                    allHistoryMap[id] = Cell.fromProgram(it)
                    limitScope.remove(id);
                }
            }
        }
        if (limitScope.isNotEmpty()) {
            Timber.d("need gain for livetv ids: $limitScope")
            // channelIds is read next by fillChannelCellByBundleId in the same async block, so
            // appending here is seen by that fetch.
            channelIds.addAll(limitScope)
        }

    }

    /**
     * Requests programs by episode id and stores each under the returned bundleId, with the
     * episode title kept in appEpisodeTitle for display.
     */
    private suspend fun fillVodSeriesByEpisodeIds(seriesIds: ArrayList<String>) {
        if (seriesIds.isEmpty()) {
            Timber.d("fillVodSeriesByEpisodeIds: episode id empty")
            return;
        }

        Timber.d("fillVodSeriesByEpisodeIds: start, $seriesIds")
        val data = TCLChannelApis.blockExecute(tclApiService.getEpisodeProgramlsByIds(bundleIds = seriesIds)) as? List<Program>? ?: return;

        mutexLock.withLock {
            // 填补series
            data.forEach {
                it.bundleId?.let { id ->
                    val cell = Cell.fromProgram(it);

                    cell.appEpisodeTitle = it.title  //剧集名称
                    allHistoryMap[id] = cell
                }
            }
        }

    }
}
