/*
 * Holds one shared live-TV channel list: the rows shown in ChannelListView, a separate recommend
 * list, and the focused and playing rows. Lookups resolve a channel by exact line id, then by
 * bundle id, then fall back to the recommend list or the first non-favorite type 11 row. The
 * manager sits between the bound ChannelListView and an outer ProgramItemListener, updating focus
 * and play state before it forwards focus, click and reminder events. setData re-resolves focus
 * and play against a new list, and onDataDel and onDataAdd edit the list in place while notifying
 * the view's adapter at the same positions. Events reach the outer listener only between bindView
 * and unbindView.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.text.TextUtils
import android.view.View
import androidx.core.view.isVisible

import timber.log.Timber

import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.SingletonHolder
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.IDataUpdate
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil

/**
 * Serves both as the ProgramItemListener given to list items and as the IDataUpdate receiver for
 * favorite channels being added or deleted.
 */
class LiveLineManager : LivePlayList<Channel>(), ProgramItemListener, IDataUpdate<Channel> {

    companion object {
        val instance: LiveLineManager
            get() = singletonHolder.getInstance(Unit)

        private val singletonHolder = SingletonHolder<LiveLineManager, Unit> { LiveLineManager() }
    }

    /**
     * Used only when favorites change, to ask whether any favorite remains and to build new
     * favorite rows with their programs.
     */
    private var programGuideManager: ProgramGuideManager<Program> =
            ProgramGuideManager.instance as ProgramGuideManager<Program>

    private var listener: ProgramItemListener? = null

    private var bindView: ChannelListView? = null

    /**
     * Kept apart from allData; lookups check it first for recommend ids and use its first entry as
     * a fallback.
     */
    private var liveRecommendData: MutableList<ChannelLine>? = null

    /**
     * Positions in this list are passed straight to the adapter's notifyItem calls, so they must
     * match adapter positions, header rows included.
     */
    var allData: MutableList<ChannelLine>? = null
        private set

    // 当前获得焦点的频道， 可能是不在播放的频道
    var focusLine: ChannelLine? = null

    // 当前正在播放的频道
    var playingLine: ChannelLine? = null
        private set

    fun setLiveRecommendList(liveRecommendData: MutableList<ChannelLine>?) {
        this.liveRecommendData = liveRecommendData
    }

    /**
     * Returns 0 both for a null list and for an id that isn't found, because indexOfFirst gives -1
     * and that is mapped to 0; callers cannot tell "not found" from "first row".
     */
    fun getChannelIndex(id: String): Int {
        var index: Int? = null
        allData?.let { data ->
            index = data.indexOfFirst { it.lineId == id }
        }
        return if (index != null && index!! >= 0) {
            index!!
        } else {
            0
        }
    }

