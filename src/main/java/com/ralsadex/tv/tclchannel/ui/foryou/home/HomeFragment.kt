/*
 * Shows the home tab as Leanback rows of cards built from a fetched Home model. It previews the
 * selected card in a video view, and opens a VOD, player or live player screen on click or when
 * the preview countdown ends. getHomepage fetches on IO and sets homepageData, whose observer
 * rebuilds rowsAdapter line by line and merges watch history into the cells. After that, a
 * HistoryManager listener keeps the continue row current. Debounced selections go through
 * cardSelectedData to onPreview. Clicks and countdown endings share a companion flag, so only one
 * of them moves to the next screen. Focus and selection listeners are attached in onResume and
 * removed in onPause.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.analytics.events.Click
import com.ralsadex.tv.tclchannel.analytics.events.Exposure
import com.ralsadex.tv.tclchannel.analytics.events.FetchPlaylist
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell
import com.ralsadex.tv.tclchannel.network.model.homepage.Home
import com.ralsadex.tv.tclchannel.network.model.homepage.Line
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.HistoryManager.Companion.IHistoryListener
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment
import com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase
import com.ralsadex.tv.tclchannel.ui.foryou.components.ForyouDetailsView
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.getVodProgram
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity
import com.ralsadex.tv.tclchannel.ui.live.IMList
import com.ralsadex.tv.tclchannel.ui.live.NestedlistItemVisibleHelper
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implements the listener interfaces itself, so the rows fragment, the preview countdown, the
 * global focus tree and the visibility helper all call back into this one instance.
 */
