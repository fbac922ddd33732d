/*
 * Keeps up to max items in a concurrent map keyed by string, with a parallel array that records
 * keys in the order they were added so the oldest can be dropped when the map is full. addInCache
 * places a key in that array and stores the value. addItemCache first looks up any existing item
 * for the same cacheKey. If there is none, or replace is true, it stores the new item; otherwise
 * it calls mergeNewToOld, so the existing object stays in the map and takes the new data into
 * itself.
 */
package com.ralsadex.tv.tclchannel.ui.cache

import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

/**
 * @see mergeNewToOld should merge new item to old
 *      important property: belongs to item, should copy
 */
open class Cache<T : StringKey> (private val max: Int, private var delIfFull: Int) {
    companion object {
        val DEBUG = DebugSwitchs.debugFlag()
    }

    init {
        // A zero batch size becomes 10; -1 is kept and means that only the last slot is reused
        // when the cache is full.
        if(delIfFull == 0) {
            delIfFull = 10
        }
    }

    var data = ConcurrentHashMap<String, T>(max)
        private set

    /**
     * Holds keys in insertion order; a new key goes into the slot whose index equals data.size at
     * the moment of insertion.
     */
    private var orderArray = arrayOfNulls<String>(max)

    open fun addInCache(key: String, value: T, replace: Boolean) {
        if (DEBUG) Timber.i(" add , $key,  ")
        // An existing key keeps its place in orderArray; with replace true only its value is
        // swapped.
        if (data.containsKey(key)) {
            if (replace) {
                data[key] = value
                if (DEBUG) Timber.i(" add use replase, $key ")
            } else {
                if (DEBUG) Timber.i(" add use  with out replace, nothing do $key ")
            }
            return
        }
        // Example with max 600 and delIfFull 10: at 600 entries, the keys in slots 0..9 are
        // removed, slots 10..599 shift down to 0..589, and the new key takes slot 590.
        val index = if(data.size == max) {
            if(DEBUG) Timber.i(" add use  $key but size is max ")

            // -1 disables removing old entries when the cache is full
            if(delIfFull == -1) {
                Timber.e("DISABLE_DEL_IF_FULL and want add but size is max=$max, last item will be replace")
                // The key in the last slot is dropped, and the new key takes its slot max - 1.
                orderArray[max - 1]?.let { data.remove(it) }
                max - 1
            } else {
                if(DEBUG) Timber.i(" add use  $key but size is max start remove old ")
                for(i in 0 until delIfFull) {
                    data.remove(orderArray[i])
                    if(DEBUG) Timber.i(" add use  $key but size is max start remove old:${orderArray[i]}")
                }
                val newArray = arrayOfNulls<String>(max)
                val size = max - delIfFull
                System.arraycopy(orderArray, delIfFull, newArray, 0, size)
                orderArray = newArray

                max - delIfFull
            }
        } else {
            if(DEBUG) Timber.i(" add use  $key  , add at (${data.size}), ")
            data.size
        }

        orderArray[index] = key

        data[key] = value
        if(DEBUG) Timber.i(" after add use  $key  ,(${data.size}), ")
    }

    /**
     * Uses the item's own cacheKey as the map key.
     */
    fun addInCache(item: T, replace: Boolean) = addInCache(item.cacheKey, item, replace)

    fun addItemCache(item: T, replace: Boolean = false) {
        if (DEBUG) Timber.i(" will add item ${item.cacheKey}, all data.size: (${data.size}), replace:$replace ")
        val old = getFromCache(item.cacheKey, null)
        if (DEBUG) Timber.i(" will add  old:${old?.cacheKey}, all data.size: (${data.size}), ")
        if (old == null) { //no old, add it
            if (DEBUG) Timber.i(" will add  old:null, all data.size: (${data.size}), add it ")
            addInCache(item, true)
        } else {
            if (DEBUG) Timber.i(" will add  old:${old.cacheKey}, all data.size: (${data.size}), try replace $replace ")

            if (replace) { //有old，如果强制替换，则替换
                addInCache(item, true)
            } else { //不强制则遍历每一个字段，自定义找出新旧数据里面“好”的，放到新、旧数据里面
                if (DEBUG) Timber.i(" will add  old:${old.cacheKey}, all data.size: (${data.size}), try replace $replace mergeNewToOld ")

                mergeNewToOld(old, item)
            }
        }
        if (DEBUG) Timber.i(" after add item ${item.cacheKey}, all data.size: (${data.size}), replace:$replace ")
    }


    /**
     * ChannelManager overrides this to fold new channel data into the cached object.
     */
    open fun mergeNewToOld(old: T, item: T) {
        Timber.e("FIXME, merge New To Old is not implement")
    }

    /**
     * bundle is ignored here; lookup is by key alone.
     */
    fun getFromCache(key: String, bundle: Map<String, *>?): T? {
        if (DEBUG) Timber.i(" get  $key , all data.size: (${data.size}), ")
        return data[key]
    }
}