    /**
     * Returns null only when no recommend list is set; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    fun getDefaultRecommend(): ChannelLine? {
        return liveRecommendData?.get(0)
    }

    // channel: id and bundleid
    fun getChannelById(channelId: String, bundleId: String): ChannelLine? {
        Timber.i("getChannelById : id:$channelId, bid:$bundleId , def-recommend: ${ProgramGuideUtil.DEFAULT_RECOMMEND_LIST} ")
        // first find in recommen data.
        if (Channel.isRecommend(channelId)) {
            liveRecommendData?.let { list ->
                for (line in list) {
                    if (line.lineId == channelId) {
                        return line
                    }
                }
            }
        }
        // find in fav and normal channel
        var firstSameBundleIdLine: ChannelLine? = null
        val data = allData
        if (data != null) {
            for (line in data) {
                if (line.lineId!! == channelId) {
                    return line
                }
                // Only the first bundle match is kept, but the loop keeps going because a later
                // exact id match takes priority over it.
                if (firstSameBundleIdLine == null
                        && line.itemBundleId == bundleId) {
                    firstSameBundleIdLine = line
                }
            }
        }
        // find in recommen
        if (firstSameBundleIdLine == null) {
            liveRecommendData?.let { data -> // try find in def recommend
                if (ProgramGuideUtil.DEFAULT_RECOMMEND_LIST && data.isNotEmpty()) {
                    Timber.i("not find for $channelId $bundleId, use recommend.default ")
                    return data[0];
                }
            }
            // Reached only when neither id nor bundle matched, so the first non-favorite type 11
            // row is returned.
            val one = findFirstChannelLine()
            // CHECKME: When not find, use default, maybe error.
            return one!!
        }
        return firstSameBundleIdLine;
    }


    // check who is not fav channel, return first if not find.
    fun findNotFavChannelWithBundleId(channleBundleId: String, exceptChannelId: String?): ChannelLine? {
        var sameBundleLine: ChannelLine? = null
        allData?.let { lineList ->
            for (line in lineList) {
                if (line.isNotFavChannelLine() && TextUtils.equals(line.itemBundleId, channleBundleId)) {
                    if (exceptChannelId == null
                            || line.channel?.id == exceptChannelId) {
                        return line
                    }
                    sameBundleLine = line
                }
            }
        }
        Timber.i("find not fav channel with bundle id : find： " + (sameBundleLine == null) + "  chlid:$exceptChannelId, bundle:$channleBundleId")
        liveRecommendData?.let {
            for (line in it) { // find in def recommend
                if (line.itemBundleId == channleBundleId) {
                    return line
                }
            }
        }
        sameBundleLine?.let { return it }
        val defaultRecommend = if (ProgramGuideUtil.DEFAULT_RECOMMEND_LIST) liveRecommendData?.firstOrNull() else null
        return defaultRecommend ?: findFirstChannelLine()
    }

    /**
     * Returns the first type 11 row whose category is not the favorite one, or null when there is
     * no such row or no list.
     */
    fun findFirstChannelLine(): ChannelLine? {
        allData?.let {
            for (line in it) {
                if (line.type == 11
                        && !(line.category.isFav())) {
                    return line
                }
            }
        }
        return null
    }

    /**
     * When the channel has no id, its bundleId is used for both arguments, so the lookup compares
     * line ids against the bundle id before falling back to the bundle match.
     */
    fun findlineForChannel(fullplayChannel: Channel): ChannelLine {
        var id = fullplayChannel.id
        if (id == null) {
            id = fullplayChannel.bundleId
        }
        return getChannelById(id, fullplayChannel.bundleId)!!
    }

    // find the index of the line in recommend data, 0 if not found
    fun findRecommendIndex(newChannel: ChannelLine): Int {
        liveRecommendData?.let { data ->
            for ((i, old) in data.withIndex()) {
                if (newChannel == old
                        || newChannel.lineId == old.lineId
                        || newChannel.itemBundleId == old.itemBundleId) {
                    return i
                }
            }
        }
        Timber.i("find  Recommend Index fail set it to 0, ${newChannel.lineId}")
        return 0
    }

    /**
     * Both references are held until unbindView; every forward uses a safe call, so events that
     * arrive while nothing is bound are dropped.
     */
    fun bindView(channelListView: ChannelListView, listener: ProgramItemListener) {
        this.bindView = channelListView
        this.listener = listener
    }

    fun unbindView() {
        this.bindView = null
        this.listener = null
    }

    /**
     * playIndex stays -1 unless this is a plain click and a view is bound; then it is the value
     * the view returns after moving its focus row to chl.
     */
    override fun onClickProgramItem(
            v: View, data: Program, onlyClick: Boolean, chl: ChannelLine
    ) {
        var playIndex = -1
        if (onlyClick) {
            bindView?.let {
                // current focus play
                playIndex = it.updateFocusLineByClick(chl)
            }
        }
        listener?.onClickProgramItemOuter(v, data, onlyClick, chl, playIndex)
    }

    override fun onFocusChannelPlayingProgramChanged(chl: ChannelLine, program: Program?) {
        listener?.onFocusChannelPlayingProgramChanged(chl, program)
    }

