/*
 * Feeds a live-TV channel list RecyclerView from a list of ChannelLine rows, and each row's type
 * picks its holder: type 11 gets a channel holder with a logo and a ProgramsView strip, types 12
 * and 13 get a banner holder, and any other type gets a title holder. setData installs the rows
 * and the outer ProgramItemListener. Events from each ItemChannelHolder go to the adapter, which
 * passes them on to that listener. A pending-focus line lets a caller ask for a row to take focus
 * when it is next bound: prompt rows are held here with a timestamp, and channel rows are handed
 * to ProgramsAdapter. Each channel row's ProgramsView is started when its row attaches and stopped
 * when it detaches.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.get
import androidx.leanback.widget.setFocusOutAllowed
import androidx.leanback.widget.setFocusOutSideAllowed
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.copyFrom
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import timber.log.Timber

class ChannelListViewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    , ProgramItemListener {

    /**
     * Rows backing the list, or null before setData. Every lookup goes by adapter position, so a
     * null list reports zero items and type 10.
     */
    private var allData: List<ChannelLine>? = null

    companion object {

        private const val DBG: Boolean = false
        private val showBundleId: Boolean = DebugSwitchs.showChlBundleId()
        /**
         * Corner radius in pixels, applied to channel logos through RoundedCorners.
         */
        private val radius = UIUtils.getDp2pixSize(R.dimen.dimens_4dp)
        /**
         * Banner size in pixels, passed to Glide override for prompt images. The height reuses the
         * channel logo height dimension.
         */
        private var livePromptBannerH = IdeoApp.getContext().resources.getDimensionPixelSize(R.dimen.livetv_channel_listview_item_channel_logo_h)
        private var livePromptBannerW = IdeoApp.getContext().resources.getDimensionPixelSize(R.dimen.livetv_channel_listview_item_recommend_w)

        private const val PAYLOAD_PROGRAM_UPDATE: Int = 99

        /**
         * Reports whether a focused item view holds the child that marks the given row type: the
         * logo view for 11 or the banner view for 12. A missing child gives false, and any other
         * type logs a message and gives false.
         */
        fun checkViewIsType(focusedChild: View, itemType: Int): Boolean {
            when(itemType) {
                11 -> {
                    val logoView: View? = focusedChild.findViewById(R.id.livetv_channel_listview_item_channel_logo);
                    if (logoView != null) {
                        return true
                    }
                }

                12 -> {
                    val promptyView: View? = focusedChild.findViewById(R.id.livetv_channel_listview_item_channel_recommend);
                    if (promptyView != null) {
                        return true
                    }
                }
                else -> {
                    Timber.i("not support for check view type.")
                    return false
                }
            }
            return false
        }
    }

    /**
     * Assigned only in setData, so reading it before setData has run throws.
     */
    lateinit var responsState: IResponseState
    private var programItemListener: ProgramItemListener? = null
    private var programGuideManager: ProgramGuideManager<Program> = ProgramGuideManager.getInstance() as ProgramGuideManager<Program>
    private var favoriteManager: FavoriteManager = FavoriteManager.getInstance()
    private var liveLineManager: LiveLineManager = LiveLineManager.instance
    /**
     * Prompt row that should take focus when it is next bound. Only setPendingFocus sets it, for
     * types 12 and 13, and resetPendingFocusLine clears it.
     */
    var pendingChannel: ChannelLine? = null
        private set
    // 设置 focused Line 的时间，超过 1800ms 后 needResetPending() 返回 true;
    private var setPendingFocusLineTime = 0L;

    private fun createViewHolderForRecommend(parent: ViewGroup): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.livetv_channel_listview_item_recommend, parent, false)
        return ItemPromptHolder(view)
    }

    private fun createViewHolderForChannel(parent: ViewGroup): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.livetv_channel_listview_item_channel, parent, false)
        // The adapter passes itself as the holder's listener, so program events reach
        // programItemListener through the overrides below.
        return ItemChannelHolder(view, this)
    }

    private fun createViewHolderForTitle(parent: ViewGroup): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.livetv_channel_listview_item_category_title, parent, false)
        return ItemCategoryTitleHolder(view)
    }

    fun logChannelInfo(channel: Channel?): String {
        if (channel == null) return "null";
        channel.bundleId
        return "-chl:" + channel.bundleId + ", id: " + channel.id;
    }

    /**
     * Types 12 and 13 share the banner layout. Every other type, including the default 10, gets a
     * title holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            11 -> return createViewHolderForChannel(parent)
            12, 13 -> return createViewHolderForRecommend(parent)
            else -> return createViewHolderForTitle(parent)
        }
    }

    /**
     * Dispatches on the row's type, so the holder cast must match what onCreateViewHolder built
     * for that same type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            11 -> onBindHolderForChannel(holder as ItemChannelHolder, position)
            12 -> {
                onBindHolderForPrompt(holder as ItemPromptHolder, position)
                // 可以看看是否是当前焦点行;
                allData?.apply {
                    val focusedChannelLine = this[position]
                    val pendingChannel = pendingChannel
                    // When this prompt row is the pending line, compared with
                    // ChannelLine.isSameId, its banner requests focus. Both pending targets are
                    // then cleared, so focus is taken only once.
                    if (pendingChannel != null) {
                        if (ChannelLine.isSameId(pendingChannel, focusedChannelLine)) {
                            holder.promptyView.requestFocus()
                            // 还原标志位;
                            this@ChannelListViewAdapter.resetPendingFocusLine();
                        }
                    }
                }
            }
            else -> onBindHolderForTitle(holder as ItemCategoryTitleHolder, position)
        }
    }

    /**
     * Partial binds of channel rows only toggle the selected state and leave the logo and programs
     * untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            if (getItemViewType(position) == 11) {
                Timber.d("small update onBindViewHolder  ")
                // Only the first payload is read. With 1001 the method returns before the final
                // super call.
                val payload = payloads[0]
                // 局部刷新: 1001 清除选中状态, 1002 设置选中状态;
                if (payload is Int) {
                    if (payload == 1001) {
                        (holder as ItemChannelHolder).setChannelSelected(false)
                        Timber.d("small update onBindViewHolder  clear old channel selected state")
                        return
                    }
                    if (payload == 1002) {
                        (holder as ItemChannelHolder).setChannelSelected(true)
                    } else {
                        super.onBindViewHolder(holder, position, payloads)
                    }
                } else {
                    super.onBindViewHolder(holder, position, payloads)
                }
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Binds nothing when the row has no channel, so a reused holder keeps the logo and programs it
     * showed before.
     */
    private fun onBindHolderForChannel(holder: ItemChannelHolder, position: Int) {
        allData?.apply {
            val line = this[position];
            val channel = line.channel;
            if (programGuideManager != null && channel != null) {
                // The row is stored as a tag on itemView, so getDataFromChannelHolder can read it
                // back from the view alone, as the attach and detach logging does.
                setDataInChannleHolder(holder.itemView, line); // associated ChannelInfo with holder dynamic.
                val url = Constants.getPosterUrl(channel.smallPoster)
                Glide.with(context).load(url)
                    .placeholder(R.drawable.svg_landing)
                    .error(R.drawable.svg_landing)
                    .transform(RoundedCorners(radius)) // 圆角
                    .into(holder.logoView)
                // Gives the strip the row, its programs, the position and the holder, which serves
                // as the strip's listener.
                holder.programsListView.setData(line, line.getPrograms(), position, holder)
                holder.programsListView.setFocusOutSideAllowed(true, true)
                holder.programsListView.setFocusOutAllowed(true, true)
            }
        }
    }

    private fun setDataInChannleHolder(itemView: View, line: ChannelLine) {
        itemView.setTag(R.id.livetv_channel_listview_item_channel_logo, line)
    }

    /**
     * Needs a view that has already been bound as a channel row. Otherwise the tag is null and the
     * non-null cast throws.
     */
    fun getDataFromChannelHolder(itemView: View): ChannelLine {
        val channelLine = itemView.getTag(R.id.livetv_channel_listview_item_channel_logo)
        return channelLine as ChannelLine;
    }

    /**
     * Binds nothing when the row has no prompt.
     */
    private fun onBindHolderForPrompt(holder: ItemPromptHolder, position: Int) {
        allData?.apply {
            val channelLine: ChannelLine = this[position];
            val program: Program? = channelLine.prompt
            if (null != programGuideManager && program != null) {
                // Overwrites the prompt's id with its bundleId. The !! throws if bundleId is null.
                program.id = program.bundleId!!;
                // When the media URL is not converted yet, conversion runs asynchronously. When a
                // channel prompt converts successfully, its media and converted flag are copied
                // onto every program of the row's channel.
                if (program.notConvertedUrl()) {
                    Timber.tag("LINK").i("start cache prompt link   " + program.bundleId)
                    DeviceProfile.asynFormatUrl(program) {
                        if (it.hasConvert) {
                            Timber.tag("LINK").i("cache prompt link,  " + program.bundleId)
                            if (program.isChannel) {
                                val thatChl = channelLine.channel
                                if (thatChl != null) {
                                    thatChl.programs?.forEach { it.media = program.media; it.isConvertedUrl = program.isConvertedUrl }
                                }
                            }
                        } else Timber.tag("LINK").i("cache prompt link  fail,  " + program.bundleId)
                    }
                }
                val category = channelLine.category
                // Counts the rows back to the nearest type-10 row, and both listener callbacks
                // receive it. For example, a prompt at position 5 with a type-10 row at position 2
                // gives 2.
                val distance = findNearbyCategoryLine(position)
                holder.promptyView.setOnClickListener { programItemListener?.onClickPrompt(category, program, distance, channelLine) }
                holder.promptyView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) programItemListener?.onFocusPromt(category, program, distance, channelLine)
                }
                // override fixes the decode size to the banner dimensions, and centerCrop fills
                // that box.
                Glide.with(context).load(Constants.getPosterUrl(program.banner)).centerCrop().override(livePromptBannerW, livePromptBannerH)
                    .placeholder(R.drawable.recommend)
                    .error(R.drawable.recommend)
                    .into(holder.promptyView)
                // Marks the prompt row of the channel that has focus, and clears the flags on any
                // other row.
                if (liveLineManager.isCurrentFoucusChannel(channelLine)) {
                    holder.itemView.isSelected = true
                    holder.itemView.isHovered = true
                } else {
                    holder.itemView.isSelected = false
                    holder.itemView.isHovered = false
                }
            }
        }
    }

    /**
     * Counts the rows between position and the closest earlier type-10 row, excluding both. With
     * no such row it counts every row before position, and a null list gives 0.
     */
    fun findNearbyCategoryLine(position: Int): Int {
        return allData?.run {
            var result = 0
            for (i in position - 1 downTo 0) {
                if (allData!![i].type == 10) break
                result++;
            }
            return result
        } ?: 0
    }

    private fun onBindHolderForTitle(holder: ItemCategoryTitleHolder, position: Int) {
        allData?.apply {
            val line = this[position];
            holder.dataView.text = line.lineTitle;
        }
    }

    /**
     * Returns the first row whose lineId matches, or null when there is no match or no data.
     */
    fun getItemByLineId(findId: String): ChannelLine? {
        return allData?.firstOrNull { it.lineId == findId }
    }

    /**
     * Null only when no data is set. A position outside the list throws.
     */
    fun getItem(position: Int): ChannelLine? {
        return allData?.get(position)
    }

    override fun getItemCount(): Int {
        return allData?.size ?: 0
    }

    /**
     * The type comes from the row itself. With no data it returns 10, which onCreateViewHolder
     * maps to a title holder.
     */
    override fun getItemViewType(position: Int): Int {
        return allData?.let { it[position].type } ?: 10
    }

    /**
     * True while a prompt row is waiting here or a channel row is waiting in ProgramsAdapter.
     */
    fun hasPendingFocus(): Boolean {
        return pendingChannel != null || ProgramsAdapter.getPending() != null
    }

    /**
     * True once a prompt pending line is more than 1800 ms old, or when ProgramsAdapter reports
     * its own timeout. For example, a line set at t is still kept at t+1500 and due for reset at
     * t+1900. The timestamp is 0 when nothing is pending here, so the first clause is then false.
     */
    fun needResetPending(): Boolean {
        return setPendingFocusLineTime > 0L && System.currentTimeMillis() - setPendingFocusLineTime > 1800L
                || ProgramsAdapter.needResetPending()
    }

    /**
     * Replaces all rows, the listener and the response state, then redraws the whole list. For
     * each series prompt, the HistoryManager entry with the same bundleId is copied into the
     * prompt before the redraw.
     */
    fun setData(allData: List<ChannelLine>?, listener: ProgramItemListener, responsState: IResponseState): Unit {
        this.programItemListener = listener;
        this.responsState = responsState
        this.allData = allData
        allData?.forEach {
            val program = it.prompt;
            if (program != null && program.isSeries) {
                val item = HistoryManager.getInstance().find(program.bundleId);
                program.copyFrom(item)
            }
        }
        notifyDataSetChanged();
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
    }

    /**
     * Starts and stops the program strip as channel rows attach and detach, so every start is
     * paired with a stop.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if(holder is ChannelListViewAdapter.ItemChannelHolder) {
            if(DBG) {
                Timber.d("onViewAttachedToWindow : ->" + logChannelInfo(getDataFromChannelHolder(holder.itemView).channel) + "   " + holder + ", ");
            }
            holder.programsListView.startUpdate()
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if(holder is ChannelListViewAdapter.ItemChannelHolder) {
            if(DBG) {
                Timber.d("onViewDetachedFromWindow : -> " + holder + ", " + logChannelInfo(getDataFromChannelHolder(holder.itemView).channel));
            }
            holder.programsListView.stopUpdate();
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * These overrides pass holder events to the listener given in setData. Events that arrive
     * before setData are dropped, because the listener is still null.
     */
    override fun onClickProgramItem(v: View, data: Program, nowOrNext: Boolean, chl: ChannelLine) {
        programItemListener?.onClickProgramItem(v, data, nowOrNext, chl)
    }

    override fun onFocusChannelPlayingProgramChanged(chl: ChannelLine, program: Program?) {
        Timber.tag("FP").d("channel.list.adapter. onFocusChannelPlayingProgramChanged")
        programItemListener?.onFocusChannelPlayingProgramChanged(chl, program)
    }

    override fun onFocusProgramItem(view: View?, data: Program, nowOrNext: Boolean, chl: ChannelLine) {
        programItemListener?.onFocusProgramItem(view, data, nowOrNext, chl)
    }

    override fun onHavInteraction(channel: ChannelLine) {
        programItemListener?.onHavInteraction(channel)
    }

    override fun onRemainderAddedWithPos(line: ChannelLine?, data: Program, pos: Int) {
        programItemListener?.onRemainderAddedWithPos(line, data, pos)
    }

    override fun onRemainderReplaceDialogChanged(visible: Boolean) {
        programItemListener?.onRemainderReplaceDialogChanged(visible)
    }

    /**
     * Clears both pending targets: the prompt row held here and the channel row held in
     * ProgramsAdapter.
     */
    fun resetPendingFocusLine() {
        this.pendingChannel = null;
        this.setPendingFocusLineTime = 0L;
        ProgramsAdapter.setPendingLine(null);
    }

    /**
     * A channel row is handed to ProgramsAdapter and zeroes the local timestamp, so the timeout
     * then rests on ProgramsAdapter. A prompt row is kept here and stamped with the current time.
     * Other types are ignored.
     */
    fun setPendingFocus(channelId: ChannelLine) {
        if (channelId.type == 11) {
            this.setPendingFocusLineTime = 0L;
            // 直接放置在 Program 上;
            ProgramsAdapter.setPendingLine(channelId);
            Timber.tag("focus-program").i("setPendingFocus1. chl:" + channelId.channel?.shortName())
        } else if (channelId.type == 12 || channelId.type == 13) {
            pendingChannel = channelId;
            this.setPendingFocusLineTime = System.currentTimeMillis()
            Timber.tag("focus-program").i("setPendingFocus. chl:" + channelId.prompt?.toShortString())
        }
    }

    class ItemCategoryTitleHolder : RecyclerView.ViewHolder {
        lateinit var dataView: TextView;

        constructor(item: View) : super(item) {
            dataView = item.findViewById(R.id.livetv_channel_listview_item_category_title);
        }
    }

    /**
     * Acts as the listener for its own ProgramsView and relays events to the adapter. When a
     * program gains focus, it also sets the logo's selected state to nowOrNext.
     */
    class ItemChannelHolder : RecyclerView.ViewHolder, ProgramItemListener {
        lateinit var programsListView: ProgramsView;
        lateinit var logoView: ImageView;
        private var listener: ProgramItemListener?;

        constructor(item: View, listener: ProgramItemListener) : super(item) {
            programsListView = item.findViewById(R.id.livetv_channel_listview_item_channel_programs);
            logoView = item.findViewById(R.id.livetv_channel_listview_item_channel_logo);
            this.listener = listener
        }

        fun setChannelSelected(flag: Boolean) {
            logoView.isSelected = flag
            programsListView.isSelected = flag;
        }

        /**
         * Resets the playing state on the first child of the program strip and clears
         * ProgramsAdapter's static playing view. It reads child 0, so the strip must have at least
         * one child.
         */
        fun clearPlayingState() {
            if(programsListView == null) return
            val first: View = programsListView[0]
            ProgramsAdapter.resetPlayingState(first)
            ProgramsAdapter.staticPlayingItemView = null
        }

        override fun onFocusProgramItem(programView: View ? , data: Program , nowOrNext: Boolean , chl: ChannelLine ) {
            logoView.isSelected = nowOrNext
            listener?.onFocusProgramItem(programView, data, nowOrNext, chl)
        }

        override fun onFocusChannelPlayingProgramChanged(chl: ChannelLine, program: Program?) {
            Timber.tag("FP").d("onFocusChannelPlayingProgramChanged ");
            listener?.onFocusChannelPlayingProgramChanged(chl, program)
        }

        override fun onClickProgramItem(v: View , data: Program , nowOrNext: Boolean , chl: ChannelLine ) {
            listener?.onClickProgramItem(v, data, nowOrNext, chl)
        }

        /**
         * Adds the holder's layout position, so the adapter-level listener knows which row the
         * reminder belongs to. A position of -1 is logged and still passed on.
         */
        override fun onRemainderAdded(line: ChannelLine?, data: Program) {
            if (layoutPosition == -1) {
                Timber.w("FIXME,  line not find the pos.");
            }
            listener?.onRemainderAddedWithPos(line, data, layoutPosition)
        }

        override fun onRemainderReplaceDialogChanged(visible: Boolean) {
            listener?.onRemainderReplaceDialogChanged(visible)
        }
    }

    class ItemPromptHolder : RecyclerView.ViewHolder {
        lateinit var promptyView: ImageView;
        constructor(item: View) : super(item) {
            promptyView = item.findViewById(R.id.livetv_channel_listview_item_channel_recommend)
        }
    };
}
