/*
 * Tracks item visibility across a two-level list: an outer grid of lines, where each line may hold
 * its own inner grid. The outer ItemVisibleHelper reports each line's visibility back here. When a
 * line becomes visible, its inner grid is found by childListId and given a ChildHelper, stored
 * under the line's lineId, which tracks the inner items and forwards their changes to outerList
 * with that lineId. When a line leaves view or its view is removed, its ChildHelper is dropped and
 * its scroll listener detached, and reset clears every one.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.view.View
import androidx.leanback.widget.BaseGridView
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine

/**
 * is for the list2level -> inlist track show;
 */
class NestedlistItemVisibleHelper<T, C>(
    private val outerList: IMList<T, C>,
    scrollState: Int = 1,
    preloadCheckRatio: Float = 0.2f,
    private val childListId: Int = R.id.row_content,
    private val logTag: String = "NestedlistItemVisibleHelper",
    private var childListenerMap: HashMap<String, ChildHelper<T, C>> = HashMap(12)
) : IItemVisibleList<T> where T : IAbsLine, C : IAbsLine {

    /**
     * The outer grid gets the true flag and the caller's scroll settings, while each ChildHelper
     * builds its helper with false and 0 instead.
     */
    private var mainListHelper: ItemVisibleHelper<T> =
        ItemVisibleHelper(this, true, scrollState, preloadCheckRatio, logTag)

    private var debug: Boolean = DebugSwitchs.debugFlag()

    /**
     * Dropping the map entry and detaching the listener in one step stops a departed line from
     * reporting inner scroll events; an unknown tag does nothing because of the safe call.
     */
    private fun removeLine(tag: String) {
        childListenerMap.remove(tag)?.removeOnScrollListener()
    }

    fun onViewGone(gone: Boolean) {
        if (debug) {
            // Timber.tag applies only to the next log call, so it is set again before each
            // Timber.i.
            Timber.tag(logTag)
            Timber.i("ON View GONE :$gone")
        }
        mainListHelper.onViewGone(gone)
    }

    /**
     * Outer tracking is reset first, then each child listener is detached before the map is
     * cleared, so no inner grid keeps a listener the map no longer holds.
     */
    fun reset() {
        mainListHelper.reset()
        if (debug) {
            Timber.tag(logTag)
            Timber.i("reset ...")
        }
        childListenerMap.values.forEach {
            if (debug) {
                Timber.tag(logTag)
                Timber.i("reset  do remove line  $it ... ${childListenerMap.size}, ")
            }
            it.removeOnScrollListener()
        }
        childListenerMap.clear()
    }

    fun checkItemVisiable() {
        return mainListHelper.checkItemVisiable()
    }

    override fun getItemForAdapterPos(adapterPos: Int): T {
        return outerList.getItemForAdapterPos(adapterPos)
    }

    override fun getListView(): BaseGridView {
        return outerList.getListView()
    }

    override fun onItemViewRemoved(itemStringId: String) {
        if (debug) {
            Timber.tag(logTag)
            Timber.i("onItemViewRemoved   line $itemStringId")
        }
        removeLine(itemStringId)
    }

    override fun onItemViewVisibleChange(item: T, itemAdapterPos: Int, v: Boolean, child: View) {
        if (debug) {
            Timber.tag(logTag)
            Timber.i("onItemViewVisibleChange -> find line child: ${item.lineId}, ${item.lineTitle}, v: $v")
        }

        // A row view without an inner grid gives null here; such a line is only logged and gets no
        // child tracking.
        val listView: BaseGridView? = child.findViewById(childListId)

        val tag = item.lineId
        if (listView != null) {
            if (v) {
                // A new ChildHelper is built each time the line becomes visible and is stored
                // under the line's lineId.
                val subVh = ChildHelper<T, C>(
                    debug, tag, listView, outerList
                )
                childListenerMap.put(tag, subVh)
                if (debug) {
                    Timber.tag(logTag)
                    Timber.i("onItemViewVisibleChange -> add child track: ${item.lineId}, ${item.lineTitle}, v: $v")
                }
                // Checking at once reports inner items already on screen, without waiting for the
                // inner grid's first scroll.
                subVh.checkListItemVisiable()
            } else {
                this.removeLine(tag)
            }
        } else {
            Timber.i(
                " onItemViewVisibleChange,  ${item.lineTitle}, $v, but not find the listview, ignore"
            )
        }
    }

    /**
     * Tracks item visibility inside the nested list of one line.
     */
    class ChildHelper<T : IAbsLine, C : IAbsLine>(
        private val dbg: Boolean,
        private val lineId: String,
        private val childView: BaseGridView,
        private val outerList: IMList<T, C>
    ) : IItemVisibleList<C> {
        private var myTag = "ChildHelper"

        /**
         * Items are looked up through getItemForAdapterPos, which asks outerList for the sub-list
         * item of this lineId.
         */
        private var trackChildListener: ItemVisibleHelper<C> =
            ItemVisibleHelper(this, false, 0, logTag = "CHILD_VIEW_SUB")
        fun checkListItemVisiable() {
            trackChildListener.checkItemVisiable()
        }

        override fun getItemForAdapterPos(adapterPos: Int): C {
            return outerList.getSubListItemForAdapterPos(lineId, adapterPos)
        }

        override fun getListView(): BaseGridView {
            return childView
        }

        /**
         * Only logs; removal of an inner item is not forwarded to outerList.
         */
        override fun onItemViewRemoved(itemStringId: String) {
            if (dbg) {
                Timber.tag(myTag)
                Timber.i("onItemViewRemoved ->: item:$lineId.$itemStringId")
            }

        }

        override fun onItemViewVisibleChange(item: C, itemAdapterPos: Int, v: Boolean, child: View) {
            if (dbg) {
                Timber.tag(myTag)
                Timber.i("onItemViewVisibleChange -> $v : item:$lineId.${item.lineId},${item.lineTitle}")
            }
            // The owning lineId is passed along so outerList can tell which line the inner item
            // belongs to.
            outerList.onSubListItemViewVisibleChange(lineId, item, itemAdapterPos, v, child)
        }

        /**
         * Called from removeLine and reset when the line is removed, hidden or cleared.
         */
        fun removeOnScrollListener() {
            if (dbg) {
                Timber.tag(myTag)
                Timber.i("removeOnScrollListener for item:$lineId ")
            }
            trackChildListener.removeOnScrollListener()
        }
    }
}