    /**
     * Does nothing unless onlyFocus is true. Focus changes when there was no focus or isSameId
     * fails; it is stored before the listener runs. If nothing is playing yet, the focused row
     * also becomes the playing row and the extra true argument tells the listener so.
     */
    override fun onFocusProgramItem(v: View?, data: Program, onlyFocus: Boolean, chl: ChannelLine) {
        Timber.i("onFocusProgramItem ->  $onlyFocus, chl:${chl.shortName()}")
        if (onlyFocus) {
            // do current channel
            val oldFocus = getCurrentFocusChannel()
            var focusChannelChanged = oldFocus == null || !ChannelLine.isSameId(oldFocus, chl)
            if (focusChannelChanged) {
                setCurrentFocusChannel(chl)
                Timber.d("Focus channel changed, old:${oldFocus?.shortName()}  chl:${chl.shortName()} ")
                if (getPlayingChannel() == null) {
                    setPlayChannel(chl)
                    listener?.onFocusProgramItemOuter(v, data, onlyFocus, chl, true, true)
                } else listener?.onFocusProgramItemOuter(v, data, onlyFocus, chl, true)
            } else listener?.onFocusProgramItemOuter(v, data, onlyFocus, chl, false)
        }
    }

    /**
     * Focus is replaced only when the row id differs, and the listener is told whether it changed.
     */
    override fun onHavInteraction(channel: ChannelLine) {
        var changed = isFocusChannelChanged(channel)
        if (changed) {
            setCurrentFocusChannel(channel)
        }
        listener?.onHavInteractionOuter(channel, changed)
    }

    /**
     * With no current focus every row counts as a change.
     */
    private fun isFocusChannelChanged(channel: ChannelLine): Boolean {
        var focusChannelChanged = true
        focusLine?.let { old ->
            focusChannelChanged = !ChannelLine.isSameId(old, channel)
        }
        return focusChannelChanged
    }

    override fun onClickPrompt(
            category: UICategoryItem, promt: Program, reserveState: Int,
            chlLine: ChannelLine
    ) {
        // The static playing item view in ProgramsAdapter is reset and cleared before the focus
        // row moves to the clicked line.
        if (ProgramsAdapter.staticPlayingItemView != null) {
            ProgramsAdapter.resetPlayingState(ProgramsAdapter.staticPlayingItemView!!)
            ProgramsAdapter.staticPlayingItemView = null
        }
        // do current channel
        bindView?.updateFocusLineByClick(chlLine)
        listener?.onClickPromptOuter(category, promt, reserveState, chlLine)
    }

    override fun onFocusPromt(
            category: UICategoryItem, promt: Program, reserveState: Int,
            chlLine: ChannelLine
    ) {
        // Unlike onFocusProgramItem, focus is set without comparing ids; the first focused row
        // still becomes the playing row when none is set.
        setCurrentFocusChannel(chlLine)
        if (getPlayingChannel() == null) {
            setPlayChannel(chlLine)
            listener?.onFocusPromtOuter(category, promt, reserveState, chlLine, true)
        } else listener?.onFocusPromtOuter(category, promt, reserveState, chlLine)
    }

    override fun onRemainderAdded(line: ChannelLine?, data: Program) {
        listener?.onRemainderAdded(line, data);
    }

    override fun onRemainderAddedWithPos(line: ChannelLine?, data: Program, pos: Int) {
        listener?.onRemainderAddedWithPos(line, data, pos);
    }

    override fun onRemainderReplaceDialogChanged(show: Boolean) {
        listener?.onRemainderReplaceDialogChanged(show)
    }

    fun getCurrentFocusChannel(): ChannelLine? {
        return focusLine
    }

    fun getPlayingChannel(): ChannelLine? {
        return playingLine
    }

    /**
     * Compares ChannelLine objects by equality, while the String overload below compares only
     * lineId.
     */
    fun isCurrentFoucusChannel(chl: ChannelLine): Boolean {
        return focusLine == chl
    }

    fun isCurrentFoucusChannel(id: String): Boolean {
        return focusLine?.lineId?.equals(id) ?: false
    }

    fun isPlayChannel(it: String): Boolean {
        return playingLine?.lineId?.equals(it) ?: false
    }


    fun setCurrentFocusChannel(chl: ChannelLine) {
        this.focusLine = chl
    }

    fun setPlayChannel(chl: ChannelLine) {
        playingLine = chl;
    }

