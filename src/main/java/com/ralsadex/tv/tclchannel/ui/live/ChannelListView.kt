/*
 * Shows the live TV channel list as a vertical leanback grid of channel lines (type 10 category
 * headers, type 11 lines and type 12 recommend lines), keeps the list in allData and hands it to
 * ChannelListViewAdapter. setData binds this view to the shared LiveLineManager, resets visibility
 * tracking and pushes the list to the adapter; onDetachedFromWindow drops queued handler work,
 * resets the helper and unbinds the manager. Focus and playing state live in LiveLineManager; this
 * view maps lines to adapter positions by linear scans of allData, then updates a bound holder
 * directly or asks the adapter to rebind the row. Scrolls post checkListItemVisiableTask on the
 * main-looper handler so ItemVisibleHelper rechecks visible rows, which reach the IItemShowing
 * listener through onItemViewVisibleChange. startUpdate and stopUpdate forward to each attached
 * row's ProgramsView and toggle background tracking.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.google.gson.Gson
import timber.log.Timber

@SuppressLint("ParcelCreator")
class ChannelListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : VerticalGridView(context, attrs, defStyle),
    IItemVisibleList<ChannelLine>, IResponseState {

    companion object {
        private val TAG = javaClass::class.simpleName
    }

    private val spanCount = 1
    lateinit var myAdapter: ChannelListViewAdapter
    /**
     * Null until setData; while null most lookups return their not-found value (-1, 0 or null) and
     * scrollToCategory scrolls to position 0.
     */
    private var allData: List<ChannelLine>? = null
    /**
     * Main-looper handler; every callback queued on it is dropped in onDetachedFromWindow.
     */
    var uiHandler: Handler
    /**
     * Set by stopVisiableTrack, cleared by startVisiableTrack, read through isScreenInBackground.
     */
    private var isBackGround = false

    /**
     * Private codes passed to updateChildViewsByType to choose whether each row's ProgramsView
     * starts or stops updating.
     */
    private val START_UPDATE = -99
    private val STOP_UPDATE = -199
    private var iItemShowing: IItemShowing<ChannelLine>? = null
    private lateinit var itemVisibleHelper: ItemVisibleHelper<ChannelLine>
    private var listener: ProgramItemListener? = null
    lateinit var programGuideManager: ProgramGuideManager<Program>
    private var liveLineManager: LiveLineManager
    /**
     * Becomes true after the first onLayout and is not reset here; scrollToChannel uses it to
     * choose between selecting at once and waiting for a global layout.
     */
    private var hasOnLayoutDone = false
    var stateStartUp = false
    /**
     * A single Runnable instance lets removeCallbacks cancel the queued copy before reposting, so
     * a burst of scrolls collapses into one visibility check.
     */
    val checkListItemVisiableTask = Runnable {
        Timber.i("on post for scroll to postion.")
        itemVisibleHelper.checkItemVisiable()
    }

    init {
        this.setItemViewCacheSize(1)
        setInitialPrefetchItemCount(6)
        uiHandler = Handler(Looper.getMainLooper())
        // The helper tracks row visibility for this grid; it is reset on setData, on detach and
        // through resetItemVisibleHelper.
        itemVisibleHelper = ItemVisibleHelper(this, true)
        liveLineManager = LiveLineManager.instance
        myAdapter = ChannelListViewAdapter(context)
        adapter = myAdapter
        // Unchecked cast of the shared singleton to the Program type.
        programGuideManager = ProgramGuideManager.getInstance() as ProgramGuideManager<Program>
    }

    fun addFirstlayoutCheck() {
        itemVisibleHelper?.addFirstlayoutCheck()
    }

    /**
     * Recommend rows and lines absent from allData are ignored. A bound row is cleared on its
     * holder at once; a row that is not laid out has no holder, so the adapter is asked to rebind
     * that position with payload 1001 instead.
     */
    fun clearChannelPlayingState(line: ChannelLine?) {
        if (line == null || line.isRecommendV2Row) {
            Timber.i("clear channel sel, but null or old is recommend ${line?.lineId} ignore.")
            return
        }
        val channelPos = findChannelIndex(line, false)
        if (channelPos < 0) {
            Timber.i("clear channel sel, but channel not found,  ignore.")
            return
        }
        // Returns null for positions whose rows are not currently laid out.
        val holder = findViewHolderForAdapterPosition(channelPos)
        if (holder != null) {
            if (holder is ChannelListViewAdapter.ItemChannelHolder) {
                holder.clearPlayingState()
            } else {
                Timber.e("clear channel sel, but  is not  channel  item holder,  ignore.")
            }
        } else {
            myAdapter.notifyItemChanged(channelPos, 1001)
        }
    }

    /**
     * Same lookup and fallback as clearChannelPlayingState, but it clears the selected flag
     * instead of the playing state.
     */
    fun clearChannelSelected(line: ChannelLine?) {
        if (line == null || line.isRecommendV2Row) {
            Timber.i("clear channel sel, but null or old is recommend. ${line?.isRecommendV2Row} ignore, ")
            return
        }
        val channelPos = findChannelIndex(line, false)
        if (channelPos < 0) {
            Timber.i("clear channel sel, but channel not found,  ignore.")
            return
        }
        val holder = findViewHolderForAdapterPosition(channelPos)
        if (holder != null) {
            if (holder is ChannelListViewAdapter.ItemChannelHolder) {
                holder.setChannelSelected(false)
            } else {
                Timber.e("clear channel sel, but channel right,  ignore.")
            }
        } else {
            myAdapter.notifyItemChanged(channelPos, 1001)
        }
    }

    // Index of the line in allData; with useFirst the first non-category line is used when nothing matches.
    fun findChannelIndex(line: ChannelLine, useFirst: Boolean): Int {
        // Example: allData [header, A, B] and a line C not in it gives 1 with useFirst and -1
        // without; a null or empty list gives -1 either way.
        var foundIndex = -1
        var firstChannelIndex = -1
        allData?.let { list ->
            for ((index, item) in list.withIndex()) {
                // type 10 is a category line
                if (firstChannelIndex == -1 && item.type != 10) {
                    firstChannelIndex = index
                }
                // type 12 (recommend) lines are compared as a whole, others by id
                val same = if (line.type == 12) line == item else ChannelLine.isSameId(line, item)
                if (same) {
                    foundIndex = index
                    break
                }
            }
        }
        if (useFirst && foundIndex < 0) {
            Timber.i("not found , use first")
            foundIndex = firstChannelIndex
        }
        return foundIndex
    }

    /**
     * Delegates the backward count from startPos to the adapter's own lookup.
     */
    fun findCategoryIndexForItem(item: ChannelLine, startPos: Int): Int {
        return myAdapter.findNearbyCategoryLine(startPos)
    }


    fun findChannelCurrentPlayingProgram(channel: String?): Program? {
        // First line whose lineId equals channel; a null channel matches only a line whose lineId
        // is null.
        val playingChannel = allData?.firstOrNull { it.lineId == channel }
        if (playingChannel == null) {
            Timber.i("find specification  line : $channel, but null")
            return null
        }
        return findLinePlayingProgram(playingChannel)
    }

    // exclude category line, include recommend.
    fun findLineIndexInCategory(chl: ChannelLine): Int {
        // Skips lines until the header whose category equals chl.cate, then counts the lines after
        // it up to the first one equal to chl. Example: [header X, A, B, header Y, C] with chl B
        // in X gives 1. A missing line also gives 0, the same as the first slot.
        allData?.let { ch ->
            var category = false
            var finalIndex = 0
            ch.withIndex().forEach { (index, line) ->
                if (!category) {
                    if (line.type == 10 && chl.cate == line.category) {
                        category = true
                    }
                } else {
                    if (chl == line) {
                        return finalIndex
                    } else {
                        finalIndex += 1
                    }
                }
            }
            // error.
        }
        if (allData == null) {
            Timber.i("allData is null " + chl.lineId + ", " + chl.category.name)
        }

        return 0
    }

    fun findLinePlayingProgram(firstChannel: ChannelLine): Program? {
        // One clock reading is used for every program of the line, so all comparisons share the
        // same instant.
        val now = System.currentTimeMillis()
        when (firstChannel.type) {
            11 -> {
                val playingChannel = firstChannel.getPrograms()?.let {
                    var old: Program? = null;
                    // Programs are scanned in list order: the first one with startTime <= now <
                    // endTime is returned at once, after inheriting the line's drm if it has none.
                    // Otherwise the last program that has already ended is kept. Example: now 100
                    // with [0-50, 50-90, 120-200] returns the 50-90 program.
                    for (program in it) {
                        if (program.startTime <= now) {
                            if (now < program.endTime) {
                                if (program.drm == null) program.drm = firstChannel.drm
                                return program.getProgram()
                            } else {
                                old = program
                            }
                        }
                    }
                    old
                }
                return playingChannel?.getProgram()
            }
            12 -> {
                Timber.i("findChannelCurrentPlayingProgram -> but line is recommend.")
                // A recommend line must carry a prompt here, or the non-null assertion throws.
                val prompt = firstChannel.prompt!!
                // A VOD prompt is itself the playing item and is returned without looking at the
                // line's programs.
                if (prompt.isVod()) {
                    Timber.i("findChannelCurrentPlayingProgram -> return " + Gson().toJson(prompt) + ".")
                    return prompt
                }
                if (prompt.isChannel()) {
                    // For a channel prompt the first program flagged isCurrentProgram is returned,
                    // with the line's drm filled in when the program has none; an empty or null
                    // program list falls through to null.
                    firstChannel.getPrograms()?.takeIf { it.size > 0 }?.let { programs ->
                        programs.firstOrNull { it.isCurrentProgram }
                            ?.let {
                                // set for adapter
                                if (it.drm == null) it.drm = firstChannel.drm
                                return it
                            } ?: Timber.e("find Channe lCurrentPlaying Program fail. type:12, bundle:${prompt.bundleId} ")
                    }
                }
                Timber.i("findChannelCurrentPlayingProgram -> but line is recommend channel.")
            }
            else -> {
                Timber.i("findChannelCurrentPlayingProgram -> but line unknown.")
            }
        }
        return null
    }

    fun findNearbyCategoryLine(startPos: Int): Int {
        allData?.let { ch ->
            var count = 0
            // Walks back from the line before startPos and returns how many lines lie between it
            // and the nearest header. Example: [header, A, B, C] with startPos 3 gives 2. With no
            // header before it the result is startPos, and startPos must not exceed the list size.
            for (i in startPos - 1 downTo 0) {
                if (ch[i].type == 10) return count;
                count += 1;
            }
            return count
        }
        // data is null
        return 0
    }

    fun getCategoryChannel(list: List<ChannelLine>?,
                           newItem: UICategoryItem,
                           playFirstLineBundle: String? = null): ChannelLine? {
        var find = false
        // Finds the header whose lineId equals newItem.id, then returns the line right after it,
        // or, when playFirstLineBundle is given, the first later line with that lineId, even past
        // later headers. Returns null when the list is null or nothing matches.
        return list?.withIndex()?.let {
            for ((index, item) in it) {
                if (!find) {
                    if (item.type == 10
                            && item.lineId == newItem.id) {
                        find = true
                    }
                    continue
                } else {
                    if (playFirstLineBundle == null) {
                        return item
                    } else {
                        if (item.lineId == playFirstLineBundle) {
                            return item
                        }
                    }
                }
            }
            null
        }
    }

    fun getCurrentFocusChannel(): ChannelLine? {
        return liveLineManager.getCurrentFocusChannel()
    }

    fun getFocusViewChannelLine(): ChannelLine? {
        getFocusedChild()?.let {
            Timber.d("get focus channel.  ${getFocusedChild()}")
            // NO_POSITION (-1) comes back for a focused child that no longer maps to an adapter
            // position.
            val pos = getChildAdapterPosition(it)
            if (pos < 0) {
                Timber.i("has focus child, but child pos not in adapter. return null")
                return null
            }
            return myAdapter.getItem(pos)
        } ?: run {
            Timber.d("#FIXME, focus channel are null!")
            return null
        }
    }

    override fun getItemForAdapterPos(pos: Int): ChannelLine? {
        return myAdapter.getItem(pos)
    }

    override fun getListView(): BaseGridView {
        return this
    }

    fun getPlayingChannel(): ChannelLine? {
        return liveLineManager.playingLine
    }
    fun hasPendingFocusChannel(): Boolean {
        return myAdapter.hasPendingFocus()
    }


    fun isFirstLineHasFocus(): Boolean {
        getFocusedChild() ?: return false
        // Needs some focused child; positions 0 and 1 both count as the first line.
        if (selectedPosition <= 1) {
            return true
        }
        return false
    }

    fun isPlayingHasFocus(): Boolean {
        // Needs list focus, a focused child, and the manager's playing line equal to its focus
        // line before checking which item holds focus.
        if (!hasFocus()) {
            Timber.i("list not has focus.")
            return false
        }
        getFocusedChild() ?: run {
            Timber.i("list.focus child is null.")
            return false
        }

        if (liveLineManager.playingLine == liveLineManager.focusLine
        ) {

            // For a recommend line the focused view must itself be a type 12 item whose adapter
            // line equals the playing line; a focused view of another type falls through to false.
            if (liveLineManager.playingLine?.type == 12) {
                getFocusedChild()?.let {
                    if (ChannelListViewAdapter.checkViewIsType(it, 12)) {
                        val pos = getChildAdapterPosition(getFocusedChild())
                        if (pos == NO_POSITION) {
                            Timber.i("playing line == focus, but recommend item not found position")
                            return false
                        } else {
                            val line = getItemForAdapterPos(pos)
                            return line == liveLineManager.playingLine
                        }
                    }
                }


            } else {
                Timber.i("isPlayingItemHasFocus  ")
                // For other lines the answer comes from ProgramsAdapter's static focus state.
                return ProgramsAdapter.isPlayingItemHasFocus()
            }
        }
        Timber.i("playing line ${liveLineManager.playingLine?.lineId} , focus: ${liveLineManager.focusLine?.lineId}")
        return false
    }

    fun isScreenInBackground(): Boolean {
        return isBackGround
    }

    fun isSubChildFirstFocusd(): Boolean {

        getFocusedChild()?.let {
            // True only when the focused row has a programs view whose first item is selected.
            val programView = it.findViewById<ProgramsView>(R.id.livetv_channel_listview_item_channel_programs)
            if (programView != null) {
                return programView.getSelectedPosition() == 0
            }
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping queued tasks keeps visibility checks and deferred scrolls from running on a
        // detached view; the manager bound in setData is unbound as well.
        uiHandler.removeCallbacksAndMessages(null)
        Timber.d("remove all message.")
        itemVisibleHelper.reset()
        liveLineManager.unbindView()
    }


    override fun onItemViewRemoved(childItemId: String) {
        myAdapter.getItemByLineId(childItemId)
    }

    override fun onItemViewVisibleChange(item: ChannelLine, pos: Int, visible: Boolean, child: View) {
        // Only type 11 and type 12 lines are reported, and only when they become visible; headers
        // never are.
        if (visible && (item.type == 12 || item.type == 11)) {
            iItemShowing?.onItemShowing(item, pos)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Set after super so children are already laid out when the flag turns true.
        hasOnLayoutDone = true
    }

    fun onViewShowingChange() {
        Timber.i("onview showing ...")
        itemVisibleHelper.checkItemVisiable()
    }

    fun printPending() {
        Timber.i("pending line : ${myAdapter.pendingChannel?.type}, ProgramsAdapter: ${ProgramsAdapter.getPending() == null}")
    }

    fun resetItemVisibleHelper() {
        itemVisibleHelper.reset()
    }

    fun scrollToCategory(uiCategoryItem: UICategoryItem, ifPending: Boolean = false) {
        // Two modes: the playing category scrolls to the playing line itself (matched by id among
        // non-header lines), any other category scrolls to its header by id. With no match
        // findIndex stays 0, so the list scrolls to the top.
        val isAllChannelCategory = uiCategoryItem.isPlayingCategory()
        val focusChannel = liveLineManager.getPlayingChannel()
        var findIndex = 0
        var found = false
        allData?.let { list ->
            for ((index, line) in list.withIndex()) {
                if (!found) {
                    if (isAllChannelCategory) {
                        if (line.type != 10
                                && ChannelLine.isSameId(focusChannel, line)) {
                            found = true
                        }
                    } else {
                        if (line.type == 10
                                && line.lineId == uiCategoryItem.id) {
                            found = true
                        }
                    }
                }
                if (found) {
                    findIndex = index
                    break
                }
            }
        }

        Timber.d("scrollToCategory,  ${uiCategoryItem.id},  channel pos: $findIndex")
        this.scrollToPosition(findIndex)
    }

    fun scrollToChannel(channelId: ChannelLine) {
        // not have data, just skip scroll.
        if (allData.isNullOrEmpty()) {
            Timber.i("scroll to channel but data is empty, ignore")
            return
        }

        val lastFocusView = this.getFocusedChild()
        val lastPos = this.getChildAdapterPosition(lastFocusView)
        Timber.d(
                "scroll to channel," +
                        "hasPending:${this.hasPendingAdapterUpdates()}, firstLayout:${hasOnLayoutDone}, pos: ${lastPos}, curr focus programsView : $lastFocusView,  ")

        // Fast path when the focused row already shows the requested channel: if its first program
        // is fully visible it takes focus directly and a visibility check is queued; otherwise the
        // adapter gets a pending focus and the inner strip scrolls back to position 0.
        if (lastFocusView != null && lastPos != -1) {
            Timber.d("channel list item has focus. ${"#" + lastFocusView.getTag(R.id.livetv_channel_listview_item_channel_logo)?.toString()}")
            val currentFocusChild = lastFocusView.findViewById<View>(R.id.livetv_channel_listview_item_channel_programs) as ProgramsView?
            if (currentFocusChild != null && currentFocusChild.getChannel() != null) {
                if (ChannelLine.isSameId(channelId, currentFocusChild.getChannel())) {
                    val subFist = currentFocusChild.findViewHolderForLayoutPosition(0)
                    if (subFist != null
                            && ProgramGuideUtil.isViewCompleteVisible(subFist.itemView)) {
                        Timber.i("found focus channel, and full show, just request focus for :${currentFocusChild.getChannel()?.shortName()}")
                        subFist.itemView.requestFocus()
                        uiHandler.removeCallbacks(checkListItemVisiableTask)
                        uiHandler.post(checkListItemVisiableTask)
                        return;
                    }
                    Timber.i("found focus channel, and same playing channel. set pending, and call scroll")
                    myAdapter.setPendingFocus(currentFocusChild.getChannel()!!)
                    currentFocusChild.scrollToPosition(0)
                    return;
                } else {
                    Timber.i("found focus channel, but not playing channel.")
                }
            } else {
                if (currentFocusChild == null) {
                    Timber.i("program view   is null!")
                } else if (currentFocusChild.getChannel() == null) {
                    Timber.e("program view  channel is null!")
                }
            }
        } else {
            Timber.i("channel list item not gain focus. ")
        }
        // Otherwise the line is located with fallback to the first non-header line, so an unknown
        // channel still lands on the first channel; -1 remains only when the list has no
        // non-header line.
        val findChannelIndex = findChannelIndex(channelId, true)
        Timber.i("findChannelIndex $findChannelIndex for ${channelId.getLineTitle()} ${channelId.itemBundleId}")
        if (findChannelIndex < 0) {
            Timber.i("scroll to channel but no channel line in data, ignore")
            return
        }

        val focusItem: ChannelLine? = findChannelIndex.let {
            allData!![it]
        }

        // The pending focus lets the adapter focus the row once it is bound after the scroll.
        if (focusItem != null) {
            myAdapter?.setPendingFocus(focusItem)
        }

        // Before the first layout no holder can take focus, so the scroll waits for the next
        // global layout. The listener removes itself so it runs once, posts so the scroll follows
        // the finished layout pass, and looks up the index again because allData may have changed
        // meanwhile.
        if (!hasOnLayoutDone) {
            Timber.i("### not layout down, add listener.")
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    Timber.i("### on layout done, will start do scroll. ")
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    uiHandler.post {
                        Timber.i("### on layout done, start do scroll. ")
                        if (focusItem != null) {
                            val pos = findChannelIndex(focusItem, true)
                            scrollToPosition(pos)
                            Timber.i("### on layout done, end do scroll.  " + pos + "，" + focusItem.lineId + " ")
                        }
                    }
                }
            })
        } else {
            Timber.i("layout done, scroll to pos: $findChannelIndex")
            // After layout the position is selected, and the task gives focus to the row's item
            // view once its holder at that position is available.
            setSelectedPosition(findChannelIndex) { viewHolder ->
                viewHolder.itemView.requestFocus()
            }
        }
    }

    override fun scrollToPosition(position: Int) {
        // Every scroll, including the deferred one in scrollToChannel and the one in
        // scrollToCategory, queues a single visibility check.
        super.scrollToPosition(position)
        uiHandler.removeCallbacks(checkListItemVisiableTask)
        uiHandler.post(checkListItemVisiableTask)
    }


    fun setCurrentFocusChannel(chl: ChannelLine?) {
        // A null line throws on the non-null assertion.
        liveLineManager.setCurrentFocusChannel(chl!!)
    }

    fun setData(list: List<ChannelLine>?, listener: ProgramItemListener) {
        // The manager is bound before the adapter receives it, and the helper is reset before the
        // new list arrives so old visibility state is not applied to new positions.
        liveLineManager.bindView(this, listener)
        allData = list
        itemVisibleHelper.reset()

        this.listener = listener
        myAdapter.setData(allData, liveLineManager, this)
    }

    fun setItemShowingListener(iItemShowing: IItemShowing<ChannelLine>) {
        this.iItemShowing = iItemShowing
    }

    fun setPlayChannel(chl: ChannelLine?) {
        liveLineManager.setPlayChannel(chl!!)
    }

    fun startUpdate() {
        Timber.tag("UPDATE")
        Timber.d("#start  update")
        // Only rows attached now are resumed before visibility tracking is turned back on.
        this.updateChildViewsByType(START_UPDATE)
        startVisiableTrack()
    }

    fun startVisiableTrack() {
        isBackGround = false
        itemVisibleHelper.onViewGone(false)
    }

    fun stopUpdate() {
        Timber.tag("UPDATE")
        Timber.d("#stop  update")
        // Rows attached now stop updating, then visibility tracking is switched off and the view
        // counts as in the background.
        updateChildViewsByType(STOP_UPDATE);
        stopVisiableTrack()
    }

    fun stopVisiableTrack() {
        isBackGround = true
        itemVisibleHelper.onViewGone(true)
    }

    /**
     * update ui for focus line and play line.
     * @param chl new focus
     * @return new selected position.
     */
    fun updateFocusLineByClick(chl: ChannelLine): Int {
        // find old position
        val oldFocus = liveLineManager.getCurrentFocusChannel()
        // update current focus line.
        liveLineManager.setPlayChannel(chl)
        liveLineManager.setCurrentFocusChannel(chl)
        // Positions come from the manager's channel index, not from allData. Example: old focus at
        // 4 and a click on the line at 7 rebinds 4 and 7 and returns 7; a click on the already
        // focused line rebinds nothing and returns its position; with no old focus only the new
        // position is rebound.
        val playingChannel = liveLineManager.getPlayingChannel()!!
        val newFocusPos = liveLineManager.getChannelIndex(playingChannel.lineId!!)
        Timber.i("new chl id: " + newFocusPos + ", " + playingChannel.shortName())
        // notify first focus change
        oldFocus?.let {
            val oldFocusPos = liveLineManager.getChannelIndex(it.lineId!!)
            Timber.i("old chl id: " + oldFocusPos + ", " + it.shortName())
            if (newFocusPos == oldFocusPos) {
                return newFocusPos
            } else {
                // force update view for request focus.
                myAdapter.notifyItemChanged(oldFocusPos)
            }
        }
        // then notify new playing
        myAdapter.notifyItemChanged(newFocusPos)
        return newFocusPos
    }

    private fun updateChildViewsByType(type: Int) {
        // Only attached children are visited; rows whose programs view has at most one child are
        // skipped, and the view is cast to ProgramsView.
        var count = childCount;
        for (i in 0 until count) {
            var child = getChildAt(i)
            var holder = getChildViewHolder(child)
            if (holder is ChannelListViewAdapter.ItemChannelHolder) {
                var programView = child.findViewById<ViewGroup>(R.id.livetv_channel_listview_item_channel_programs)
                if (programView.childCount > 1) {
                    if (type == START_UPDATE) {
                        (programView as ProgramsView).startUpdate()
                    } else if (type == STOP_UPDATE) {
                        (programView as ProgramsView).stopUpdate()
                    }
                }
            }
        }
    }
}
