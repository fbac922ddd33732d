/*
 * Keeps the user's favourite channels and VOD programs as in-memory lists of Fav records, loaded
 * from and written back to a remote key-value store as JSON under versioned keys, split by kids
 * mode. Loading the channel record can first migrate older key versions into the current V4 keys,
 * filling missing names through blocking channel and VOD lookups by bundle id. Loaded lists are
 * then changed in memory by the add and remove methods, while the writeAws methods serialise a
 * changed copy and store it separately. A parallel map caches Channel objects for live TV; each
 * channel load resets it, so it must be refilled afterwards. Kids mode disables favourites and
 * empties the loaded state.
 */
package com.ralsadex.tv.tclchannel.player

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import timber.log.Timber

class FavoriteManager private constructor() {

    companion object {

        /**
         * Each call to instance or getInstance returns the object held by this holder, built
         * lazily by the lambda.
         */
        private val singletonHolder = SingletonHolder<FavoriteManager, Unit> { FavoriteManager() }

        fun getInstance(): FavoriteManager {
            return singletonHolder.getInstance(Unit)
        }

        /**
         * The property getter would compile to the same JVM signature as getInstance(), so it is
         * renamed for Java callers.
         */
        @get:JvmName("instanceValue")
        val instance: FavoriteManager
            get() = getInstance()

        val MAX_TITLE_LEN = 65

        /**
         * Names longer than 65 characters keep their first 62 and gain "...", for a total of 65;
         * for example, a 70-character name becomes 62 characters plus "...". A name of exactly 65
         * characters is returned unchanged.
         */
        fun limitName(name: String): String {
            return if (name.length > MAX_TITLE_LEN) {
                name.substring(0, MAX_TITLE_LEN - 3) + "..."
            } else {
                name
            }
        }
    }

    /**
     * Holds a bundle id, a millisecond timestamp and a display name, and is serialised to JSON
     * field by field.
     */
    open class Fav(val id: String, val t: Long, name: String) {
        /**
         * The property initializer bypasses the setter, so a constructor name is stored uncut.
         * Gson also sets the field directly. Only later assignments to n go through limitName.
         */
        var n: String = name
            set(value) {
                field = limitName(value)
            }
    }

    private var gson = Gson()
    private var chlFavList: MutableList<Fav> = ArrayList() // favorite channel list.
    private var vodFavList: MutableList<Fav> = ArrayList() // favorite program list.
    private var mFavMap: MutableMap<String, Channel> = mutableMapOf() // favorite channel map

    // wil be disable when kids mode.
    fun isDisableFavorite(): Boolean {
        return DeviceProfile.kidsMode
    }

    private fun getFavChlKeyV4(kids: Boolean): String {
        return if (kids) {
            "favchls_kids4"
        } else {
            "favchls4"
        }
    }

    private fun getVodFavKeyV4(kids: Boolean): String {
        return if (kids) {
            "favVod_kids4"
        } else {
            "favVod4"
        }
    }

    private fun getFavChlKeyV3(kids: Boolean): String {
        return if (kids) {
            "favchls_kids3"
        } else {
            "favchls3"
        }
    }

    private fun getVodFavKeyV3(kids: Boolean): String {
        return if (kids) {
            "favVod_kids3"
        } else {
            "favVod3"
        }
    }

    fun getFavChlKeyV2(kids: Boolean): String {
        return if (kids) {
            "favchls_kids2"
        } else {
            "favchls2"
        }
    }

    fun getVodFavKeyV2(kids: Boolean): String {
        return if (kids) {
            "favVod_kids2"
        } else {
            "favVod2"
        }
    }

    fun getFavChlKey(kids: Boolean): String {
        return if (kids) {
            "favchls_kids"
        } else {
            "favchls"
        }
    }

    fun getVodFavKey(kids: Boolean): String {
        return if (kids) {
            "favVod_kids"
        } else {
            "favVod"
        }
    }