    /**
     * Replaces the list and re-points playingLine and focusLine at the matching objects in the new
     * list, matching by equality or lineId. If the play row is missing, the first row with the
     * same bundle id found before the scan ends replaces both; if there is none, both are cleared.
     * If only focus is missing, it follows play. Example: play id 5, focus id 7, new list holds 5
     * but not 7: both end up on the new row 5. A null list clears both.
     */
    fun setData(data: MutableList<ChannelLine>?) {
        allData = data
        if (playingLine == null) {
            Timber.i("playing line is null.")
            focusLine = null
            return
        }
        // When focus is unset or equals play, only the play row has to be found; focus then takes
        // the same row.
        val sameFocusAndPlay = focusLine == null || playingLine == focusLine
        var sameBundleChannel : ChannelLine ?= null
        var playFound = false
        var focusFound = false
        data?.let { all ->
            for (line in all) {
                if (!playFound) {
                    if (playingLine == line
                            || playingLine!!.lineId == line.lineId) {
                        playingLine = line
                        playFound = true
                        // if same , set as focus
                        if (sameFocusAndPlay) {
                            focusLine = line
                            // Returning here skips the fallback block below, which is fine because
                            // both fields now point at the new row.
                            return
                        }
                    } else if (!playFound && sameBundleChannel == null
                            && playingLine!!.isSameBundleId(line.itemBundleId)) {
                        // 还没有找到播放的，这里顺带记一下同bundle的频道行
                        sameBundleChannel = line
                    }
                }
                if (!sameFocusAndPlay && !focusFound) {
                    if (focusLine == line
                            || focusLine!!.lineId == line.lineId) {
                        focusLine = line
                        focusFound = true
                    }
                }
                if (focusFound && playFound) {
                    break
                }
            }
        }
        if (!playFound) {
            // try to use  sameBundleChannel instead.
            if (sameBundleChannel != null) {
                Timber.i("not find playing line, reset  use same bundle line")
                focusLine = sameBundleChannel
                playingLine = sameBundleChannel
            } else {
                Timber.i("not find playing line, reset it.")
                playingLine = null
                focusLine = null
            }
        } else if (!focusFound) {
            // if focus not in all list use playing channel instead
            Timber.i("not find focus line, reset use playing line.")
            focusLine = playingLine
        }
    }

    /**
     * Lists with one row or fewer are left alone. The scan has no break, so the last type 11 row
     * whose lineId equals the deleted channel id is taken. The playing row is captured before
     * removal so the code can tell whether that row was deleted.
     */
    override fun onDataDel(delData: Channel, pos: Int) {
        Timber.i("on data del :$pos, ${delData.shortName()}")
        if (allData == null || allData!!.size <= 1) {
            return
        }

        val lastPlayLine = playingLine
        // first find
        var delIndex = -1
        var i = 0
        allData!!.forEach { line ->
            if (line.type == 11
                    && line.lineId == delData.id) {
                delIndex = i
            }
            i++
        }
        if (delIndex < 0) {
            Timber.w(" del channel not found, CHECKME, ignore!")
            return
        }
        Timber.i(" del channel $delIndex! for ${delData.bundleId} ")
        Timber.i("before del size: ${allData!!.size}")
        val delChannelLine = allData!!.removeAt(delIndex)

        val isDelPlayChannel = delChannelLine == lastPlayLine
        Timber.d("remove  playline :$isDelPlayChannel, del:${delChannelLine.shortName()},play: ${playingLine?.shortName()}")

        // With no favorites left, row 0 (the favorite header) is removed as well, and two adapter
        // rows from position 0 are reported as removed; delIndex is not shifted afterwards.
        if (!programGuideManager.hasFavChannel()) {
            allData!!.removeAt(0); // remove fav zone text
            bindView?.myAdapter?.notifyItemRangeRemoved(0, 2);
            Timber.d("del fav last channel, remove  fav  line.")
        } else {
            Timber.d("del fav  channel at $delIndex  ${bindView?.myAdapter == null}, ${bindView?.isVisible}")
            // Both branches send the same single-row removal to the adapter.
            if (bindView?.isScreenInBackground() == true) {
                bindView?.myAdapter?.notifyItemRemoved(delIndex);
                Timber.i("do notify data set changed.")
            } else {
                bindView?.myAdapter?.notifyItemRemoved(delIndex);
            }
        }

        updateSameBundleChannelFav(delData)

        // In the background both rows are cleared and no replacement is chosen. Otherwise the next
        // selectable row from delIndex becomes both play and focus, and the listener hears about
        // it only if that row is type 11.
        if (isDelPlayChannel) { // 当前播放频道失效
            if (bindView?.isScreenInBackground() == true) {
                Timber.i("remove playing line ,but in background, ")
                playingLine = null;
                focusLine = null
                return
            } else {
                Timber.i("clear playing line..... ")
                val auto = findNextChannelLine(delIndex)
                playingLine = auto.first
                focusLine = auto.first
                auto.first?.let { next ->
                    if (next.type == 11) {
                        listener?.onPlayingLineChange(playingLine)
                    } // else, in header, do not select
                }
            }
        }
        Timber.i("after del size: ${allData!!.size}")
    }

