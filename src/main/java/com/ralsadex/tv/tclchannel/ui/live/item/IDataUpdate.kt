/*
 * Callback for adding or deleting one item; index defaults to UPDATE_INDEX_NONE, and both
 * sentinels are negative, so neither can collide with a real list position.
 */
package com.ralsadex.tv.tclchannel.ui.live.item

interface IDataUpdate<T> {
    fun onDataAdd(data: T, index: Int = UPDATE_INDEX_NONE, needRefreshItem:Boolean = true)
    fun onDataDel(data: T, index: Int = UPDATE_INDEX_NONE)
    companion object {
        val UPDATE_INDEX_TAIL = -1
        val UPDATE_INDEX_NONE = -2
    }
}