    /**
     * The default argument reads DeviceProfile.kidsMode at each call, so the key follows the
     * current mode. The plain, V2 and V3 keys are only read during migration.
     */
    private fun getVodFavCurrKey(kids: Boolean = DeviceProfile.kidsMode): String {
        return getVodFavKeyV4(kids)
    }

    fun getFavChlCurrKey(kids: Boolean = DeviceProfile.kidsMode): String {
        return getFavChlKeyV4(kids)
    }

    /**
     * Reads and logs all four channel keys and all four VOD keys for one mode; it only logs and
     * changes nothing.
     */
    private fun printAWSValGson(kids: Boolean) {
        logKeyAndVal(getFavChlKey(kids))
        logKeyAndVal(getFavChlKeyV2(kids))
        logKeyAndVal(getFavChlKeyV3(kids))

        logKeyAndVal(getFavChlKeyV4(kids))

        logKeyAndVal(getVodFavKey(kids))
        logKeyAndVal(getVodFavKeyV2(kids))
        logKeyAndVal(getVodFavKeyV3(kids))

        logKeyAndVal(getVodFavKeyV4(kids))
    }

    private fun logKeyAndVal(key: String) {
        Timber.i("Key,$key :" + Utils.readFromAWS(key))
    }

    fun loadFavVodRecordFromAws(): List<Fav> {
        // In kids mode nothing is read. The cached list is emptied and returned, so callers always
        // get an empty list.
        if (isDisableFavorite()) {
            if (vodFavList.size > 0) {
                vodFavList.clear()
            }
            return vodFavList
        }

        val key = getVodFavCurrKey()
        val favString = Utils.readFromAWS(key)
        Timber.i("fav vod:$key  data:$favString,")
        // favString is only logged. The list comes from a second read inside loadV2DataForKey.
        val favList = loadV2DataForKey(key)
        // This replaces the list object, so a list obtained earlier from getVodFavList or
        // getFavRecord no longer reflects later loads or edits.
        vodFavList = favList
        return favList
    }

    fun loadFavChannelRecordFromAws(doUpdate: Boolean): List<Fav> {
        if (isDisableFavorite()) {
            if (chlFavList.size > 0) {
                chlFavList.clear()
            }
            if (mFavMap.size > 0) {
                mFavMap.clear()
            }
            return chlFavList
        }

        val key = getFavChlCurrKey()
        // If this read throws, the method returns the current chlFavList unchanged. No migration,
        // reload or map reset takes place.
        val favString = try {
            IdeoApp.readFromAws(key)
        } catch (e: java.lang.Exception) {
            Timber.e("read fav meet error:  $e")
            return chlFavList
        }
        // Migration runs only when the current V4 channel key is empty. A failed read migrates nothing. It then rewrites both kids
        // and non-kids keys, for channels and VOD alike.
        if (doUpdate) {
            if (TextUtils.isEmpty(favString)) {
                Timber.i("load from aws  for fav,will do update")
                updateVersion()
            }
        }
        printAWSValGson(true)
        printAWSValGson(false)

        // The key is read again because updateVersion may have just written it.
        val favString2 = Utils.readFromAWS(key)
        Timber.i("fav $key chl data:$favString2")

        val favList = loadV2DataForKey(key)
        chlFavList = favList
        // The Channel cache starts empty after every load and has to be refilled through
        // putCacheChannel or addFavChanneltoCache.
        mFavMap = mutableMapOf<String, Channel>()
        return favList
    }

    private fun updateVersion() {
        // Both modes are migrated, whichever mode is active.
        updateVersionForKids(true)
        updateVersionForKids(false)
    }

