/*
 * Tracks which rows of a RecyclerView are on screen and reports when each row starts or stops
 * showing, keyed by the row's lineId. The helper registers a scroll listener on the list's view at
 * construction and reruns its check each time scrolling goes idle. The check can also run once
 * after the first layout, or when the list is shown again. Each check compares the on-screen
 * children with the ids recorded last time and calls back into the list for any change. Calls to
 * onViewGone(true) clear the record and stop checks until onViewGone(false).
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine

import com.google.gson.Gson

/**
 * The list supplies the RecyclerView, maps an adapter position to its item and receives the
 * visibility callbacks; percentMinForVisiable is the share of a row's height or width that must
 * show.
 */
class ItemVisibleHelper<T : IAbsLine>(
    val list: IItemVisibleList<T>,
    private val itemGoneNotify: Boolean = false,
    private val orientation: Int = RecyclerView.VERTICAL,
    private val percentMinForVisiable: Float = 0.2f,
    val logTag: String = "ItemVisibleHelper",
) {

    val debug = false


    /**
     * Holds the lineIds counted as showing after the last check; entries are only stored with the
     * value true.
     */
    private val itemMap = HashMap<String, Boolean>(8)

    /**
     * While set, checkItemVisiable returns at once, so nothing is recorded or reported.
     */
    private var isGone = false

    private val track = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {}

        // Checking only on idle means rows passed over during a fling are never reported.
        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (debug) {
                    Timber.tag(logTag)
                    Timber.i("list-scroll idle ,start check")
                }
                checkItemVisiable()
            }
        }
    }

    init {
        list.listView.addOnScrollListener(track)
        if (debug) {
            Timber.tag("ADD_SCROL")
            Timber.i("add ScrollListener, " + list.listView.hashCode())
        }
    }

    /**
     * The listener removes itself before checking, so the check runs only on the next global
     * layout.
     */
    fun addFirstlayoutCheck() {
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                list.listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                checkItemVisiable()
            }
        }
        list.listView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }


    fun checkItemVisiable() {
        if (isGone) {
            return
        }
        val listView = list.listView
        // Starts as every id recorded before; ids found among the current children are taken out,
        // and what remains belongs to rows no longer laid out.
        val needRemoveIds = HashSet<String>().apply {
            addAll(itemMap.keys)
        }
        if (debug) {
            Timber.tag(logTag)
            Timber.i("old item ids: :$needRemoveIds")
        }
        val count = listView.childCount
        if (debug) {
            Timber.tag(logTag)
            Timber.i("before :${(listView.scrollState == RecyclerView.SCROLL_STATE_IDLE)}, ${listView.hasPendingAdapterUpdates()} , map-size: ${itemMap.size}, listview:${count} ")
        }

        for (i in 0 until count) {
            val itemView = listView.getChildAt(i)
            val adapterPos = listView.getChildAdapterPosition(itemView)
            // Children with no adapter position, such as rows being removed, are skipped.
            if (adapterPos == RecyclerView.NO_POSITION) {
                Timber.tag(logTag)
                Timber.i("meet -1, ${(listView.scrollState == RecyclerView.SCROLL_STATE_IDLE)}, ${listView.hasPendingAdapterUpdates()} ")
                continue
            }
            val item = list.getItemForAdapterPos(adapterPos)
            val id = item?.lineId

            // 尽量不要走到这里  id是唯一性的key！
            if (id == null) {
                Timber.tag(logTag)
                Timber.e("Item visible helper  gain item fail. $adapterPos: ${item?.lineTitle} } ")
                continue
            }
            val onShowing = isItemVisible2(itemView)
            if (debug) {
                Timber.tag(logTag)
                Timber.i("item :$id, ${item?.lineTitle} ,onShowing1:$onShowing")
            }
            needRemoveIds.remove(id)
            // An unrecorded id counts as not showing, so a newly visible row is stored and
            // reported; a recorded row that is no longer showing is dropped from the map here.
            var wasShowing = itemMap[id]
            if (wasShowing == null) {
                wasShowing = false
            } else {
                if (!onShowing) {
                    itemMap.remove(id)
                }
            }
            if (wasShowing != onShowing) {
                if (onShowing) {
                    itemMap[id] = onShowing
                } else {
                    // The entry is already removed above, so without gone notifications the row
                    // leaves silently.
                    if (!itemGoneNotify) {
                        continue
                    }
                }
                list.onItemViewVisibleChange(item!!, adapterPos, onShowing, itemView)
            }

        }
        if (debug) {
            Timber.tag(logTag)
            Timber.i("need remove item ids: :$needRemoveIds")
        }

        // These rows left the laid-out children entirely; with itemGoneNotify each id is reported
        // once through onItemViewRemoved.
        needRemoveIds.forEach {
            itemMap.remove(it)
            if (itemGoneNotify) {
                list.onItemViewRemoved(it)
            }
        }

    }

    /**
     * With vertical orientation, height 100 and percentMinForVisiable 0.2, a visible height of 100
     * passes the full-size test, 21 passes the share test, and 20 fails both.
     */
    fun isItemVisible2(child: View): Boolean {
        val visibleRect = Rect()
        val visible = child.getGlobalVisibleRect(visibleRect)
        // 垂直：完全可见，或可见高度超过最小比例
        if (debug) {
            Timber.tag(logTag)
            Timber.i("$visible, VERTICAL:${orientation == RecyclerView.VERTICAL}, visible:$visible,${Gson().toJson(visibleRect)},${child.height} min:${child.height * percentMinForVisiable} ")
        }
        return if (orientation == RecyclerView.VERTICAL) {
            (visible && visibleRect.height() == child.height
                    || visible && visibleRect.top >= 0 && visibleRect.bottom >= 0 && visibleRect.height() > child.height * percentMinForVisiable)
        } else {
            // 水平：完全可见，或可见宽度超过最小比例
            (visible && visibleRect.width() == child.width
                    || visible && visibleRect.left >= 0 && visibleRect.right >= 0 && visibleRect.width() > child.width * percentMinForVisiable)
        }
    }


    /**
     * Hiding reports every tracked id as removed when itemGoneNotify is set, then clears the
     * record.
     */
    fun onViewGone(gone: Boolean, checkVisible: Boolean = false) {

        if (gone) {
            if (itemGoneNotify) {
                itemMap.forEach { key, _ ->
                    list.onItemViewRemoved(key)
                }
            }
            itemMap.clear()
            isGone = true
        } else {
            isGone = false
        }
        // The check reruns only when asked and the list view itself is VISIBLE.
        if (checkVisible && list.listView.visibility == View.VISIBLE) {
            checkItemVisiable()
        }
    }

    fun removeOnScrollListener() {
        list.listView.removeOnScrollListener(track)
        if (debug) {
            Timber.tag("ADD_SCROL")
            Timber.i("remove ScrollListener" + " " + list.listView.hashCode())
        }
    }

    /**
     * Clears the record without callbacks, so the next check reports every showing row as newly
     * visible.
     */
    fun reset() {
        itemMap.clear()
        Timber.tag(logTag)
        Timber.i("reset ...")
    }

    companion object
}