class HomeFragment(leftMenu: ISideMenu? = null) : ForyouBaseFragment(),
    TCountDown.Listener,
    OnItemViewSelectedListener, OnItemViewClickedListener, ViewTreeObserver.OnGlobalFocusChangeListener,
    IMList<ListRowLine, Cell> {

    /**
     * Guards the extra lifecycle logs inside this class; while it is false those logs are skipped.
     */
    private val DBG = false

    /**
     * Tracks which rows and cards are on screen by calling back getItemForAdapterPos,
     * getSubListItemForAdapterPos and onSubListItemViewVisibleChange; it is created in
     * onCreateView, so it is null before the first view exists.
     */
    var homelistVisiableHelper: NestedlistItemVisibleHelper<ListRowLine, Cell>? = null

    /**
     * Holds the one-shot layout listener that a rebuild registers. A newer rebuild removes it
     * before adding its own, so only one visibility check runs per completed layout.
     */
    var layoutCompletedListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Lazy, so the API service is only obtained when the first homepage fetch runs.
     */
    private val tclApiService by lazy { NetworkUtils.getTclChannelApiService() }

    /**
     * The model the rows are built from. Setting its value rebuilds every row through
     * homepageLiveDataObserver, but only while a view lifecycle is observing it.
     */
    val homepageData = MutableLiveData<Home>()
    /**
     * Only read here: while its VodEntity's program LiveData still has observers,
     * startPlaybackActivity returns without starting anything and onCardClicked removes those
     * observers first.
     */
    private val cardClickedData = MutableLiveData<VodEntity>()
    /**
     * Latest selected card after debouncing. Its observer starts the preview, and
     * onCountDownEnding reads it to know what to play.
     */
    private val cardSelectedData = MutableLiveData<HomeCard>()

    /**
     * Assigned in onCreateView from the child fragment with id row1; touching it before then
     * throws because it is lateinit.
     */
    lateinit var rowsSupportFragment: RowsSupportFragment

    private lateinit var foryou_details_view: ForyouDetailsView
    /**
     * Cell last handed to onPreview; onActivityResult checks it to decide whether the player's
     * current program is reset.
     */
    private var currentFocusCell: Cell? = null
    /**
     * One ListRowLine per homepage line that has cells, so a row position here can be smaller than
     * the line's index in the Home model. It is a property, so it outlives a destroyed view and
     * keeps its rows.
     */
    private var rowsAdapter = ArrayObjectAdapter(CustomListRowPresenter())
    /**
     * Adapter of the continue row, or null when no continue row is on screen; the history listener
     * decides between building a row and editing this one by checking for null.
     */
    private var historyRowAdapter: ArrayObjectAdapter? = null
    /**
     * Stays "-1" until a VOD or live playback is started from this fragment.
     */
    private var playedProgramId = "-1"
    /**
     * Catches failures thrown inside the getHomepage coroutine, so a failed fetch is only logged.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e("home get history meet error: " + throwable.localizedMessage)
    }
    /**
     * Registered with HistoryManager in onViewCreated and getHomepage, removed in onDestroyView.
     * It mirrors history changes into the continue row and into series cells of other rows.
     */
    private var historyListener: IHistoryListener = object : IHistoryListener {
        override fun onDataAdd(data: Cell) {
            // Without a continue row, the first history entry builds one that contains only this
            // cell; if the Home model has no continue line, nothing is added and the next add
            // tries again.
            if (historyRowAdapter == null) {
                buildHistoryAdapter(data)

                return
            }
            historyRowAdapter?.let {
                val size = it.size()
                Timber.i("onDataAdd: size: $size, data: ${data.title}")
                // The row never grows past MAX_HISTORY: with a full row of, say, 5 items, the item
                // at index 4 is dropped before the new cell goes to index 0, leaving 5. The check
                // is for equality only.
                val max = HistoryManager.MAX_HISTORY
                //list history has reach max, remove the last one.
                if (size == max) {
                    it.removeItems(size - 1, 1)
                }
                it.add(0, data)
                //1 . update card data
                updateHome(data)
            }
        }

        // Only series cells are propagated, by handing the cell to the Home model's
        // updateRowFirstEquals; this changes the model without rebuilding rows, since
        // homepageData.value is not reassigned.
        private fun updateHome(cell: Cell) {
            //if not is episode data, just ignore..
            if (!cell.isSeries()) {
                Timber.d("updateHome: not vod tv series")
                return
            }
            homepageData.value?.updateRowFirstEquals(cell)
        }

        // Called when an existing history entry becomes the latest. If the row lacks it, it is
        // inserted at the front. A channel cell is only moved to the front. Other cells are moved,
        // and position 0 is rebound with a payload so only the progress is redrawn.
        override fun onDataMoveEnd(data: Cell) {
            historyRowAdapter?.let {
                val index = it.indexOf(data)
                Timber.i("onDataMoveEnd: add index: $index, data: $data")
                if (index == -1) {
                    it.add(0, data)
                    Timber.i("onDatainsert : add index: $index, data: $data")
                } else {
                    if (data.isChannelCell()) {
                        it.move(index, 0)
                        Timber.i("onDataMove : move from $index  to 0; index: $index, data: $data")
                    } else {
                        //update home.
                        if (data.isSeries()) {
                            updateHome(data)
                        }
                        it.move(index, 0)
                        //just notify data changed, so the continue progress is redrawn.
                        val continueProgress = HomeCardPresenter.PAYLOAD_UPDATE_CONTINUE_PROGRESSS
                        // The payload makes this a partial rebind of the first card, so
                        // HomeCardPresenter can redraw just the continue progress instead of the
                        // whole card.
                        it.notifyItemRangeChanged(0, 1, continueProgress)
                    }

                }
            }
        }
    }

    /**
     * For the continue line, outside kids mode, the line's cells are replaced by the history in
     * reverse: history A, B, C becomes the row C, B, A. Each entry prefers HistoryManager.find's
     * cell and falls back to Cell.from. In every other line, series cells get their history data
     * copied in place.
     */
    private fun buildCells(line: Line) {
        val historyManager = HistoryManager.getInstance()
        val size = historyManager.getAllHistrory().size
        if (line.isContinue() && !DeviceProfile.getKidsMode()) {
            // continue line shows the history, newest first
            val allHistrory = historyManager.getAllHistrory()
            val list = ArrayList<Cell>(size)
            for (i in allHistrory.size - 1 downTo 0) {
                // Looks the entry up by id first so the row reuses the history manager's own cell
                // when one exists.
                val cell = historyManager.find(allHistrory[i].id) ?: Cell.from(allHistrory[i])
                list.add(cell)
            }
            line.setCells(list)
        } else {
            line.getCells()?.forEach { cell ->
                if (cell.isSeries()) {
                    // The find result may be null; what copyFrom does then is up to Cell.
                    Cell.copyFrom(cell, historyManager.find(cell.programId))
                }
            }
        }
    }

    /**
     * Builds the continue row from a single cell and inserts it among the rows where the continue
     * line falls in the home data. Only the first continue line is used. If the home data has none,
     * historyRowAdapter stays null and the next history add tries again.
     */
    private fun buildHistoryAdapter(cell: Cell) {
        homepageData.value?.let {
            it.getLines()?.forEachIndexed { index, line ->
                if (line.isContinue()) {
                    // The line's cells are replaced with this single cell so the Home model and
                    // the new row hold the same list.
                    line.setCells(ArrayList<Cell>().also { list -> list.add(cell) })
                    val cardPresenter = HomeCardPresenter(line, viewLifecycleOwner)
                    val headerItem = IdHeaderItem(0, line.getTitle(), line.getUiId(index))
                    val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                    listRowAdapter.addAll(0, line.getCells())
                    historyRowAdapter = listRowAdapter
                    // only earlier lines with cells have a row
                    val rowPosition = it.getLines()?.take(index)?.count { l -> !l.getCells().isNullOrEmpty() } ?: index
                    rowsAdapter.add(
                        rowPosition,
                        ListRowLine(0, headerItem, listRowAdapter, line.getUiId(index))
                    )
                    return
                }
            }
        }
    }

    /**
     * Non-HomeCard views are ignored. Setting the value runs onPreview only while the observer
     * added in onResume is attached.
     */
    fun onCardSelected(card: CardBase) {
        if (card is HomeCard) {
            //notify preview video view to change...
            cardSelectedData.value = card
        }
    }

    /**
     * Picks one of three paths. An old-API Ideo cell goes straight to the player. A non-channel
     * cell with a program id opens VodActivity. A cell with a channel id goes through
     * startPlaybackActivity. A card without a cell matches none of them. The first two paths clear
     * the next-screen flag after starting the activity; the channel path clears it inside
     * startPlaybackActivity.
     */
    fun onCardClicked(card: CardBase) {
        if (card is HomeCard) {
            Timber.i("onCardClicked ...$hasResponseGoToNextScreen ,card.cell is null = ${card.getCell() == null}")
            if (card.getCell()?.isMockOldeApiIdeo() == true) {
                // stop vod view model ...
                if (cardClickedData.value?.getVodProgram()?.hasObservers() == true) {
                    cardClickedData.value?.getVodProgram()?.removeObservers(viewLifecycleOwner)
                }
                clickIdeoLWQCell(card)
                Companion.setHasResponseGotoNextScreen(false)
            } else if (card.getCell() != null && !card.getCell()?.isChannelCell()!!) {
                card.getCell()?.programId?.let { program_id ->
                    if (cardClickedData.value?.getVodProgram()?.hasObservers() == true) {
                        cardClickedData.value?.getVodProgram()?.removeObservers(viewLifecycleOwner)
                    }
                    Timber.i("onCardClicked  post program Id $program_id VodEnity ...$hasResponseGoToNextScreen")
                    // Builds "lineTitle:lineIndex:itemIndex" for the card, or null when the card
                    // has no line; it is sent both as an extra and in the Click event.
                    val infoString = getMovieCardIndexInfo(card)
                    val intent = Intent(context, VodActivity::class.java).apply {
                        //distinguish "program" intent from  other screen start intents,
                        //set data to ".../program_id"
                        putExtra("Key_drm", card.getCell()?.drm)
                        if (Cell.isIdeoQna(card.getCell())) {
                            putExtra("key_ideo", true)
                            Timber.i("is ideoqna: true")
                        }
                        // The program id and index info are also stored globally in Constants,
                        // alongside the extras on the intent.
                        Constants.setProgramString(program_id)
                        Constants.setInfoStr(infoString ?: "")
                        data = Uri.parse(program_id)
                        val program = Cell.toProgram(card.getCell()!!)
                        putExtra("key_vod_program", program)
                        if (null != infoString) {
                            putExtra("key_program_indexinfo", infoString)
                        }

                    }
                    // The Click event is logged before the activity starts, using empty strings
                    // for any missing id, info or title.
                    IdeoApp.LogFireHoseEvent(
                        Click(
                            TAG,
                            card.getCell()?.programId ?: "",
                            infoString ?: "",
                            card.getCell()?.title ?: "",
                            "vod",
                            ""
                        )
                    )
                    requireContext().startActivity(intent)
                    Timber.i("has start activity ... reset to next screen.")
                    Companion.setHasResponseGotoNextScreen(false)
                }
            } else if (card.getCell() != null && card.getCell()?.channelId != null) {
                // Channel clicks play the clicked card.
                card.let {
                    Timber.i("onCardClicked 3 is channel ...$hasResponseGoToNextScreen")
                    startPlaybackActivity(it)
                }
            }
        }
    }

    /**
     * Marks the program's source as Ideo and opens PlayerActivity directly with the fixed extras
     * shown. The returned intent is not used by either caller.
     */
    private fun clickIdeoLWQCell(card: HomeCard): Intent {
        val intent = Intent(context, PlayerActivity::class.java)
        val program = Cell.toProgram(card.getCell()!!).apply { source = "Ideo" }
        intent.putExtra("key_program", program)
        intent.putExtra("key_playing_type", 2)
        intent.putExtra("key_set_hometab_resp", true)
        intent.putExtra("key_ideo", true)
        requireContext().startActivity(intent)
        return intent
    }

    /** Index info of a channel card: line_title:line_index:item_index */
    internal fun getTVCardIndexInfo(card: HomeCard): String? {
        if (card.getLine() != null) {
            val lineIndex = getLineIndex(card.getLine())
            val itemIndex: Int = getCellIndexInLineForTV(card.getLine(), card.getCell())
            val infoStr =
                card.getLine()?.getTitle() + ":" + lineIndex + ":" + itemIndex

            return infoStr
        }
        return null
    }

    /**
     * Returns the first cell whose channelId equals the given one using TextUtils.equals, so two
     * null channel ids also count as a match; otherwise -1.
     */
    private fun getCellIndexInLineForTV(line: Line?, cell: Cell?): Int {
        var cellIndex = -1
        line?.getCells()?.also { cells ->
            cells.forEachIndexed { i, item ->
                run {
                    if (TextUtils.equals(item.channelId, cell?.channelId)) {
                        return i
                    }
                }
            }
        }
        return cellIndex
    }

    /*** Index info of a movie card: line_title:line_index:item_index */
    private fun getMovieCardIndexInfo(card: HomeCard): String? {
        if (card.getLine() != null) {
            val lineIndex = getLineIndex(card.getLine())
            val itemIndex = getCellIndexInLineForMovie(card.getLine(), card.getCell())
            val infoStr =
                card.getLine()?.getTitle() +
                        ":" + lineIndex + ":" + itemIndex

            return infoStr
        }
        return null
    }

    /**
     * Same scan as the TV version but compares programId, again treating two null ids as equal.
     */
    private fun getCellIndexInLineForMovie(line: Line?, cell: Cell?): Int {
        var cellIndex = -1
        line?.getCells()?.also { cells ->
            cells.forEachIndexed { i, item ->
                run {
                    if (TextUtils.equals(item.programId, cell?.programId)) {
                        return i
                    }
                }
            }
        }
        return cellIndex
    }

    /**
     * The index is taken among all homepage lines, including empty ones that got no row, so it can
     * be larger than the row's position in rowsAdapter.
     */
    private fun getLineIndex(line: Line?): Int {
        var lineIndex = -1
        homepageData.value?.getLines()?.let {
            it.forEachIndexed { i, l ->
                if (TextUtils.equals(line?.getId(), l.getId())) {
                    return i
                }
            }
        }
        return lineIndex
    }

    /*** init views ... ***/
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are looked up by id from this layout, and the casts fail if the layout lacks a
        // ForyouDetailsView or a RowsSupportFragment with those ids.
        val view = inflater.inflate(R.layout.fragment_foryou, container, false)
        foryou_details_view = view.findViewById<View>(R.id.foryou_details_view) as ForyouDetailsView
        video_preview_view = view.findViewById(R.id.video_preview_view)
        video_preview_view?.setCountDownListener(this)
        rowsSupportFragment = childFragmentManager.findFragmentById(R.id.row1) as RowsSupportFragment
        // Reattaching the long-lived rowsAdapter means a recreated view shows the old rows at
        // once, and onResume then skips the fetch because the adapter is not empty.
        rowsSupportFragment.adapter = rowsAdapter
        rowsSupportFragment.setOnItemViewClickedListener(this)
        rowsSupportFragment.setOnItemViewSelectedListener(this)
        // The helper receives this fragment as its IMList, so its callbacks resolve rows and cards
        // through the adapters above.
        homelistVisiableHelper = NestedlistItemVisibleHelper<ListRowLine, Cell>(
            this,
            scrollState = 1, logTag = "HOME_LIST"
        )
        if (DBG) {
            Timber.tag("HOMELIFE").i("onCreateView  ${hashCode()}")
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rowsSupportFragment.setAlignment(40)
        // The check matters because getHomepage registers the same listener, and both can run for
        // one view.
        if (!HistoryManager.getInstance().hasListener(historyListener)) {
            HistoryManager.getInstance().addHistoryListener(historyListener)
        }
        //binding foryou data every time.
        homepageData.observe(this.viewLifecycleOwner, homepageLiveDataObserver)
    }

    /**
     * For the one request code handled here, a focused cell whose program is a game movie makes
     * the player reset its current program; the result code and data are not read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2025) {
            currentFocusCell?.let {
                if (Cell.toProgram(it).isGameMovie()) {
                    PlayerManager.getInstance().resetCurrentProgram()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While this fragment's view holds focus, Back is consumed and moves focus to the top tab
     * menu; otherwise the base class decides.
     */
    override fun onBack(): Boolean {
        if (view?.hasFocus() == true) {
            sideMenu?.focusOnTopTableMenu()
            return true
        }
        return super.onBack()
    }

    /**
     * Starts playback of the selected card when the preview countdown runs out. Nothing happens if
     * Constants reports something already played, or if a click has already claimed the next
     * screen. Otherwise the flag is claimed here. An old-API Ideo cell opens the player directly;
     * any other card rewinds a finished preview and goes through startPlaybackActivity marked as
     * coming from the countdown.
     */
    override fun onCountDownEnding() {
        //starting playback should stop the count down, be careful !!
        Timber.i("on Count down ending.... ${Constants.isPlayed()}")
        if (!Constants.isPlayed()) {
            cardSelectedData.value?.let {
                Timber.i("on Count down ending....")
                if (hasResponseGoToNextScreen) {
                    Timber.i("response item click.., ignore for count down. ")
                    return
                }
                Companion.setHasResponseGotoNextScreen(true)
                Timber.i("onCountDownEnding  ...${hasResponseGoToNextScreen}")
                if (it.getCell()?.isMockOldeApiIdeo() == true) {
                    clickIdeoLWQCell(it)
                } else {
                    // an ended preview is rewound to the start
                    val playbackState = PlayerManager.getInstance().getPlayer()?.playbackState
                    if (4 == playbackState) { // ended
                        // The seek only runs while the fragment is attached to a context.
                        context?.let {
                            PlayerManager.getInstance().getPlayer()?.seekTo(0)
                        }
                        Timber.tag(TAG).e("video preview play state is ending")
                    }
                    //wait or start next activity based on current
                    startPlaybackActivity(it, true)
                }
            }
        }
    }

    /**
     * An empty adapter means no homepage has been built yet, so it is fetched. Otherwise
     * visibility is checked again for exposure logging. The selection observer and global focus
     * listener are attached here and detached in onPause, so previews only start while resumed.
     */
    override fun onResume() {
        super.onResume()
        homelistVisiableHelper?.onViewGone(false)
        //check homepage data
        if (rowsAdapter.size() == 0) {
            getHomepage()
        } else {
            homelistVisiableHelper?.checkItemVisiable()
        }
        Companion.setHasResponseGotoNextScreen(false)
        //observer card selected data...
        cardSelectedData.observe(viewLifecycleOwner, cardSelectedLiveDataObserver)
        rowsSupportFragment.verticalGridView.requestFocus()
        activity?.let { addGlobalFocusChangeListener(this, it) }
    }

    /**
     * The visibility helper's lookup of a row by adapter position; any non-ListRowLine item is
     * logged and returned as null.
     */
    override fun getItemForAdapterPos(position: Int): ListRowLine? {
        val item = rowsAdapter.get(position)
        if (item is ListRowLine) {
            return item

        }
        Timber.tag("HOME_LIST").e("list item not right.. $item for pos: $position")
        return null
    }

    override fun getListView(): BaseGridView {
        return rowsSupportFragment.verticalGridView
    }

    /**
     * Finds the row by line id, then the item at the position in its adapter. Every row built here
     * uses an ArrayObjectAdapter, which the cast relies on.
     */
    override fun getSubListItemForAdapterPos(lineId: String, position: Int): Cell? {
        val itemPair = findLineIdInList(lineId)
        val line = itemPair?.first
        if (line != null) {
            val adapter = line.getAdapter() as ArrayObjectAdapter
            val item = adapter.get(position)
            if (item is Cell) {
                return item
            }
            Timber.tag("HOME_LIST").e("list sub item not right $item")
            return null
        }
        Timber.tag("HOME_LIST").e("list item not right $line")
        return null
    }

    override fun onItemViewRemoved(itemStringId: String) {
        if (DBG) {
            Timber.tag("HOME_LIST").e("onItemViewRemoved.. $itemStringId")
        }
    }

    /**
     * Logs an Exposure event only when a card becomes visible. Its position string is
     * "lineTitle:rowPosition:cardPosition", where rowPosition counts rows in rowsAdapter, not
     * homepage lines.
     */
    override fun onSubListItemViewVisibleChange(
        itemStringId: String,
        sublistItem: Cell,
        positionSub: Int,
        visible: Boolean,
        sublistItemView: View
    ) {
        if (visible) {
            val lineIndexPair = findLineIdInList(itemStringId)
            lineIndexPair?.let { p ->
                var sublineTitle = p.first.getLineTitle() + ":" + p.second + ":" + positionSub
                if (DBG) {
                    Timber.tag("HOME_LIST").i("#${sublistItem.getLineId()}   ,${sublineTitle}  ")
                }
                IdeoApp.LogFireHoseEvent(
                    Exposure(
                        0,
                        this.javaClass.simpleName,
                        sublistItem.programId ?: "",
                        sublineTitle,
                        sublistItem.getLineTitle(),
                        sublistItem.type ?: "Unknown",
                        ""
                    )
                )
            }
        }
    }

    /**
     * Linear scan returning the row and its adapter position. Treating the list as ListRowLine
     * holds because only ListRowLine rows are added.
     */
    private fun findLineIdInList(lineStringId: String): Pair<ListRowLine, Int>? {
        rowsAdapter.unmodifiableList<ListRowLine>().forEachIndexed { i, item ->
            if (item.getLineId() == lineStringId) {
                return Pair(item, i)
            }
        }
        return null
    }

    /**
     * Stores fragment index 1 under key_fragment_index, switches the side menu to index 1 and
     * stops the pending preview countdown, so no playback starts after leaving the row.
     */
    fun onRowFirstItemDPadLeftClicked() {
        IdeoApp.writeInt("key_fragment_index", 1)
        sideMenu?.goToMenu(1)
        cancelCountDown()
        Timber.i("cancel count down.")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removed with the view; onViewCreated adds it back, so history changes are not applied to
        // rows while no view exists.
        HistoryManager.getInstance().removeHistoryListener(historyListener)
        if (DBG) {
            Timber.tag("HOMELIFE").i("onDestroyView")
        }
    }

    override fun onDestroy() {
        // Observers and the countdown listener are cleared here, so the preview view cannot call
        // onCountDownEnding on a destroyed fragment.
        cardSelectedData.removeObserver(cardSelectedLiveDataObserver)
        homepageData.removeObserver(homepageLiveDataObserver)
        video_preview_view?.cancelCountDown()

        video_preview_view?.setCountDownListener(null)

        super.onDestroy()
        if (DBG) {
            Timber.tag("HOMELIFE").i("onDestroy")
        }

    }

    /**
     * Focus moving onto a tab stops the preview countdown. Focus moving from a tab onto a home
     * card restarts it, unless that card disables preview. Every other focus move leaves the
     * countdown as it is.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        if (DBG) {
            Timber.tag("HOMELIFE").i("onGlobalFocusChanged  ${hashCode()}")
        }
        Timber.i(
            "onGlobalFocusChanged -> ${hashCode()} ${oldFocus}, ${newFocus}, ${newFocus?.getParent()?.getParent()} "
        )
        if (tabFocused(newFocus)) {
            video_preview_view?.cancelCountDown()
        } else if (tabFocused(oldFocus) && homeCardFocused(newFocus)) {
            if (newFocus is HomeCard && newFocus.disablePreview()) {
                video_preview_view?.cancelCountDown()
                Timber.i("focus on item not support preview cancel count down")
            } else {
                video_preview_view?.resetCountDown()
            }
        }
    }

    /**
     * Restarts the countdown whatever isVisible is; the flag is only logged.
     */
    override fun restoreFocus(isVisible: Boolean) {
        //just like count down ending . start resume process can run immediately
        resetCountDown()
        Timber.i("resetCountDown  $isVisible")
    }

    /**
     * Proceeds only when Utils.getHomeFastDoubleClick returns true and the view is a CardBase. The
     * countdown is cancelled first. If the countdown has already claimed the next screen, the
     * click is dropped; otherwise the click claims the flag before onCardClicked, so both cannot
     * open a screen.
     */
    override fun onItemClicked(
        vh: Presenter.ViewHolder?, item: Any?,
        rowViewholder: RowPresenter.ViewHolder?, row: Row?
    ) {
        if (Utils.getHomeFastDoubleClick()) {
            vh?.view?.let { view ->
                if (view is CardBase) {
                    if (view.disableClick()) {
                        video_preview_view?.cancelCountDown()
                        Timber.i("item disable click,ignore this")
                        return
                    }
                    Timber.i(" on item click .....")
                    video_preview_view?.cancelCountDown()
                    if (hasResponseGoToNextScreen) {
                        Timber.i("has response in count down, ignore  for item click.")
                        return
                    }
                    Companion.setHasResponseGotoNextScreen(true)
                    Timber.i(" response on item click")
                    onCardClicked(view)
                }
            }
        }
    }

    override fun onItemSelected(
        vh: Presenter.ViewHolder?, item: Any?,
        rowViewholder: RowPresenter.ViewHolder?, row: Row?
    ) {
        vh?.view?.let { view ->
            val index = ((row as ListRow).getAdapter() as ArrayObjectAdapter).indexOf(item)
            // DPAD left on the first item of a row goes to the side menu
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                    onRowFirstItemDPadLeftClicked()
                }
                // Returning false lets Leanback still handle the key, so focus can also move as
                // usual after the side menu is asked to take over.
                return@setOnKeyListener false
            }
        }
        vh?.view?.let { view ->
            if (view is CardBase) {
                // Cards without preview still fill the details view straight from their cell, with
                // "Unknown" for a missing title and an empty description.
                if ((view is HomeCard) && view.disablePreview()) {
                    video_preview_view?.cancelCountDown()
                    foryou_details_view.setInfo(
                        view.getCell()?.title ?: "Unknown",
                        "", null,
                        view.getCell()?.genre,
                        view.getCell()?.let { cell ->
                            UIUtils.getTimeString(cell.length)
                        }
                    )
                    Timber.i("if is disable preview item, ignore preview video.")
                } else {
                    debounceCardSelected(view)
                }
            }
        }
    }

    /**
     * Undoes what onResume attached and tells the visibility helper the list is gone.
     */
    override fun onPause() {
        cardSelectedData.removeObserver(cardSelectedLiveDataObserver)
        activity?.let {
            removeGlobalFocusChangeListener(this, it)
        }
        homelistVisiableHelper?.onViewGone(true)
        super.onPause()
        if (DBG) {
            Timber.tag("HOMELIFE").i("onPause")
        }
    }

    override fun onStop() {
        super.onStop()
        if (DBG) {
            Timber.tag("HOMELIFE").i("ON STOP")
        }
    }

    override fun onStart() {
        super.onStart()
        Companion.setHasResponseGotoNextScreen(false)
    }

    /**
     * The helper is told the list is gone whenever the fragment's own isVisible is false; the
     * visible argument is only passed to the base class.
     */
    override fun onTabFragmentVisibilityChanged(visible: Boolean) {
        super.onTabFragmentVisibilityChanged(visible)
        homelistVisiableHelper?.onViewGone(!isVisible)
    }

    /**
     * Every new Home fully rebuilds the rows. The helper is reset, all rows and the continue
     * adapter are dropped, and each line is filled by buildCells. Only lines that end up with
     * cells get a row. Afterwards a one-shot layout listener runs the visibility check once the
     * new rows are laid out.
     */
    private val homepageLiveDataObserver = Observer<Home> { homepage ->
        homelistVisiableHelper?.reset()
        rowsAdapter.clear()
        historyRowAdapter = null
        homepage.getLines()?.forEachIndexed { index: Int, line: Line ->
            buildCells(line)
            if (!line.getCells().isNullOrEmpty()) {
                val cardPresenter = HomeCardPresenter(line, viewLifecycleOwner)
                val childListAdpater = ArrayObjectAdapter(cardPresenter)
                childListAdpater.addAll(0, line.getCells())
                if (line.isContinue()) {
                    historyRowAdapter = childListAdpater
                }
                val headerItem = IdHeaderItem(0, line.getTitle(), line.getUiId(index))
                rowsAdapter.add(
                    ListRowLine(0, headerItem, childListAdpater, line.getUiId(index))
                )
            }
        }
        // A rebuild before the previous layout finished removes the older listener, so stale
        // checks do not pile up.
        layoutCompletedListener?.let {
            rowsSupportFragment.verticalGridView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        // check item visibility once the new rows have been laid out
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener clears the field and removes itself before checking, so it runs
                // once per rebuild.
                layoutCompletedListener = null
                rowsSupportFragment.verticalGridView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                homelistVisiableHelper?.checkItemVisiable()
            }
        }
        layoutCompletedListener = listener
        rowsSupportFragment.verticalGridView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Companion state is shared by every HomeFragment instance, including the next-screen flag.
     * The two static functions feed values straight into the private observers.
     */
    companion object {
        /** The observers' handlers in static form (app.ui.support dispatchers). */
        @JvmStatic
        fun onCardSelectedObserved(f: HomeFragment, card: HomeCard) = f.cardSelectedLiveDataObserver.onChanged(card)
        @JvmStatic
        fun onHomeChanged(f: HomeFragment, home: Home) = f.homepageLiveDataObserver.onChanged(home)

        /**
         * True from the moment a click or a countdown ending starts moving to the next screen. It
         * is cleared in onStart and onResume, after an activity is started from a click, and when
         * playback falls back to retrying the countdown.
         */
        private var hasResponseGoToNextScreen: Boolean = false
        /**
         * Defaults to false, so calling it with no argument clears the flag.
         */
        fun setHasResponseGotoNextScreen(hasResponseTwice: Boolean = false) {
            Timber.i("reset responseGoToNextScreen new.:$hasResponseTwice")
            hasResponseGoToNextScreen = hasResponseTwice
        }

        private var DBG: Boolean = DebugSwitchs.debugFlag()
        val TAG = HomeFragment::class.java.simpleName
    }

    private val cardSelectedLiveDataObserver = Observer<HomeCard> { homecard ->
        onPreview(homecard)
    }
    /**
     * Selections pass through debounceOnMainThread with 300 before onCardSelected updates
     * cardSelectedData.
     */
    private val debounceCardSelected = debounceOnMainThread<CardBase>(300) {
        onCardSelected(it)
    }
    private val debounceCardClicked =
        debounceOnMainThread<CardBase>(300) { onCardClicked(it) }

    /**
     * The coroutine runs on Main with the logging handler, and the network call runs on IO through
     * blockExecute. A null Home cancels the preview countdown and leaves the rows unchanged. A
     * non-null Home is stored, which rebuilds the rows through the observer, and a FetchPlaylist
     * event is logged.
     */
    private fun getHomepage() {
        CoroutineScope(Dispatchers.Main + coroutineExceptionHandler).launch {
            Timber.d("getHomepage: start")
            if (!HistoryManager.getInstance().hasListener(historyListener)) {
                HistoryManager.getInstance().addHistoryListener(historyListener)
            }
            val homeDeferred = async(Dispatchers.IO) {
                TCLChannelApis.blockExecute(tclApiService.getHomepage())
            }
            val home = homeDeferred.await()
            if (home == null) {
                video_preview_view?.cancelCountDown()
            }

            // The Deferred has already completed, so this second await returns the same value
            // without fetching again.
            homeDeferred.await()?.also {
                homepageData.value = it
                IdeoApp.LogFireHoseEvent(
                    FetchPlaylist(
                        Utils.getTopActivity() ?: "Unknown",
                        "vod",
                        it.getId() ?: "",
                        it.getName() ?: ""
                    )
                )
            }
        }
    }

    /**
     * Records the cell and its drm, then fills the details view and starts preview media. A
     * channel cell shown as "program" waits for its EPG program: that observer removes itself
     * after the first value, and only a program with media starts a preview. Any other cell uses
     * its own fields and only previews when it has a link.
     */
    private fun onPreview(card: HomeCard) {
        Timber.d("onPreview: card: ${card.getCell()}, $hasResponseGoToNextScreen")
        card.getCell()?.also { cell ->
            currentFocusCell = cell
            drm = cell.drm
            if (cell.type == "channel" && cell.channelPosterShowtype == "program") {
                // channel showing its current program: wait for the EPG program
                val epgProgram = card.getChannelEntity()?.epgProgram
                epgProgram?.observe(viewLifecycleOwner, object : Observer<Program> {
                    override fun onChanged(program: Program) {
                        val shortDesc = UIUtils.getShortDesc(program.shortDesc, program.desc)
                        foryou_details_view.setInfo(
                            program.title, shortDesc, program.rating, program.genre,
                            UIUtils.getTimeString(program.length)
                        )
                        if (program.media != null) {
                            performPreviewMedia(
                                card.getCell()?.posterHMedium,
                                program,
                                card.getCell()?.drm
                            )
                        }
                        epgProgram.removeObserver(this)
                    }
                })
            } else {
                val shortDesc = UIUtils.getShortDesc(cell.shortDesc, cell.description)
                foryou_details_view.setInfo(
                    cell.title, shortDesc, null, cell.genre,
                    UIUtils.getTimeString(cell.length)
                )
                if (cell.link != null) {
                    if (cell.notConvertedUrl()) {
                        // Only when the cell is still unconverted and the response reports a
                        // conversion are the cell's link and VAST URLs replaced and the cell
                        // marked converted, so later previews of this cell skip the conversion.
                        val formatedUrlDone: (StreamUrlResponse) -> Unit = { resp ->
                            Timber.tag(TAG).i("onPreview(), performPreviewMedia formatedUrlDone.")
                            if (cell.notConvertedUrl() && resp.getHasConvert()) {
                                cell.setConvertedUrl(true)
                                cell.link = resp.getStreamUrl()
                                cell.vast_urls = resp.getVastUrls()
                            }
                        }
                        performPreviewMedia(
                            cell.posterHSmall, extraProgram(cell),
                            card.getCell()?.drm, formatedUrlDone
                        )
                    } else {
                        performPreviewMedia(
                            cell.posterHSmall, extraProgram(cell),
                            card.getCell()?.drm, null
                        )
                    }
                }
            }
        }
    }

    @SuppressLint("SuspiciousIndentation")
    private fun startPlaybackActivity(card: CardBase, fromCountDown: Boolean = false) {
        Timber.i("start play ... ${cardClickedData.value == null}" + ",  hasObservers():" + (cardClickedData.value?.getVodProgram()?.hasObservers() == false).toString())
        if (card is HomeCard) {
            val cell = card.getCell()
            if (cell?.isChannelCell() == false) {
                // A VOD cell without a program id returns here, before any flag change or activity
                // start.
                val program_id = cell.programId ?: return
                if (fromCountDown && card.isContinueLine() && card.isSeries()) {
                    //from count down, if is "continue watching" row, put play position.
                    Timber.i("for continue line isSeries, go to next screen.")
                    val indexPath = getMovieCardIndexInfo(card)
                    continuePlaybackActivity(
                        Cell.toProgram(cell),
                        indexPath, fromCountDown
                    )
                    Companion.setHasResponseGotoNextScreen(false)
                    return
                }
                Timber.i("start play in ... ${cardClickedData.value == null}" + ",  hasObservers():" + (cardClickedData.value?.getVodProgram()?.hasObservers() == false).toString())
                // The early return is taken when cardClickedData holds a VodEntity and its program
                // LiveData has observers, or when the program LiveData cannot be read.
                if (cardClickedData.value != null && cardClickedData.value?.getVodProgram()?.hasObservers() != false) {
                    return
                }
                val vod = VodEntity(program_id)
                val program = Cell.toProgram(cell)
                val playerState = PlayerManager.getInstance().getPlayer()?.playbackState
                Timber.tag(TAG).i("startPlaybackActivity: playbackState $playerState")
                // ready (3) or buffering (2) or drm expired: go to the player screen
                if (playerState == 3 || playerState == 2 || Utils.isDrmExpired(program.drm)) {
                    Timber.tag(TAG).i("startPlaybackActivity: %s", program)
                    val infoString = getMovieCardIndexInfo(card)
                    Constants.setPlayed(true)
                    playedProgramId = program.id
                    // A program without a bundle id falls back to its program id, so the player
                    // and the Click event always get a non-null bundle id.
                    if (program.bundleId == null) {
                        program.bundleId = program_id
                        Timber.d("program bundledId == null, use program_id:$program_id")
                    }
                    continuePlaybackActivity(program, infoString, fromCountDown)
                    vod.getVodProgram().removeObservers(viewLifecycleOwner)
                    // A click clears the flag and logs a Click event. A countdown start leaves the
                    // flag set, so later clicks are ignored until onStart or onResume clears it.
                    if (!fromCountDown) {
                        Timber.i("not from count down, reset flag ")
                        Companion.setHasResponseGotoNextScreen(false)
                        IdeoApp.LogFireHoseEvent(
                            Click(
                                TAG,
                                program.bundleId ?: "",
                                infoString ?: "",
                                program.title ?: "",
                                "vod",
                                ""
                            )
                        )
                        return
                    }
                    Timber.i("from count down,not  reset flag ")
                    return
                }
                Timber.i("will retry count down for vod")
                Companion.setHasResponseGotoNextScreen(false)
                if (!Utils.isDrmExpired(program.drm)) {
                    video_preview_view?.retryCountDown()
                }
            } else if (cell?.isChannel() == true) {
                // A channel cell without a channel id returns here with the flag unchanged.
                val channel_id = card.getCell()?.channelId ?: return
                if (cardClickedData.value != null && cardClickedData.value?.getVodProgram()?.hasObservers() != false) {
                    Timber.i("will retry count down for live.")
                    Companion.setHasResponseGotoNextScreen(false)
                    if (!Utils.isDrmExpired(card.getCell()?.drm)) {
                        video_preview_view?.retryCountDown()
                    }
                    return
                }
                val channel = ChannelEntity(channel_id, true)
                // The decision waits for the channel's EPG program. An id of "-1" never starts
                // playback. On success the observers are removed; on the other path they stay, so
                // a later EPG value is evaluated again.
                channel.epgProgram.observe(this.viewLifecycleOwner) { program ->
                    // check play status, play back state
                    val playStatus: Int? = PlayerManager.getInstance().getPlayer()?.playbackState
                    //play back state is ready (3) or buffering (2) .... or drm expired, go to live tv player screen.
                    if ((program.id != "-1") &&
                        ((playStatus == 3) || (playStatus == 2) || Utils.isDrmExpired(card.getCell()?.drm))
                    ) {
                        Timber.i("go to livtv-player screen, state: ${playStatus}")
                        val infoString = getTVCardIndexInfo(card)
                        Constants.setPlayed(true)
                        playedProgramId = program.id
                        drm = card.getCell()?.drm
                        // The live program takes the channel's bundle id and the cell's title as
                        // channel name before the Program overload of startPlaybackActivity opens
                        // the live player.
                        program.bundleId = channel.bundleId
                        card.getCell()?.let { cell ->
                            program.channelName = cell.title
                        }
                        startPlaybackActivity(program, indexInfo = infoString)
                        channel.epgProgram.removeObservers(this.viewLifecycleOwner)
                        Timber.i("after start play live tv  ... reset response")
                        if (!fromCountDown) {
                            Timber.i("not from count down, reset flag ")
                            Companion.setHasResponseGotoNextScreen(false)
                            IdeoApp.LogFireHoseEvent(Click(
                                this.javaClass.simpleName,
                                channel.chl?.bundleId ?: "",
                                infoString ?: "",
                                channel.chl?.name ?: "Unknown",
                                "channel",
                                ""
                            ))
                        }
                    } else {
                        Timber.i("will retry count down for live. playerState = ${playStatus}")
                        Companion.setHasResponseGotoNextScreen(false)
                        // A countdown-triggered attempt that fails is dropped without retrying;
                        // only a click retries the countdown, and only while the drm is not
                        // expired.
                        if (fromCountDown) {
                            if (program.id == "-1") {
                                Timber.w("Channel not has program.  ignore this click.")
                            } else {
                                Timber.w("Channel not has program or dir not valid. and from countdown,   ignore this")
                            }
                        } else if (!Utils.isDrmExpired(card.getCell()?.drm)) {
                            video_preview_view?.retryCountDown()
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a cell into the Program used for previews. Arguments are positional, with null for
     * fields a cell does not carry. For a channel cell the bundle id argument is bundleId, falling
     * back to programId; for every other type it is programId. An absent programId becomes an
     * empty id.
     */
    private fun extraProgram(cell: Cell): Program {

        val program: Program = Program(
            cell.programId ?: "",
            cell.channelId,
            if (cell.type == "channel") cell.bundleId ?: cell.programId
            else cell.programId,
            cell.title,
            cell.episodeNumber,
            null,
            cell.description,
            cell.shortDesc,
            null,
            cell.length,
            null,
            null,
            cell.genre,
            cell.ad_breaks,
            cell.vast_urls,
            null,
            null,
            cell.posterVSmall,
            cell.posterHSmall,
            cell.drm,
            cell.link,
            null,
            cell.posterVBackground,
            cell.posterVLarge,
            cell.posterVMedium,
            cell.posterHBackground,
            cell.posterHLarge,
            cell.posterHMedium,
            cell.source,
            cell.provider,
            null,
            cell.episodeId,
            cell.type,
            cell.ideoQna,
            cell.gameMovie,
            cell.appEpisodeTitle,
            isConvertedUrl = cell.isConvertedUrl()
        )

        return program
    }

    // a tab of the TabLayout has focus
    private fun tabFocused(focused: View?): Boolean {
        // Tab views sit two levels below the TabLayout, so checking the grandparent tells a
        // focused tab apart from other views.
        return focused?.getParent()?.getParent() is TabLayout
    }

    private fun homeCardFocused(focused: View?): Boolean {
        return focused is HomeCard
    }
}