    private fun updateVersionForKids(isKids: Boolean) {
        val channelList = loadAllFavDataForKey(
            getFavChlKey(isKids), getFavChlKeyV2(isKids), getFavChlKeyV3(isKids),
            true, ::getFavRecordDetails
        )
        val chlOkKey = getFavChlKeyV4(isKids)
        // The V4 value is written with no callback and uploadToAws set to false, and it replaces
        // whatever that key held.
        Utils.writeToAWS(chlOkKey, gson.toJson(channelList), null, false)

        val vodlist = loadAllFavDataForKey(
            getVodFavKey(isKids), getVodFavKeyV2(isKids), getVodFavKeyV3(isKids),
            false, ::getFavRecordDetails
        )
        val vodOkKey = getVodFavKeyV4(isKids)
        Utils.writeToAWS(vodOkKey, gson.toJson(vodlist), null, false)
    }

    // fill channel/vod details.

    private fun loadAllFavDataForKey(
        oldKey: String,
        keyV2: String,
        keyV3: String,
        ischannel: Boolean,
        filler: (ischannel: Boolean, fav: List<Fav>) -> Boolean
    ): List<Fav> {
        // In the V1 format the value is a bare set of ids, which arrive here with the current time
        // and an empty name.
        val favListV1: MutableList<Fav> = loadV1DataForKey(oldKey)
        val favListV2: MutableList<Fav> = loadV2DataForKey(keyV2) // when read null , it will return empty ,
        // V2 entries come before V1 entries, so distinctBy, which keeps the first occurrence,
        // keeps the V2 record when an id appears in both.
        favListV2.addAll(favListV1)

        // update ver2 to have title.
        val favListVersion2 = favListV2.distinctBy { it.id }
        val favListVersion2Bak = favListVersion2.toMutableList()

        if (favListVersion2Bak.isNotEmpty()) {
            // The filler's Boolean result is ignored. If the lookup fails, entries keep their
            // stored names, and V1 entries keep empty names.
            filler(ischannel, favListVersion2Bak)
        }

        // read v3 release for bak.

        val favListV3 = loadV2DataForKey(keyV3)
        val favListV3Bak = favListV3.distinctBy { it.id }.toMutableList()
        // The old keys are removed only after all three have been read. The caller writes the
        // merged result to V4 afterwards.
        Utils.removeFromAws(oldKey, false)
        Utils.removeFromAws(keyV2, false)
        Utils.removeFromAws(keyV3, false)
        return mergeList(favListVersion2Bak, favListV3Bak)
    }

    private fun loadV1DataForKey(key: String): MutableList<Fav> {
        val favList: MutableList<Fav> = ArrayList()
        val favString = Utils.readFromAWS(key)
        Timber.tag("AWSTCL").d("v1 fav $key: $favString")
        // An empty value, or JSON that fails to parse, yields an empty list. Parse errors are
        // logged and not rethrown.
        if (!TextUtils.isEmpty(favString)) {
            val trackType = object : TypeToken<Set<String>>() {}.type
            try {
                val bundleIdSets: Set<String> = gson.fromJson(favString, trackType)
                bundleIdSets.forEach {
                    val fav = Fav(it, System.currentTimeMillis(), "")
                    favList.add(fav)
                }
                if (bundleIdSets.isNotEmpty()) {
                    Timber.i("${key}.fav has v1 data(size=${bundleIdSets.size}), will merge.")
                }
            } catch (e: Exception) {
                Timber.tag("AWSTCL").e("all fav $key meet error,ex:$e")
            }
        }
        return favList
    }

    private fun loadV2DataForKey(key: String): MutableList<Fav> {
        val dataStr = Utils.readFromAWS(key)
        var favList2: MutableList<Fav> = ArrayList()

        Timber.tag("AWSTCL").d("v2 fav $key: $dataStr")
        // An empty value gives an empty list. fromJson is not wrapped in a try/catch here, so a
        // parse exception reaches the caller.
        if (!TextUtils.isEmpty(dataStr)) {
            val trackType = object : TypeToken<List<Fav>>() {}.type
            favList2 = gson.fromJson<MutableList<Fav>>(dataStr, trackType)
        }
        return favList2
    }

