/*
 * Shows a series detail screen: a details panel, season radio buttons and one leanback row of
 * episode cards for the chosen season. The program id argument becomes a VodEntity, and its
 * vodProgram LiveData is observed from onCreateView. Each emission rebuilds the row through
 * onSeasonBtnClick, which then refreshes the details panel through onVodProgramChanged. Card
 * selection, season-button focus and key presses all move the entity's season and episode indexes.
 * A finished playback reported through onActivityResult advances to the next episode or season, or
 * leaves the screen. The views are lateinit and set in onCreateView, so the observer and every
 * callback depend on onCreateView having run first.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries

import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RadioButton

import androidx.core.view.get
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment
import com.ralsadex.tv.tclchannel.ui.foryou.components.SeasonButtons
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.components.TvseriDetailsView
import com.ralsadex.tv.tclchannel.ui.foryou.components.VideoPreviewView
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.getTvSeri

import com.google.gson.Gson

/**
 * Serves as its own listener for the rows fragment, the preview countdown, the episode card
 * presenter, the season buttons and global focus changes, so all navigation state lives in the
 * fields below.
 */
class TvSeriesFragment: ForyouBaseFragment(),
    OnItemViewClickedListener,
    OnItemViewSelectedListener,
    TCountDown.Listener,
    EpisodeCard.Listener,
    SeasonButtons.Listener,
    ViewTreeObserver.OnGlobalFocusChangeListener {
    companion object {
        private const val TAG = "TvSeriesFragment"
        /** The vod program observer's handler in static form (app.ui.support dispatchers). */
        @JvmStatic
        fun onVodProgramObserved(f: TvSeriesFragment, p: VodProgram) = f.vodProgramliveDataObserver.onChanged(p)
        /**
         * Arguments are written only when programId is non-null, and then programIndexInfo must be
         * non-null too. With a null programId the bundle stays empty, so onCreateView creates no
         * VodEntity and nothing is observed.
         */
        fun newInstance(programId: String?, sideMenu: ISideMenu?, programIndexInfo: Int?, p: Program) : TvSeriesFragment {
            return TvSeriesFragment().let {
                it.arguments = Bundle().apply {
                    programId?.let { program_id ->
                        putString("key_program_id", program_id)
                        putInt("key_program_indexinfo", programIndexInfo!!)
                        putParcelable("key_series_program", p)
                    }
                }
                it
            }
        }
    }

    /**
     * Holds at most one ListRow, because onSeasonBtnClick clears it before adding the current
     * season's row.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private lateinit var season_buttons: SeasonButtons
    private var cardPresenter: EpisodeCardPresenter? = null
    private lateinit var details_view: TvseriDetailsView
    private lateinit var rowsSupportFragment: RowsSupportFragment
    private lateinit var vodEntity: VodEntity
    /**
     * Ignores the emitted value and works from vodEntity. It hands the entity to the season
     * buttons and rebuilds the row for the entity's stored season index, which also resets the
     * episode index to 0.
     */
    private val vodProgramliveDataObserver = Observer<VodProgram> {
        Timber.tag(TAG)
        Timber.i("vodProgramliveDataObserver ${vodEntity.vodProgram.value == null}")
        season_buttons.vodEntity = vodEntity
        onSeasonBtnClick(vodEntity.getSeasonIndex())
    }
    private var listRowAdapter: ArrayObjectAdapter? = null
    private var listRow: ListRow? = null
    /**
     * Card index to preselect once after loading; -1 means no preselection is pending, and
     * onItemSelected consumes it.
     */
    private var programIndexInfo: Int? = -1
    /**
     * Only EpisodeCard views start playback, using the program the card holds; clicks on any other
     * view do nothing.
     */
    private val debounceCardClicked = debounceOnMainThread<View>(300) { view: View ->
        when (view) {
            is EpisodeCard -> {
                view.getProgram()?.let {
                    startPlaybackActivityForProgram(it)
                }
            }

            else -> {
            }
        }
    }
    override fun restoreFocus(term: Boolean) {
        
    }

    /**
     * Pushes the current episode's title, description and genre into details_view, together with
     * the series title, the fragment's series program and the current season. Returns the episode,
     * or null when the entity has no current episode, in which case the panel is left unchanged.
     */
    private fun onVodProgramChanged(entity: VodEntity) : Program? {
        val episode = entity.getCurrentEpisode()
        episode ?.let {
            details_view.updateInfo(
                entity.getTvSeri()?.title,
                episode.title,
                episode.desc,
                episode.genre,
                program,
                entity.getCurrentSeason())
            episode.media
        }
        return episode
    }
    private var program : Program? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val sview = inflater.inflate(R.layout.fragment_series_detail, container, false)
        details_view = sview.findViewById(R.id.details_view)

        video_preview_view = sview.findViewById(R.id.video_preview_view)
        video_preview_view?.let {
            it.setCountDownListener(this)
        }
        season_buttons = sview.findViewById(R.id.season_buttons)
        season_buttons.setListener(this)

        cardPresenter = EpisodeCardPresenter(this)
        // The layout must host a RowsSupportFragment under row1; the cast fails otherwise. That
        // fragment shows rowsAdapter and reports clicks and selections back here.
        rowsSupportFragment = (childFragmentManager.findFragmentById(R.id.row1) as RowsSupportFragment).also {
            it.adapter = rowsAdapter
            it.setOnItemViewClickedListener(this)
            it.setOnItemViewSelectedListener(this)
        }
        program = arguments?.getParcelable("key_series_program")
        arguments?.let { args ->
            programIndexInfo = args.getInt("key_program_indexinfo")
            // vodEntity is initialized only when a program id was passed, which is why onPause
            // checks isInitialized before touching it.
            args.getString("key_program_id")?.let {
                vodEntity = VodEntity(it)
                vodEntity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
            }
        }
        return sview
    }
    private var curSelectedView: View? = null
    private var curSelectedPosition = -1

    /**
     * Up from an episode card moves focus to the season button at position, the last focused
     * season, and leaves the event unconsumed. Left on the first card, while the season buttons
     * lack focus, is consumed so focus stays in the row.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (curSelectedView is EpisodeCard) {
                season_buttons.radio_group[position].requestFocus()
                return false
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            && curSelectedView is EpisodeCard
            && curSelectedPosition == 0
            && !season_buttons.hasFocus()) {
            Timber.d("$TAG this is the first card, intercept the  left key down")
            return true
        }
        return false
    }

    override fun onGlobalFocusChanged(
        oldFocus: View?,
        newFocus: View?
    ) {
        // Fed by the global focus listener that onResume registers and onPause removes.
        curSelectedView = newFocus
    }
    /**
     * Index of the last focused season radio button, used as the target of the up key.
     */
    private var position = 0
    override fun onFocusChanged(buttonView: View, hasFocus: Boolean) {
        // indexOf gives -1 for a view outside the radio group, such as the back button. That
        // index is not stored, so position keeps the last season button.
        val pos = season_buttons.radio_group.indexOfChild(buttonView)
        // Compared against the old position before it is overwritten. For example, moving focus
        // from button 0 to button 2 gives changed true, stores 2 and loads season 2, while
        // refocusing button 2 reloads nothing.
        var changed = position != pos
        if(season_buttons.hasFocus()) {
            if (pos >= 0) position = pos
            if(pos >= 0 && changed) {
                onSeasonBtnClick(pos)
            }
        }
    }

    /**
     * canResponseClick gates the back press; a click that it rejects is only logged.
     */
    override fun onBackBtnClick() {
        if(canResponseClick()) {
            activity?.let {
                it.onBackPressed()
            }
        } else {
            Timber.d("on back btn click but short in last click, ignore.")
        }

    }
    /**
     * When the countdown ends with the back button focused, a center key press is injected, acting
     * on the focused back button. Instrumentation's synchronous key injection cannot run on the
     * main thread, so it is sent from a new thread. Otherwise the current episode starts playing.
     */
    override fun onCountDownEnding() {
        if(season_buttons.btn_back.hasFocus()) {
            object : Thread() {
                override fun run() {
                    try {
                        val inst = Instrumentation()
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_CENTER)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }.start()
        } else {
            vodEntity.getCurrentEpisode()?.let {episode ->
                startPlaybackActivityForProgram(episode)
            }
        }
    }

    /**
     * Logs the program as JSON along with programIndexInfo, then hands it to
     * startPlaybackActivity.
     */
    private fun startPlaybackActivityForProgram(program: Program) {
        Timber.tag("EPSIDE")
        Timber.d(
            "tv series ${Gson().toJson(program.getProgram())}" +
                    ", promIndexInfo:$programIndexInfo")
        startPlaybackActivity(program)
    }

    /**
     * Only results with this request code and a data intent are handled, and only a true
     * key_playing_progress extra counts as a finished episode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the playback screen
        if(requestCode == 2025) {
            data?.let {
                val completed = it.getBooleanExtra("key_playing_progress", false)
                Timber.tag(TAG)
                Timber.i("onActivityResult: completed:$completed")
                if(completed) {
                    if(vodEntity.isSeries()) {
                        Timber.tag(TAG)
                        Timber.i("seasonIndex = ${vodEntity.getSeasonIndex()} ," +
                                "episodeIndex = ${vodEntity.getEpisodeIndex()}")
                        // Last-episode test: in a season of 10 episodes, an episode index of 9
                        // equals 10 - 1 and takes this branch.
                        if(vodEntity.getEpisodeIndex() == vodEntity.getTvSeri()?.seasons?.get(vodEntity.getSeasonIndex())?.episodes?.size!! -1) {
                            val seasonIndex = vodEntity.getSeasonIndex()
                            // With 3 seasons this is 2; finishing the last episode of season index
                            // 2 ends the series and returns to the previous screen.
                            val lastSeasonIndex = vodEntity.getTvSeri()?.seasons!!.size -1
                            Timber.tag(TAG)
                            if(seasonIndex == lastSeasonIndex) {
                                Timber.i("play all last seaons, back to details. go back to vod details screen.")
                            } else {
                                Timber.i("is last episode, but not last season, " +
                                        "${vodEntity.getTvSeri()?.seasons?.size},radios: ${season_buttons.radio_group.childCount}")
                                // getChildAt returns null for an index past the last button; the
                                // code then falls through to onBackBtnClick, as if this were the
                                // last season.
                                var seasonBtn = season_buttons.radio_group.getChildAt(vodEntity.getSeasonIndex() + 1)
                                seasonBtn?.let {
                                    it.requestFocus()
                                    (it as RadioButton).isChecked = true
                                    onSeasonBtnClick(vodEntity.getSeasonIndex())
                                    vodEntity.getCurrentEpisode()?.let { episode ->
                                        HistoryManager.getInstance().writeHistory(
                                            episode.bundleId!!, 0, episode)
                                        Timber.tag(TAG)
                                        Timber.i("episodeIndex == 0, onActivityResult: completed write new history.")
                                    }
                                    // Returning here keeps the onBackBtnClick call below from
                                    // running after a successful season switch.
                                    return
                                }
                                Timber.i("is last episode , not last season but seasonbtn is null, as last season ")
                            }
                            onBackBtnClick()
                            return
                        }

                        // For a mid-season episode, advances the index, refreshes details and
                        // writes a history entry with 0 for the new episode. A right key is then
                        // injected so the focused card moves one place right, in step with the
                        // index.
                        vodEntity.setNextEpisode()

                        onVodProgramChanged(vodEntity)?.let {
                            HistoryManager.getInstance().writeHistory(
                                it.bundleId!!, 0, it)
                            Timber.tag(TAG)
                            Timber.i("onActivityResult: completed write new history.")
                        }
                        object : Thread() {
                            override fun run() {
                                try {
                                    val inst = Instrumentation()
                                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }.start()
                    } else {
                        // For content that is not a series, only the details panel is refreshed.
                        onVodProgramChanged(vodEntity)
                    }

                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Removes the global focus listener that onResume adds, so curSelectedView stops tracking
     * focus while the fragment is paused.
     */
    override fun onPause() {
        if(this::vodEntity.isInitialized)
            vodEntity.vodProgram.removeObserver(vodProgramliveDataObserver)
        activity?.let { activity ->
            removeGlobalFocusChangeListener(
                this,
                this,
                activity)
        }
        super.onPause()
    }
    override fun onResume() {
        activity?.let { activity ->
            addGlobalFocusChangeListener(
                this,
                this,
                activity)
        }
        // listRowAdapter is set only by onSeasonBtnClick, so vodEntity is initialized whenever
        // this runs. The call asks the row to rebind just the card at the current episode index.
        listRowAdapter?.let {
            it.notifyArrayItemRangeChanged(vodEntity.getEpisodeIndex(), 1)
        }

        super.onResume()
        Timber.i("onResume .... ")
    }
    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Clicks are routed through debounceCardClicked instead of starting playback directly.
        itemViewHolder?.view?.let {
            debounceCardClicked(it)
        }
    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Only the first selection after loading does this: it jumps row 0 to the preselected
        // card, so a value of 3 selects the fourth card. Resetting the value to -1 keeps later
        // selections from jumping back.
        if(programIndexInfo!! >= 0) {
            rowViewHolder?.view?.requestFocus()
            rowsSupportFragment.setSelectedPosition(
                0,
                true,
                ListRowPresenter.SelectItemViewHolderTask(programIndexInfo!!.toInt())
            )
            programIndexInfo = -1
        }
        itemViewHolder?.view?.let {
            when (it) {
                is EpisodeCard -> {

                    Timber.tag(TAG)
                    Timber.d("onItemSelected ${it.getProgram()}")
                    // curSelectedPosition becomes the card's index in the row's adapter, or -1 if
                    // the item is not found, and that index is also stored as the entity's episode
                    // index.
                    val listRow = row as ListRow
                    (listRow.adapter as ArrayObjectAdapter).let { adapter ->
                        curSelectedPosition = adapter.indexOf(item)
                        vodEntity.setEpisodeIndex(curSelectedPosition)
                    }

                    // Details follow card selection only while focus is not on the season buttons.
                    if(!season_buttons.hasFocus()) onVodProgramChanged(vodEntity)

                }
                else -> {

                }
            }
        }
    }

    /**
     * Selects season pos and episode 0, then rebuilds the single row. The header uses the season's
     * own number, falling back to 1 when no season is found; for example, pos 1 with seasonNumber
     * 2 gives the header Season 2.
     */
    override fun onSeasonBtnClick(pos: Int) {
        vodEntity?.let {
            it.setSeasonIndex(pos)
            it.setEpisodeIndex(0)
            val season = it.getCurrentSeason()
            var seasonNumber = season?.seasonNumber ?: run {
                Timber.e("not found current season. $pos, seasons.size: ${it.getTvSeri()?.seasons?.size}")
                1
            }
            // When the series program has a non-empty bundleId, every episode receives that
            // bundleId and image updates from the series program. A season without an episode list
            // leaves the old row in place.
            season?.episodes ?.let {episodes ->

                vodEntity.vodProgram.value?.program?.bundleId
                    ?.let { bundleId ->
                        if (bundleId.isNotEmpty()) {
                            for (e in episodes) {
                                e.bundleId = bundleId
                                Program.updateProgramImage(e, vodEntity.vodProgram.value?.program)
                            }
                        }
                    }
                // A fresh adapter using cardPresenter is created for every switch, and rowsAdapter
                // is cleared first so only the new season's row remains.
                listRowAdapter = ArrayObjectAdapter(cardPresenter).also { adapter ->
                    adapter.addAll(0, episodes)

                    rowsAdapter.clear();
                    listRow = ListRow(
                        HeaderItem("Season ${seasonNumber}"),
                        adapter
                    )
                    rowsAdapter.add(listRow)
                }

            }
            // Runs even when the season has no episodes, so the details panel shows whatever
            // episode the entity reports for index 0.
            onVodProgramChanged(it)
        }
    }
}
