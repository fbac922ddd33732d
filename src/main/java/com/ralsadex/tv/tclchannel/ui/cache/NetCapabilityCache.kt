/*
 * Keeps a cache that fills missing entries from the network and reports results through callbacks.
 * A request goes from getItem to getList, which runs on the work dispatcher, reads the cache
 * through getCacheForList, and answers on the main thread when every key is already present.
 * Otherwise it calls fromNetwork on the IO dispatcher and hands the outcome to afterNetworkOk or
 * afterNetworkFail back on the work dispatcher. When exactly one key is missing, callbacks are
 * grouped by that key in updateingMap, so one network outcome notifies every waiter registered for
 * it.
 */
package com.ralsadex.tv.tclchannel.ui.cache

import timber.log.Timber
import com.google.gson.Gson
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply fromNetwork and may override isDataValid and checkCache to decide what counts
 * as a usable cached entry.
 */
abstract class NetCapabilityCache<T : StringKey>(
    maxSize: Int = 200,
    timeout: Int = 10,
    workDispatcher: CoroutineDispatcher? = null
) : Cache<T>(maxSize, timeout) {
    /**
     * Maps a missing key to the callbacks waiting on it. getList adds entries only for single-key
     * misses, and afterNetworkOk or afterNetworkFail removes them. The LinkedHashSet keeps
     * registration order and ignores a callback added twice.
     */
    private val updateingMap: HashMap<String, LinkedHashSet<ICacheCallBack<T>>> = HashMap()
    /**
     * Resolved during this class's construction, so an override of workDispatcher runs before any
     * subclass fields are initialised.
     */
    private val workDispatcher: CoroutineDispatcher = this.workDispatcher(workDispatcher)

    /**
     * Falls back to a single-thread dispatcher when none is given.
     */
    open fun workDispatcher(dispatcher: CoroutineDispatcher?): CoroutineDispatcher {
        if (dispatcher == null) {
            // Each instance without a dispatcher gets its own one-thread executor, so its cache
            // work runs one task at a time.
            return Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        }
        return dispatcher
    }

    /**
     * Returns a NetResult carrying either data or a netError. getList turns a thrown exception
     * into an HTTP_EXCEPTION error result.
     */
    abstract suspend fun fromNetwork(list: List<String>, argMap: Map<String, *>?): NetResult<T>

    private fun addListToCache(list: List<T>) {
        list.forEach { addItemCache(it) }
    }

    /**
     * Returns at once. The callback fires later from getList's coroutine.
     */
    open fun getItem(key: String, back: ICacheCallBack<T>? = null, argMap: Map<String, *>? = null) {
        if (DEBUG) Timber.i("outer get item for key:$key, ${back?.hashCode()} ")
        getList(listOf(key), back, argMap)
    }

    private fun getList(
        keyList: List<String>,
        back: ICacheCallBack<T>?,
        argMap: Map<String, *>?
    ) {
        GlobalScope.launch(workDispatcher) {
            if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()} ")
            val dataList = ArrayList<T>()
            // Passing false means entries that isDataValid rejects without expired data allowed
            // are counted as misses.
            var missListData: List<String> = getCacheForList(keyList, dataList, false)
            // Every key was a hit, so no network call is made and the callback gets a null miss
            // list on the main thread.
            if (missListData.isEmpty()) {
                if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()}, noExist =${missListData.size}")
                back?.let {
                    launch(Dispatchers.Main) {
                        it.dataOk(dataList, null)
                        if (DEBUG) Timber.i(" get getList-final ok for key:${keyList.firstOrNull()}, noExist, on callback:${back.hashCode()} ")
                    }
                }
                return@launch
            } else {
                if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()} ")
            }

            // Example: keyList [a, b] with a cached gives missListData [b], so back waits under b
            // together with any other caller already waiting for b.
            if (missListData.size == 1) {
                var callBackList = updateingMap[missListData[0]]
                if (callBackList == null) {
                    callBackList = LinkedHashSet<ICacheCallBack<T>>()
                    updateingMap[missListData[0]] = callBackList
                }
                back?.let {
                    callBackList.add(back!!)
                    if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()}, add in updating  ")
                }
            }

            // A thrown exception and a null data field both end up in afterNetworkFail.
            withContext(Dispatchers.IO) {
                if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()}, start do network  ")
                val comeback = try {
                    if (DEBUG) Timber.i(" get getList  from net start ")
                    val rel = fromNetwork(missListData, argMap)
                    if (DEBUG) Timber.i(" get getList  from net done ")
                    rel
                } catch (e: Exception) {
                    Timber.e("from net meet error. " + e.toString() + ", " + e.localizedMessage + ", " + e.printStackTrace())
                    NetResult<T>(null, NetError(NetError.HTTP_EXCEPTION, e.localizedMessage, e))
                }

                val data = comeback.data
                if (data != null) {
                    withContext(workDispatcher) {
                        afterNetworkOk(data, keyList, missListData, back)
                    }
                } else {
                    withContext(workDispatcher) {
                        afterNetworkFail(missListData, back, comeback.netError)
                    }
                }
            }
        }
    }

    /**
     * By default any non-null entry is valid and allowExpireData has no effect. Subclasses can use
     * it to accept stale entries.
     */
    open fun isDataValid(data: T?, allowExpireData: Boolean, argMap: Map<String, *>?): Boolean {
        return data != null
    }

    /**
     * Called for each cache hit in getCacheForList. It does nothing unless overridden.
     */
    open fun checkCache(data: T, argMap: Map<String, *>?) {

    }

    /**
     * @return set of value that not exist in cache
     */
    /**
     * this function must be on cache dispatcher
     */
    fun getCacheForList(
        keyList: List<String>, dataList: MutableList<T>,
                allowExpireData: Boolean = false, argMap: Map<String, *>? = null
    ): List<String> {
        if (DEBUG) Timber.i(" get getCacheForList  for key:${keyList.firstOrNull()} ")

        // Hits are appended to dataList in keyList order, and the keys that missed are returned in
        // the same order.
        val missList = ArrayList<String>()
        for (key in keyList) {
            val data = getFromCache(key, argMap)
            if (isDataValid(data, allowExpireData, argMap)) {
                dataList.add(data!!)
                checkCache(data, argMap)
            } else {
                missList.add(key)
            }
        }

        return missList
    }

    /**
     * this function must be on cache dispatcher
     */
    /**
     *
     *  part of list request data fail from network
     *
     */
    private suspend fun afterNetworkFail(
            missListData: List<String>,
             back: ICacheCallBack<T>?, netError: NetError?
    ) {

        // With zero or several missing keys, only this request's callback is told. It gets
        // UNKNOWN_ERROR and "Unknown" when netError or its fields are null.
        if (missListData.size != 1) {
            // deal with Getlist  one or more data, NOT called with only one
            Timber.e("Get data from server meet err:"+(netError?.code ?: NetError.UNKNOWN_ERROR) +", msg:"+ netError?.msg)
            withContext(Dispatchers.Main) {
                Timber.e(" onFail->${Thread.currentThread().name}")
                back?.onFail(netError?.code ?: NetError.UNKNOWN_ERROR, netError?.msg ?: "Unknown")
            }
        } else {
            // deal with GETITEM/Getlist  TO SIZE 1 data. callback for all item with same cache key
            val callBackList = updateingMap.remove(missListData[0])
            // All waiters for the single key are removed first, so a later request starts a fresh
            // group. Here the message passed to onFail may be null.
            callBackList?.let {
                if (callBackList.size > 0) {
                    val errCode = netError?.code ?: NetError.UNKNOWN_ERROR
                    val errmsg = netError?.msg
                    withContext(Dispatchers.Main) {
                        it.forEach {
                            Timber.e(" onFail->${Thread.currentThread().name}")
                            it?.onFail(errCode, errmsg )
                        }
                    }
                }
            }
        }
    }

    /**
     * this function must be on cache dispatcher
     */
    private suspend fun afterNetworkOk(
        data: List<T>, keyList: List<String>, missListData: List<String>,
              back: ICacheCallBack<T>?
    ) {
            if (DEBUG) Timber.e("fromNetwork callback -> ${Thread.currentThread().name}")
            // Results are stored first, then the whole keyList is read again with expired data
            // allowed. missData lists any keys still absent, for example when the server returned
            // fewer items than asked for.
            this.addListToCache(data)
            val dataList = ArrayList<T>()
            val missData = getCacheForList(keyList, dataList, true )
            // Every waiter for the key receives this request's dataList, even though their own key
            // lists may have differed.
            if (missListData.size == 1) {
                // deal with GETITEM/Getlist  TO SIZE 1 data. callback for all item with same cache key
                val callBackList = updateingMap.remove(missListData[0])
                callBackList?.let {
                    if (callBackList.size > 0) {
                        if (DEBUG) Timber.e(" will ok ->${Thread.currentThread().name}")
                        if (DEBUG) Timber.i("failed list :${Gson().toJson(missData)}" +  ", ${" request:${Gson().toJson(keyList)}"}")
                        withContext(Dispatchers.Main) {
                            it.forEach {
                                it.dataOk(dataList, missData)
                            }
                        }
                    }
                }
                if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()}, noExist.size == 1 ")
            } else {
                // deal with Getlist  one or more data
                // list not NULL and size not 1
                if (DEBUG) Timber.i(" get getList  for key:${keyList.firstOrNull()}, noExist.size != 1 ")
                    if (DEBUG) Timber.e(" will ok ->${Thread.currentThread().name}")
                    if (DEBUG) Timber.i("failed list :${Gson().toJson(missData)}" +  ", request:${Gson().toJson(keyList)}")
                    // Called on the work dispatcher, without the switch to the main thread used on
                    // the other paths.
                    back?.dataOk(dataList, missData)

            }
    }

    /**
     * Returns at once. The write happens later on the work dispatcher, in order with other cache
     * work on that dispatcher.
     */
    open fun addItem(item: T, replace: Boolean) {
        if (DEBUG) Timber.i("will start add item ${item.cacheKey}")

        GlobalScope.launch(workDispatcher) {
            if (DEBUG) Timber.i("real start add item ${item.cacheKey}")
            addItemCache(item, replace)
            if (DEBUG) Timber.i("real after add item ${item.cacheKey}")
        }
    }
}