    // merges the two lists into the larger one; returns favListV3 when favListV2 is empty
    private fun mergeList(favListV2: MutableList<Fav>, favListV3: MutableList<Fav>): MutableList<Fav> {
        return if (favListV2.size > 0) {
            if (favListV2.size >= favListV3.size) {
                favListV2.addAll(favListV3)
                favListV2
            } else {
                favListV3.addAll(favListV2)
                favListV3
            }
        } else {
            return favListV3
        }
    }

    // get title .

    fun getFavRecordDetails(isChannel: Boolean, fav: List<Fav>): Boolean {
        // Returns false, leaving names untouched, when the lookup returns null. On success, any id
        // the response lacks is named "Unknown", and each name passes through limitName.
        if (isChannel) {
            val channelMap = fillChannelDetailsToMap(toIdList(fav)) ?: return false
            Timber.d("before fill name:" + gson.toJson(fav))
            fav.forEach { it.n = channelMap[it.id]?.chlname ?: "Unknown" }
            Timber.d("after fill name:" + gson.toJson(fav))
        } else {
            val programMap = fillProgramDetailsToMap(toIdList(fav)) ?: return false
            Timber.d("before fill name:" + gson.toJson(fav))
            fav.forEach { it.n = programMap[it.id]?.title ?: "Unknown" }
            Timber.d("after fill name:" + gson.toJson(fav))
        }
        return true
    }

    private fun toIdList(fav: List<Fav>): List<String> {
        val idList = ArrayList<String>()
        fav.forEach { idList.add(it.id) }
        return idList
    }

    private fun fillChannelDetailsToMap(bundleIds: List<String>): MutableMap<String, Channel>? {
        val map = mapOf<String, Channel>().toMutableMap()
        try {
            // Retrofit's execute() is synchronous, so this blocks the calling thread until the
            // request completes.
            val response = NetworkUtils.getTclChannelApiService().getChannelListByBundleIds(bundleIds = bundleIds).execute()

            Timber.i("request fill fav channel title...")

            if (response.isSuccessful) {
                val channelList = response.body()
                // A successful response with an empty or null body returns an empty map rather
                // than null. Every id then becomes "Unknown".
                if (channelList != null && channelList.isNotEmpty()) {
                    channelList.forEach { channel ->
                        val key = channel.bundleId!!
                        map[key] = channel
                    }
                }
                Timber.i("request fill fav channel title...ok. ")
            } else {
                Timber.e("request fill fav channel title...fail.${response.code()},${response.errorBody()?.string()} ")
                return null
            }
            return map
        } catch (ex: Exception) {
            Timber.e("request fill fav channel title...fai. ex:" + ex.localizedMessage)
        }

        return null
    }

    private fun fillProgramDetailsToMap(bundleIds: List<String>): MutableMap<String, Program>? {
        val map = mapOf<String, Program>().toMutableMap()
        try {

            val response = NetworkUtils.getTclChannelApiService().getVodListByBundleIds(bundleIds = bundleIds).execute()

            Timber.i(" request fill fav vod title...")

            if (response.isSuccessful) {
                val list = response.body()
                if (list != null && list.isNotEmpty()) {
                    list.forEach { vod ->
                        if (vod.bundleId != null) {
                            val key = vod.bundleId!!
                            map[key] = vod
                        }
                    }
                }
                Timber.i(" request fill fav vod title... ok")
                return map
            } else {
                Timber.e("get vod list by bids fail. ${response.errorBody()?.string()}")
                return null
            }
        } catch (ex: Exception) {
            Timber.e("get vod list by bids fail. ${ex.localizedMessage}")
        }
        return null
    }

    fun hasFavChannelForLive(): Boolean {
        // This is the opposite of cacheFavMapEmpty, since mFavMap is never null.
        return mFavMap.isNotEmpty() == true
    }