    /**
     * Searches forward from pos for a type 12 or type 11 row, then wraps to scan rows 0 to pos-1.
     * It returns (null, pos) when none exist. Example: size 5, pos 5: the forward loop is skipped
     * and rows 0..4 are scanned.
     */
    private fun findNextChannelLine(pos: Int): Pair<ChannelLine?, Int> {
        val size = allData!!.size
        val du = allData!!.getOrNull(pos)
        var find: ChannelLine? = null
        var findPos = pos
        while (findPos < size) {
            val line = allData!![findPos]
            if (line.type == 12 || line.type == 11) {
                find = line;
                break // found
            }
            findPos++
        }
        if (find == null) {
            findPos = pos
            for (i in 0 until pos) {
                val line = allData!![i]
                if (line.type == 12 || line.type == 11) {
                    find = line;
                    findPos = i
                    break // found 
                }
            }
        }
        if (find == null) {
            Timber.e("FIXME, not found next line.")
        }
        return Pair(find, findPos)
    }

    private fun updateSameBundleChannelFav(
            channel: Channel,
            isFav: Boolean = false
    ) {
    }


    /**
     * indexOf uses equals, so a set list without chl gives -1; 0 comes only from a null recommend
     * list.
     */
    fun getRecommendLinePos(chl: ChannelLine): Int {
        return liveRecommendData?.indexOf(chl) ?: 0
    }

    /**
     * Acts only for rows in the favorite bundle and a list of more than one row. The favorite
     * header is added at 0 when row 0 isn't one, and the new favorite row always goes in at 1, so
     * the newest favorite appears first. Each insert is reported to the adapter at its own
     * position in the same order.
     */
    override fun onDataAdd(newData: Channel, pos: Int, inFavBundle: Boolean) {
        if (!inFavBundle) {
            Timber.e(" on fav data add, but not in list " + newData.shortName())
            return
        }
        if (allData == null) {
            Timber.e(" on fav data add, but all data  null")
            return
        }
        allData?.let {
            if (it.size <= 1) {
                Timber.e(" on fav data add, but all data size < = 1")
                return
            }
            val favCategory = programGuideManager.getFavoriteCategoryItem()
            if (!hasFavChannelLine()) {
                allData!!.add(0, ChannelLine(favCategory, 10, favCategory))// for fav channels text
                bindView?.myAdapter?.notifyItemInserted(0)
                Timber.e(" on fav data add, add category title done.")
            }
            allData!!.add(1,
                    ChannelLine(favCategory, 11, newData, programGuideManager.getChannelPrograms(newData.id)))// fav channel line
            bindView?.myAdapter?.notifyItemInserted(1)
            Timber.e(" on fav data add, size: ${allData?.size}, add fav channel line done. new data: ${allData!!.get(1).shortName()}")

            updateSameBundleChannelFav(newData, true)
        }
    }

    // check if have fav channel
    private fun hasFavChannelLine(): Boolean {
        // Reads row 0 without a size check; onDataAdd calls it only after checking the list has
        // more than one row.
        val header = allData!![0]
        return header.type == 10 && header.lineId == UICategoryItem.ID_FAVORITE
    }

    /**
     * Drops the lists and both rows but keeps the bound view and listener; the adapter is told to
     * redraw from scratch.
     */
    fun userOrModeChange() {
        allData = null
        playingLine = null
        focusLine = null
        liveRecommendData = null
        bindView?.let {
            it.myAdapter?.let {
                Timber.i("userOrModeChange notify data set changed.")
                it.notifyDataSetChanged()
            }
        }
    }


}