    fun putCacheChannel(bundleId: String, favChannel: Channel) {
        mFavMap.put(bundleId, favChannel)
    }

    fun getCacheChannel(bundleId: String): Channel? {
        return mFavMap[bundleId]
    }

    fun cacheFavMapEmpty(): Boolean {
        return mFavMap.isNullOrEmpty()
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers alter the cache.
     */
    fun getFavMap(): MutableMap<String, Channel> {
        return mFavMap
    }

    /**
     * Clears the channel list and the Channel cache but leaves vodFavList intact.
     */
    fun clearFavMap() {
        mFavMap.clear()
        chlFavList.clear()
    }

    /**
     * Puts the cached favourite channels in the order of the favourites record (oldest first);
     * channels the record doesn't hold go last.
     */
    fun sortFavMap() {
        // mFavMap is a LinkedHashMap, built by mutableMapOf, so clearing it and re-inserting in
        // sorted order fixes its iteration order. For example, with order [b, a] and map keys a,
        // c, b, the new order is b, a, c. Because sortedBy is stable, unrecorded channels keep
        // their relative order.
        val order = chlFavList.map { it.id }
        val sorted = mFavMap.map { it.key to it.value }
            .sortedBy { order.indexOf(it.first).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        mFavMap.clear()
        sorted.forEach { mFavMap[it.first] = it.second }
    }

    fun clearFavVod() {
        vodFavList.clear()
    }

    fun getFavRecord(isChannel: Boolean): List<Fav> {
        return if (isChannel) {
            chlFavList
        } else {
            vodFavList
        }
    }

    /**
     * LinkedHashSet keeps the list order and drops repeated ids.
     */
    fun getFavChannelBundleIdSets(): Set<String> {
        val set: MutableSet<String> = LinkedHashSet()
        return set.apply {
            chlFavList.forEach {
                add(it.id)
            }
        }
    }

    fun getFavVodBundleIdSets(): Set<String> {
        val set: MutableSet<String> = LinkedHashSet()
        return set.apply {
            vodFavList.forEach {
                add(it.id)
            }
        }
    }

    fun getChannelFavList(): List<Fav> {
        return chlFavList
    }

    fun getVodFavList(): List<Fav> {
        return vodFavList
    }

    fun hasMaxVodCounts(): Boolean {
        // Uses >=, so the limit counts as full once the list holds exactly LIVETV_MAX_FAV_COUNTS
        // entries.
        return vodFavList.size >= ProgramGuideManager.LIVETV_MAX_FAV_COUNTS
    }

    fun hasMaxCounts(): Boolean {
        return chlFavList.size >= ProgramGuideManager.LIVETV_MAX_FAV_COUNTS
    }

    /**
     * Does a linear scan by id over the in-memory list only; the store is not read.
     */
    fun isFav(bundleId: String, ischannel: Boolean = true): Boolean {
        val favList = if (ischannel) {
            chlFavList
        } else {
            vodFavList
        }

        favList.forEach {
            if (it.id == bundleId) {
                return true
            }
        }
        return false
    }

    fun removeFavChannelFromCache(bundleId: String): Channel? {
        // This holds the same lock as the other cache edits, so the map and list removals happen
        // together. It returns null when the id was only in the list, or in neither.
        synchronized(this@FavoriteManager) {
            val channel = mFavMap.remove(bundleId)
            chlFavList.removeIf {
                it.id == bundleId
            }
            return channel
        }
    }

    fun removeFavVodFromCache(bundleId: String): Boolean {
        synchronized(this@FavoriteManager) {
            return vodFavList.removeIf {
                it.id == bundleId
            }
        }
    }

    fun addFavVodtoCache(vod: Program) {
        synchronized(this@FavoriteManager) {
            // A null bundleId throws here. An id that is already present is left as it is, with
            // its original timestamp.
            if (!isFav(vod.bundleId!!, false)) {
                vodFavList.add(
                    Fav(
                        vod.bundleId!!, System.currentTimeMillis(),
                        vodGoodName(vod)
                    )
                )
                Timber.tag("AWSTCL").i("add fav channel ok. ${vod.bundleId} ,  notify other")
            } else {
                Timber.tag("AWSTCL").i("add fav channel ok(exist). ${vod.bundleId} , notify other")
            }
        }
    }

    fun addFavChanneltoCache(channel: Channel, addTomap: Boolean) {
        synchronized(this@FavoriteManager) {
            // Only a new id is added; a channel that is already a favourite is not added to the
            // map again, even when addTomap is true.
            if (!isFav(channel.bundleId)) {
                if (addTomap) {
                    mFavMap.put(
                        channel.bundleId,
                        channel
                    )
                } else {
                    Timber.i("add fav chl, but not in livetv list, not add in here")
                }

                // The record is appended whether or not the Channel went into the map, so the list
                // can hold ids the map lacks.
                chlFavList.add(Fav(channel.bundleId, System.currentTimeMillis(), channel.goodName()))
                Timber.tag("AWSTCL").i("add fav channel ok. ${channel.bundleId} , ${mFavMap.keys}, notify other")
                // fav add successful
            } else {
                Timber.tag("AWSTCL").i("add fav channel ok(exist). ${channel.bundleId} , ${mFavMap.keys}, notify other")
            }
        }
    }

    private fun writeAwsWithId(
        favListCache: MutableList<Fav>,
        key: String,
        isAdd: Boolean,
        addId: String,
        addName: String,
        callback: ICallback?,
        uploadToAws: Boolean
    ) {
        val startTime = System.currentTimeMillis()
        // Works on a copy, so favListCache is not changed. The cache must be updated separately
        // through the add or remove cache methods.
        val bak = favListCache.toMutableList()
        val jsonStrJson = if (isAdd) {
            bak.add(Fav(addId, System.currentTimeMillis(), addName))
            val gson = Gson()
            // The new Fav goes last, and distinctBy keeps the first occurrence. When the id is
            // already stored, the existing entry and its timestamp win, and the new one is
            // dropped.
            gson.toJson(bak.distinctBy { it.id })
        } else {
            // Removes every entry with that id, and does nothing if the id is absent.
            bak.removeIf { it.id == addId }
            val gson = Gson()
            gson.toJson(bak.distinctBy { it.id })
        }
        Timber.d("write fav data ${if (isAdd) "add" else "remove"} to AWS.$key:$jsonStrJson")
        Utils.writeToAWS(key, jsonStrJson, callback, uploadToAws)
        Timber.i("write aws to ${if (isAdd) "add" else "remove"}.cost: " + (System.currentTimeMillis() - startTime))
    }

    fun writeAwsByAddProgram(
        callback: ICallback, isAdd: Boolean,
        uploadToAws: Boolean, data: Program
    ) {
        // Builds the stored VOD list from vodFavList through writeAwsWithId and writes it under
        // the current V4 VOD key. The Program's bundleId must be non-null.
        writeAwsWithId(
            vodFavList, getVodFavCurrKey(), uploadToAws, data.bundleId!!,
            vodGoodName(data), callback, isAdd
        )
    }

    /**
     * A null title falls back to "Unknown", the same default the migration lookup uses.
     */
    private fun vodGoodName(vod: Program) = vod.title ?: "Unknown"

    fun writeAwsByAddChannel(
        callback: ICallback, isAdd: Boolean,
        uploadToAws: Boolean, chl: Channel
    ) {
        // Builds the stored channel list from chlFavList through writeAwsWithId and writes it
        // under the current V4 channel key, using goodName() as the stored name.
        writeAwsWithId(
            chlFavList, getFavChlCurrKey(), uploadToAws, chl.bundleId,
            chl.goodName(), callback, isAdd
        )
    }
}
