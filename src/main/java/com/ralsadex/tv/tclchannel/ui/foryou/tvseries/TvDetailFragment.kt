/*
 * Builds a Leanback TV-series detail page with a details header and preview player, season
 * buttons, an episode grid and a row of recommendation cards. vodEntities works as a stack of
 * series: only the top entry's vodProgram LiveData is observed, and each emission clears focus
 * state, rebuilds the recommendation row and passes the entity to the season buttons. Focus on a
 * season button picks an episode and builds an EpisodesAdapter, and episode focus or clicks
 * refresh the header preview or start playback. A recommendation click pushes a new entity and
 * back pops it, so removeObservers has to run before another entity is observed. onKeyDown moves
 * D-pad focus between the header, season buttons, grid and recommendation row.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.get
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.Observer

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.NetMonitor
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment
import com.ralsadex.tv.tclchannel.ui.foryou.components.MovieDetailsView
import com.ralsadex.tv.tclchannel.ui.foryou.components.SeasonButtons
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.currentEpisode
import com.ralsadex.tv.tclchannel.ui.foryou.utils.currentSeason
import com.ralsadex.tv.tclchannel.ui.foryou.utils.episodeIndex
import com.ralsadex.tv.tclchannel.ui.foryou.utils.seasonIndex
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCard
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCardPresenter

import com.google.gson.Gson

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Serves as the listener for the rows fragment, preview countdown, cards, season buttons, episode
 * adapter and global focus changes, so most UI events come back through the overrides below.
 */
open class TvDetailFragment : ForyouBaseFragment(), BaseOnItemViewClickedListener<Row>, BaseOnItemViewSelectedListener<Row>, TCountDown.Listener, GuessCard.Listener, ViewTreeObserver.OnGlobalFocusChangeListener, SeasonButtons.Listener, EpisodesAdapter.OnFocusChangeListener, EpisodesAdapter.OnClickItemListener {

    /**
     * These views are bound in onCreateView, and any key or focus callback that reads them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var movie_detail_view: MovieDetailsView
    private lateinit var season_buttons: SeasonButtons
    private lateinit var gridViewEpisode: VerticalGridView
    private lateinit var fragment_container: RelativeLayout
    private lateinit var iv_gradient_botton: ImageView

    /**
     * The first entry comes from the arguments, each recommendation click appends one and
     * onBackPressed removes the last. Most methods call last(), which throws on an empty list.
     */
    val vodEntities: MutableList<VodEntity> = ArrayList()
    /**
     * Holds at most one ListRow of recommendations and is cleared and refilled in
     * onVodProgramChanged.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private var cardPresenter: GuessCardPresenter? = null
    /**
     * Program from the arguments. It fills the header before any LiveData value arrives, is the
     * fallback in onVodProgramChanged, and supplies converted media URLs when an episode ID
     * matches.
     */
    private var program: Program? = null
    private lateinit var rowsSupportFragment: RowsSupportFragment
    /**
     * Both offsets are dp values that dip2px converts into the recommendation row's translationY:
     * DEACTIVE_OFFSET applies while no card has focus, ACTIVE_OFFSET while a GuessCard has focus.
     */
    private val DEACTIVE_OFFSET = 122
    private val ACTIVE_OFFSET = 32
    private var curSelectedView: View? = null
    private var selectedGridView: View? = null
    private var lastFocusButtonView: View? = null
    private var homeProgramId = "-1"
    /**
     * Dash-separated path extended by each recommendation click and trimmed by back. For example
     * "3" becomes "3-4" after clicking card 4 and returns to "3" on back. It stays null if the
     * argument was absent.
     */
    private var programIndexInfo: String? = null
    /**
     * -1 means no season button is recorded, so the next season focus always counts as a change in
     * onFocusChanged.
     */
    private var position = -1// radio button
    /**
     * Set in onItemClicked just before the debounced handler appends it to programIndexInfo.
     */
    private var indexOfItem = 0
    /**
     * Index of the focused episode in the grid, or -1 for none. Most D-pad branches in onKeyDown
     * test it.
     */
    private var selectedEpisodePosition = -1
    /**
     * Row count of the current season's grid, the ceiling of episodes / NUM_COLUMNS, recomputed in
     * onSeasonBtnClick.
     */
    private var numRows = 1
    private var listRowAdapter: ArrayObjectAdapter? = null
    /**
     * Index of the selected card in the recommendation row. At 0 the left key is consumed.
     */
    private var curSelectedPosition = -1
    private var playedGuessCard: GuessCard? = null


    /**
     * Every NetMonitor created in this fragment gets this callback: invoke shows a notice dialog
     * and plugOut dismisses it. It holds the fragment to reach its context and strings.
     */
    private class PoorNetCallback(private val fragment: TvDetailFragment) : NetMonitor.ICallback() {
        private var commDoingDialog: CommNoticeDialog? = null

        override fun invoke() {
            showWarmReminderDialog()
        }

        override fun plugOut() {
            commDoingDialog?.dismiss()
        }

        private fun showWarmReminderDialog() {
            Timber.tag(TAG)
            Timber.i("showWarmReminderDialog")
            // requireContext throws if the fragment is detached when the monitor calls back.
            CommNoticeDialog(fragment.requireContext()).apply {
                setTitle(R.string.warm_reminder_dialog_title)
                setNoticeContent(fragment.getString(R.string.warm_reminder_dialog_content))
                setBtnView(fragment.getString(R.string.warm_reminder_dialog_confirm), R.id.btn_okay
                ) { dismiss() }
                // Hides the second button so only the confirm button remains.
                findViewById<View>(R.id.btn_resent).visibility = View.GONE
                setCancelable(true)
                show()
                // Keeps only the latest dialog; if invoke runs twice, plugOut dismisses only the
                // second one.
                commDoingDialog = this
            }
        }

    }

    /**
     * Wrapped with debounceOnMainThread using a 300 ms window. A click on a GuessCard with a
     * non-null bundleId pushes a new VodEntity for it, and all other views are ignored. Observers
     * are removed first so that only the new entity's emissions drive the page.
     */
    private val debounceCardClicked: (View) -> Unit = debounceOnMainThread(300L) { view: View ->
        when (view) {
            is GuessCard -> {
                view.getProgram()?.bundleId?.let { bundleId ->
                    removeObservers()
                    val entity = VodEntity(
                        bundleId,
                        netMonitor =  NetMonitor(lifecycle, poorNetCallback)
                    )
                    entity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
                    vodEntities.add(entity)
                    // Appends the card index recorded by onItemClicked, e.g. "2" with card 5
                    // becomes "2-5". A null value stays null.
                    programIndexInfo = programIndexInfo?.let { info -> "$info-$indexOfItem" }
                }
            }
        }
    }


    companion object {
        private const val TAG = "TvDetailFragment"
        /** The vod program observer's handler in static form (app.ui.support dispatchers). */
        @JvmStatic
        fun onVodProgramObserved(f: TvDetailFragment, p: VodProgram) = f.vodProgramliveDataObserver.onChanged(p)
        /**
         * Number of columns in the episode grid. It also drives the row count, the first-column
         * test and the last-row tests in onKeyDown. It lives in the companion, so all instances
         * share it.
         */
        private var NUM_COLUMNS = 20

        /**
         * Stores the four values only when program is non-null; otherwise the bundle is empty and
         * onCreateView creates no VodEntity. The keys must match the ones onCreateView reads,
         * including the capitalised "Key_drm".
         */
        fun newInstance(
            program: String?,
            iSideMenu: ISideMenu?,
            indexInfo: String?,
            vodProgram: Program,
            drm: Drm?,
        ): TvDetailFragment {
            val terminatorContentPageFragment = TvDetailFragment()
            val args = Bundle()
            if (program != null) {
                args.putString("key_program", program)
                args.putParcelable("Key_drm", drm)
                args.putString("key_program_indexinfo", indexInfo)
                args.putParcelable("key_vod_program", vodProgram)
            }
            terminatorContentPageFragment.arguments = args
            return terminatorContentPageFragment
        }

    }


    /**
     * Converts dp to px and adds 0.5 without truncating, so 32 dp at density 2.0 gives 64.5f.
     */
    private fun dip2px(dpValue: Int): Float {
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        return (dpValue * density + 0.5f)
    }

    //alpha animation for background
    private fun bgSelectedAnimation(alpha: Float, duration: Long) {
        iv_gradient_botton.animate().alpha(alpha).setDuration(duration)
    }

    //translation animation for the recommendation rows
    private fun fragmentSelectedAnimation(translationY: Float, duration: Long) {
        rowsSupportFragment.view?.animate()?.translationY(translationY)?.setDuration(duration)
    }

    //alpha animation for gridViewEpisode
    private fun gridViewEpisodeAnimation(alpha: Float, duration: Long) {
        // With pivotY at 0, scaling shrinks the grid toward its top edge. Scale and alpha receive
        // the same value, so 0 collapses and hides the grid and 1 restores it.
        with(gridViewEpisode) {
            pivotY = 0F
        }
        val animatorSet = gridViewEpisode.animate()
        animatorSet.setDuration(duration)
        animatorSet.scaleY(alpha)
        animatorSet.alpha(alpha)
        animatorSet.start()
    }


    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 2025 is handled here; other results go straight to super.
        if (requestCode == 2025) {
            // When the result carries key_playing_progress=true, the grid selection resets to the
            // first item and the method returns before calling super.
            if(data?.getBooleanExtra("key_playing_progress", false) == true){
                gridViewEpisode.setSelectedPositionSmooth(0)
                return
            }
            // The season and episode numbers read from the top entity are compared directly with
            // position and selectedEpisodePosition as indices.
            val seriesSNumENum = vodEntities.last().getSeriesSNumENum()

            val s = seriesSNumENum?.get(0)
            val e = seriesSNumENum?.get(1)
            Timber.tag(TAG)
            Timber.i("onActivityResult $s ,episode=$e ,position=$position ,selectedEpisodePosition=${selectedEpisodePosition}")

            // If the season differs, position is reset to -1 so the posted focus request counts as
            // a change in onFocusChanged, which then rebuilds the grid. For example, s=2 while
            // position=0 focuses the third button.
            if(position != s){
                if (s != null) {
                    position = -1
                    vodEntities.last().reloadSeriesIndex()
                    season_buttons.radio_group[s].post {
                        season_buttons.radio_group[s].requestFocus()
                    }
                }
            } else {
                // Same season but a different episode: the index is stored on both fragment and
                // entity, then the grid scrolls and redraws fully.
                if(selectedEpisodePosition != e){
                    if (e != null) {
                        selectedEpisodePosition = e
                        vodEntities.last().episodeIndex = e
                        gridViewEpisode.setSelectedPositionSmooth(vodEntities.last().episodeIndex)
                        gridViewEpisode.adapter?.notifyDataSetChanged()
                    }
                } else {
                    // Same episode: only that item is redrawn, and the header preview is refreshed
                    // through onEpisodeProgramChanged.
                    gridViewEpisode.adapter?.notifyItemChanged(selectedEpisodePosition)
                    onEpisodeProgramChanged(vodEntities.last())
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackBtnClick() {
        // canResponseClick gates rapid repeated clicks, which are only logged.
        if (canResponseClick()) {
            Timber.tag(TAG)
            Timber.d("on back btn click.")
            activity?.onBackPressed()
        } else {
            Timber.tag(TAG)
            Timber.d("on back btn click but short in last click, ignore.")
        }
    }

    /**
     * Pops the top entity and returns true, hiding this view, only when the stack becomes empty.
     * Otherwise it re-observes the new top entry, and since LiveData delivers its current value to
     * a new active observer, the page redraws for the previous series.
     */
    override fun onBackPressed(): Boolean {
        with(vodEntities) {
            if (isNotEmpty()) {
                removeObservers()
                val entity = vodEntities.removeLast()
                Timber.tag(TAG)
                Timber.d("${entity.vodProgram.value}")
                if (vodEntities.isEmpty()) {
                    video_preview_view?.visibility = View.GONE
                } else {
                    // Drops the segment appended by the card click that pushed the removed entity.
                    programIndexInfo = programIndexInfo?.substringBeforeLast("-")
                    vodEntities.last().vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
                }
            }
            if (isEmpty()) view?.visibility = View.GONE
            return isEmpty()
        }
    }

    override fun onCardCountDownFinish(selectedCardView: GuessCard) {
        Timber.tag(TAG)
        Timber.d("onCardCountDownFinish")
        // Kept until onDestroy. The card's program, if any, is played immediately.
        playedGuessCard = selectedCardView
        selectedCardView.getProgram()?.let {
            startPlaybackActivityForProgram(it)
        }
    }

    /**
        list item click listener
    **/
    override fun onClickItem(view: View, position: Int) {
        // position indexes the episodes of the season at the top entity's seasonIndex. Nothing
        // plays if the series, season list, season, episode list or episode is null.
        val vodEntity = vodEntities.last()
        Timber.tag(TAG)
        Timber.i("episodeIndex = ${vodEntity.episodeIndex}")
        vodEntity.tvSeri?.seasons?.get(vodEntity.seasonIndex)?.let { season ->
            season.episodes?.let { episodes ->
                episodes[position]?.let { program ->
                    startPlaybackActivityForProgram(program)
                }
            }
        }
    }

    override fun onCountDownEnding() {
        Timber.tag(TAG)
        Timber.d("onCountDownEnding")
        // When the back button holds focus, a DPAD_CENTER press is injected on a separate thread
        // because Instrumentation's sync key methods must not run on the main thread. Any
        // exception is printed and otherwise ignored.
        if (season_buttons.btn_back.hasFocus()) {
            // simulate a center key press on the focused back button
            object : Thread() {
                override fun run() {
                    try {
                        val keyEvent = KeyEvent.KEYCODE_DPAD_CENTER
                        val inst = Instrumentation()
                        inst.sendKeyDownUpSync(keyEvent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }.start()
        } else {
            // Otherwise the top entity's current episode plays, and nothing happens when it has
            // none.
            val currentEpisode = vodEntities.last().currentEpisode?:return
            startPlaybackActivityForProgram(currentEpisode)
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_tv_detail, container, false)

        with(fragmentView) {

            movie_detail_view = findViewById(R.id.movie_detail_view)
            season_buttons = findViewById(R.id.season_buttons)
            gridViewEpisode = findViewById(R.id.gridview_episode)
            fragment_container = findViewById(R.id.fragment_container)
            iv_gradient_botton = findViewById(R.id.iv_gradient_botton)
            season_buttons.apply {
                setListener(this@TvDetailFragment)
            }

            //preview manage
            video_preview_view = findViewById(R.id.video_preview_view)
            video_preview_view?.setCountDownListener(this@TvDetailFragment)
            cardPresenter = GuessCardPresenter(this@TvDetailFragment)
            // The layout must contain a RowsSupportFragment with id row1, or the cast throws. Its
            // grid starts unfocusable until onVodProgramChanged finds recommendations.
            rowsSupportFragment = (childFragmentManager.findFragmentById(R.id.row1) as RowsSupportFragment).apply {
                adapter = rowsAdapter
                setOnItemViewClickedListener(this@TvDetailFragment)
                onItemViewSelectedListener = this@TvDetailFragment
            }.also {
                it.verticalGridView?.setFocusable(false)
            }
            // While the favorite button has focus the preview countdown is cancelled, and it
            // restarts when focus leaves.
            movie_detail_view.vod_details_view.iv_no_favorite.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    video_preview_view?.cancelCountDown()
                } else {
                    video_preview_view?.resetCountDown()
                }
            }

            // Reads the keys written by newInstance. A missing key_program leaves vodEntities
            // empty.
            arguments?.let { bundle1 ->
                program = bundle1.getParcelable("key_vod_program")
                bundle1.getString("key_program")?.let { program ->
                    Timber.tag(TAG)
                    Timber.i("vodProgramliveDataObserver start")
                    val entity = VodEntity(
                        program,
                        netMonitor = NetMonitor(lifecycle, poorNetCallback)
                    )
                    vodEntities.add(entity)
                    homeProgramId = program
                }
                drm = bundle1.getParcelable("Key_drm")
                Timber.tag(TAG)
                Timber.i("onCreateView: drm %s", drm)
                programIndexInfo = bundle1.getString("key_program_indexinfo")
                Timber.tag(TAG)
                Timber.e("index Info = ${programIndexInfo}")

            }
            // Fills the header from the argument program before any LiveData emission. When the
            // preview conversion reports a converted URL, the stream and VAST URLs are stored on
            // this program so later matching episodes can copy them.
            program?.let { program ->
                movie_detail_view.vod_details_view.setInfo(
                    program,
                    program.title,
                    program.desc,
                    program.rating,
                    program.genre,
                    UIUtils.getTimeString(program.length)
                )
                program.media?.let {
                    performPreviewMedia(program.phMedium, program, program.drm) { resp ->
                        Timber.tag(TAG)
                        Timber.i("onCreateView(), performPreviewMedia formatedUrlDone.")
                        if (program.notConvertedUrl() && resp.hasConvert) {
                            program.isConvertedUrl = true
                            program.media = resp.streamUrl
                            program.vast_urls = resp.vastUrls
                        }
                    }
                }
            }
            // Places the recommendation row at the inactive offset without animation.
            fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 0)

            // reloadSeriesIndex runs before observing, so the first emission sees fresh season and
            // episode indices. onResume observes again as well.
            if (vodEntities.isNotEmpty()) {
                val entity = vodEntities.last()
                entity.reloadSeriesIndex()
                Timber.tag(TAG)
                Timber.i("vodProgramliveDataObserver start 1")
                entity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
            }
            // Reads watch history off the main thread. Season and episode default to 1 unless both
            // stored numbers are positive, and the key is "bundleId_s_e", e.g. id "abc" with
            // stored [2,5] gives "abc_2_5". The results are only logged.
            program?.let { program ->
                program.bundleId?.let { programId ->
                    GlobalScope.launch() {
                        val histroyMgr = HistoryManager.getInstance()
                        var s = 1
                        var e = 1
                        val seriesSNumENum = histroyMgr.getSeriesSNumENum(programId)
                        if (seriesSNumENum[0] > 0 && seriesSNumENum[1] > 0) {
                            s = seriesSNumENum[0]
                            e = seriesSNumENum[1]
                        }
                        val ep = "${programId}_${s}_${e}"
                        val seriesEpisodePlayTimer = histroyMgr.getSeriesEpisodePlayTime(ep, programId)
                        Timber.i("get series history episodeId=$ep ,seriesEpisodePlayTimer=$seriesEpisodePlayTimer")
                    }
                }
            }

        }
        return fragmentView
    }


    /**
     * Detaches adapters and listeners from views that may outlive this instance. The isInitialized
     * checks cover the case where onCreateView never ran.
     */
    override fun onDestroy() {
        listRowAdapter?.clear()
        listRowAdapter = null

        if (this::season_buttons.isInitialized)
            season_buttons.setListener(null)
        video_preview_view?.cancelCountDown()
        video_preview_view?.setCountDownListener(null)

        rowsAdapter.clear()
        if (this::rowsSupportFragment.isInitialized) {
            rowsSupportFragment.adapter = null
            rowsSupportFragment.setOnItemViewClickedListener(null)
            rowsSupportFragment.onItemViewSelectedListener = null
        }
        cardPresenter = null
        playedGuessCard = null
        super.onDestroy()
    }

    /**
     * Runs on both focus gain and loss of an episode item, recording the view and index on the
     * fragment and the top entity. The header changes only when the season buttons don't hold
     * focus, so cycling seasons doesn't refresh it from the grid.
     */
    override fun onFocusChange(itemView: View, hasFocus: Boolean, position: Int) {
        val vodEntity = vodEntities.last()
        Timber.tag(TAG)
        Timber.i("episodeIndex = ${vodEntity.episodeIndex}")
        Timber.tag(TAG)
        Timber.d("setOnFocusChangeListener onFocusChange position=$position")
        selectedGridView = itemView
        selectedEpisodePosition = position
        vodEntity.episodeIndex = position
        if (!season_buttons.hasFocus()) onEpisodeProgramChanged(vodEntity)
    }

    /**
    season_buttons onFocusChanged callback
     **/
    override fun onFocusChanged(view: View, hasFocus: Boolean) {
        Timber.tag(TAG)
        Timber.i("onFocusChanged  focus:$hasFocus $view")
        // Acts only while focus is inside the season buttons. indexOfChild returns -1 for a view
        // outside the radio group, which records -1 and skips the rest.
        if (season_buttons.hasFocus()) {
            lastFocusButtonView = view
            with(view) {
                season_buttons.radio_group.indexOfChild(view).apply {
                    val changed = this@TvDetailFragment.position != this
                    Timber.tag(TAG)
                    Timber.i("onFocusChanged index=$this ,position=${this@TvDetailFragment.position}")
                    this@TvDetailFragment.position = this
                    if (this >= 0) {
                        if (changed) {
                            vodEntities.last().let {
                                Timber.tag(TAG)
                                Timber.i("onFocusChanged seasonIndex=${it.seasonIndex} ,episodeIndex=${it.episodeIndex}")
                                // A different season stores its index and starts at its first
                                // episode not fully watched. The same season, reached after
                                // position was reset to -1, moves focus into the grid instead. For
                                // example, position 0 and focus on button 1 sets seasonIndex=1 and
                                // episodeIndex=getFocusEpisode(1).
                                if (it.seasonIndex != this@TvDetailFragment.position) {
                                    it.seasonIndex = this@TvDetailFragment.position
                                    it.episodeIndex = getFocusEpisode(this@TvDetailFragment.position)
                                } else {
                                    gridViewEpisode.post { gridViewEpisode.requestFocus() }
                                }
                            }
                            // Rebuilds the grid for the season, whichever branch ran.
                            onSeasonBtnClick(this@TvDetailFragment.position)
                        }
                    }
                }
            }
        }
    }

    /**
     * Animates only on transitions into or out of a recommendation card; moves between two cards,
     * or between two non-card views, only update curSelectedView. Entering hides the gradient,
     * raises the row, stops the countdown and collapses the grid, and leaving reverses each step
     * and restarts the countdown.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        curSelectedView = newFocus
        val isOldNewVisible = newFocus is GuessCard
        if (isOldNewVisible && oldFocus !is GuessCard) {
            bgSelectedAnimation(0f, 300)
            fragmentSelectedAnimation(dip2px(ACTIVE_OFFSET), 300)
            video_preview_view?.apply {
                cancelCountDown()
            }
            gridViewEpisodeAnimation(0f, 200)
            return
        }
        if (oldFocus is GuessCard && !isOldNewVisible) {
            bgSelectedAnimation(1f, 300)
            fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 300)
            video_preview_view?.apply {
                resetCountDown()
            }
            gridViewEpisodeAnimation(1f, 300)
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Assumes the row is a ListRow backed by an ArrayObjectAdapter. The index is recorded
        // before the debounced handler runs, which reads it.
        val listRowAdapter = (row as ListRow).adapter as ArrayObjectAdapter
        indexOfItem = listRowAdapter.indexOf(item)
        itemViewHolder?.view?.let {
            debounceCardClicked.invoke(it)
        }
    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        itemViewHolder?.view?.let {
            // Records the selected card's index, which onKeyDown uses to block left on the first
            // card.
            val listRowAdapter = (row as ListRow).adapter as ArrayObjectAdapter
            curSelectedPosition = listRowAdapter.indexOf(item)
        }
    }

    /**
     * Returning true consumes the key. Inside each key the first matching branch wins, and keys
     * that match no branch return false so default focus search handles them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> when {
                (curSelectedView is GuessCard) && curSelectedPosition == 0 && !season_buttons.hasFocus()-> {
                    Timber.tag(TAG)
                    Timber.d("this is the first card, intercept the  left key down")
                    return true
                }
                // p / N * N uses integer division and equals p only when p is a multiple of N,
                // i.e. in the first column. With N=20, 40 is blocked and 41 is not. -1 gives 0, so
                // no selection is not blocked.
                gridViewEpisode.hasFocus() && selectedEpisodePosition == selectedEpisodePosition / NUM_COLUMNS*NUM_COLUMNS -> {
                    Timber.tag(TAG)
                    Timber.d("this is the gridViewEpisode first item, intercept the  left key down")
                    return true
                }
                movie_detail_view.vod_details_view.iv_no_favorite.isFocused() -> {
                    Timber.tag(TAG)
                    Timber.d("this is the gridViewEpisode first item, intercept the  left key down")
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_UP -> when {
                (((selectedEpisodePosition > -1) && (selectedEpisodePosition < NUM_COLUMNS) && (getEpisodesSize() > NUM_COLUMNS))) -> {
                    if (season_buttons.hasFocus()) {
                        movie_detail_view.vod_details_view.iv_no_favorite.setFocusable(true)
                        movie_detail_view.vod_details_view.iv_no_favorite.requestFocus()
                        return true
                    } else if (movie_detail_view.vod_details_view.iv_no_favorite.isFocused()) {
                        Timber.tag(TAG)
                        Timber.d("this is the gridViewEpisode first item, intercept the  left key down")
                        return true
                    } else {
                        lastFocusButtonView?.requestFocus()
                        return true
                    }
                }
                (curSelectedView is GuessCard) -> {
                    selectedGridView?.requestFocus()
                    return true
                }
                ((curSelectedView is TextView) && (getEpisodesSize() <= NUM_COLUMNS)) -> {
                    if (season_buttons.hasFocus()) {
                        movie_detail_view.vod_details_view.iv_no_favorite.setFocusable(true)
                        movie_detail_view.vod_details_view.iv_no_favorite.requestFocus()
                        return true
                    } else {
                        lastFocusButtonView?.requestFocus()
                        return true
                    }
                }
                (selectedEpisodePosition == -1) -> {
                    movie_detail_view.vod_details_view.iv_no_favorite.setFocusable(true)
                    movie_detail_view.vod_details_view.iv_no_favorite.requestFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                // isLastLine holds when p is at least (numRows-1)*N and below the episode count;
                // 45 episodes and N=20 give numRows=3 and a last row of 40..44. From the favorite
                // button, down goes to the season button; otherwise focus moves into the
                // recommendation row.
                isLastLine() && !season_buttons.hasFocus() -> {
                    if (movie_detail_view.vod_details_view.iv_no_favorite.hasFocus()) {
                        lastFocusButtonView?.requestFocus()
                        return true
                    } else {
                        rowsSupportFragment.verticalGridView?.requestFocus()
                        return true
                    }
                }
                season_buttons.hasFocus() -> {
                    gridViewEpisode.requestFocus()
                    return true
                }

                (getEpisodesSize() > NUM_COLUMNS && selectedEpisodePosition > (getEpisodesSize() - 1 - NUM_COLUMNS) && selectedEpisodePosition <= (((numRows - 1) * NUM_COLUMNS))) -> {
                    val lines = (gridViewEpisode.childCount + NUM_COLUMNS - 1) / (NUM_COLUMNS)
                    gridViewEpisode.getChildAt((lines - 1) * (NUM_COLUMNS)).requestFocus()
                    return true
                }
                (movie_detail_view.vod_details_view.iv_no_favorite.hasFocus()) -> {
                    // With no episode selected the favorite button becomes unfocusable and the key
                    // is consumed; otherwise focus returns to the last season button.
                    if (selectedEpisodePosition == -1) {
                        movie_detail_view.vod_details_view.iv_no_favorite.setFocusable(false)
                        return true
                    } else {
                        lastFocusButtonView?.requestFocus()
                        return true
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right is blocked while the favorite button has focus.
                if (movie_detail_view.vod_details_view.iv_no_favorite.isFocused()) {
                    Timber.tag(TAG)
                    Timber.d("this is the gridViewEpisode first item, intercept the  left key down")
                    return true
                }
            }
        }
        return false
    }

    override fun onPause() {
        Timber.tag(TAG)
        Timber.d("onPause")
        if (vodEntities.isNotEmpty()) {
            // Observation and the global focus listener are paired with onResume, so LiveData
            // updates and the focus animations only apply while the fragment is resumed.
            removeObservers()
        }
        activity?.let { removeGlobalFocusChangeListener(this, this, it) }
        super.onPause()
    }

    override fun onResume() {
        Timber.tag(TAG)
        Timber.d("onResume")
        if (vodEntities.isNotEmpty()) {
            vodEntities.last().vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
        }
        activity?.let { addGlobalFocusChangeListener(this, this, it) }
        super.onResume()
    }

    override fun restoreFocus(success: Boolean) {

    }

    /**
        season_buttons item click. inner logic
    **/
    override fun onSeasonBtnClick(seasonIndex: Int) {
        val vodEntity = vodEntities.last()
        Timber.tag(TAG)
        Timber.i("episodeIndex = ${vodEntity.episodeIndex}")
        vodEntity.tvSeri?.let { tvSeri ->
            tvSeri.seasons?.get(seasonIndex)?.let { season ->
                season.episodes?.let { episodes ->
                    (vodEntity.vodProgram.value as VodProgram?)?.program?.bundleId?.let { bundleId ->
                        if (bundleId.isNotEmpty()) {
                            episodes.forEach { episode ->
                                episode.bundleId = bundleId
                                Program.updateProgramImage(
                                    episode,
                                    (vodEntity.vodProgram.value as VodProgram?)?.program
                                )
                            }
                        }
                    }
                    numRows = (episodes.size + NUM_COLUMNS - 1) / (NUM_COLUMNS)
                    Timber.tag(TAG)
                    Timber.d("onFocusChange  numRows = $numRows")
                    EpisodesAdapter(requireContext(), episodes, vodEntity).let { mAdapter ->
                        mAdapter.setOnFocusChangeListener(this)
                        mAdapter.setOnClickItemListener(this)
                        gridViewEpisode.setAdapter(mAdapter)
                        gridViewEpisode.setSelectedPositionSmooth(vodEntity.episodeIndex)
                        selectedEpisodePosition = vodEntity.episodeIndex
                        // Posted so the logged childCount reflects the grid after layout.
                        gridViewEpisode.post {
                            val childCount = gridViewEpisode.childCount
                            Timber.tag(TAG)
                            Timber.d("gridViewEpisode.count=$childCount")
                        }
                    }
                }
            }
        }
        onEpisodeProgramChanged(vodEntity)
    }

    /**
     * Clears all focus-tracking state so a newly shown series starts with no selected card,
     * episode or season. Setting position to -1 makes the next season focus count as a change.
     */
    private fun resetInitDate() {
        curSelectedPosition = -1
        selectedEpisodePosition = -1

        curSelectedView = null
        selectedGridView = null
        lastFocusButtonView = null
        position = -1// radio button
        numRows = 1
    }

    /**
     * Declared after the lambdas that use it. They only read it when invoked, which is after
     * construction has initialised it.
     */
    private val poorNetCallback = PoorNetCallback(this)
    /**
     * Ignores its argument and reads the top entity's current value. When that program's episodeId
     * equals the argument program's and the entity is not converted yet, it copies the argument
     * program's converted media and VAST URLs.
     */
    private val vodProgramliveDataObserver = Observer<VodProgram> { data ->
        if (vodEntities.isNotEmpty()) {
            Timber.tag(TAG)
            Timber.i("last  value: ${vodEntities.last().vodProgram.value?.let { it as VodProgram }.toString()}")
            // 添加电视剧后，重置数据
            resetInitDate()

            if ((vodEntities.last().vodProgram.value as VodProgram?)?.program?.episodeId.equals(program?.episodeId, ignoreCase = false)) {
                Timber.tag(TAG)
                Timber.i("vodProgramliveDataObserver, episodeId is same.")
                vodEntities.last().apply {
                    if (this.notConvertedUrl()) {
                        if (this@TvDetailFragment.program?.isConvertedUrl == true) {
                            vodEntities.last().program?.isConvertedUrl = true
                            vodEntities.last().program?.media = this@TvDetailFragment.program?.media
                            vodEntities.last().program?.vast_urls = this@TvDetailFragment.program?.vast_urls
                        }
                    }
                }
            }
            onVodProgramChanged(vodEntities.last())
        } else {
            Timber.tag(TAG)
            Timber.e("vodEntities list is null")
        }
    }

    /**
     * Returns 0 when there is no current season or episode list.
     */
    private fun getEpisodesSize() = vodEntities.last().currentSeason?.episodes?.size?:0
    private fun isLastLine() = (selectedEpisodePosition >= ((numRows - 1) * NUM_COLUMNS) && selectedEpisodePosition < (getEpisodesSize()))

    // first episode of the season that is not fully watched
    private fun getFocusEpisode(seasonIndex: Int): Int {
        val vodEntity = vodEntities.last()
        vodEntity.tvSeri?.seasons?.get(seasonIndex)?.episodes?.let { episodes ->
            for (i in 0 until episodes.size) {
                if (vodEntity.getProgress(episodes[i]) != 100) {
                    Timber.tag(TAG)
                    Timber.d("getFocusEpisode selectIndex = $i")
                    return i
                }
            }
        }
        return 0
    }

    /**
     * Rebuilds the recommendation row on every call and makes the row focusable only when it has
     * items. Without a program from the entity or the argument it returns before the grid and
     * season buttons are set up.
     */
    private fun onVodProgramChanged(vodEntity: VodEntity, resetSeriesIndex: Boolean = true) {
        rowsAdapter.clear()
        val listItems = vodEntity.recommendList.value
        val noRecommend: Boolean
        if (!listItems.isNullOrEmpty()) {
            rowsSupportFragment.verticalGridView?.setFocusable(true)
            listRowAdapter = ArrayObjectAdapter(cardPresenter).also { it.addAll(0, listItems) }
            ListRow(HeaderItem(0, "Guess you may like"), listRowAdapter).let {
                rowsAdapter.add(it)
            }
            noRecommend = false
        } else {
            rowsSupportFragment.verticalGridView?.setFocusable(false)
            noRecommend = true
        }
        // The entity's program takes precedence over the argument program.
        val program: Program = (vodEntity.vodProgram.value as VodProgram?)?.program ?: this.program ?: return
        Timber.tag(TAG)
        Timber.d("set program title: ${program.title}, ${program.desc}")
        if (noRecommend) {
            rowsSupportFragment.verticalGridView?.clearFocus()
            rowsSupportFragment.verticalGridView?.setFocusable(false)
        }
        if (resetSeriesIndex)
            vodEntity.reloadSeriesIndex()
        gridViewEpisode.setItemViewCacheSize(60)
        gridViewEpisode.setHasFixedSize(true)
        gridViewEpisode.setNumColumns(NUM_COLUMNS)
        // Handing the entity to the season buttons is the last step, after the grid's column count
        // is set.
        season_buttons.setVodEntity(vodEntity)
    }

    /**
     * Removes this fragment's observer from every entity, not only the top one, so no earlier
     * series keeps updating the page.
     */
    private fun removeObservers() {
        vodEntities.forEach { vodEntity ->
            if (vodEntity.vodProgram.hasObservers())
                vodEntity.vodProgram.removeObserver(vodProgramliveDataObserver)
        }
    }

    /**
     * Mutates p in place and returns the same instance: source and provider come from the top
     * series, while bundleId and three image fields come from recomended.
     */
    private fun convertProgram(p: Program, recomended: Program): Program {
        // use previous movie's metadata
        with(p) {
            this.source = vodEntities.last().tvSeri?.source
            this.provider = vodEntities.last().tvSeri?.provider
        }
        // use converted url image
        with(p) {
            this.bundleId = recomended.bundleId
            this.phMedium = recomended.phMedium
            this.pvSmall = recomended.pvSmall
            this.phSmall = recomended.phSmall
            // ignore other image
        }
        return p
    }

    /**
     * Returns the top entity's current episode, or null without changing the UI. On a matching
     * episodeId, the argument program's converted URLs are copied onto the episode before the
     * header, background and preview are refreshed, and a later conversion result is stored on the
     * episode.
     */
    private fun onEpisodeProgramChanged(vodEntity: VodEntity) :Program? {
        val pro = vodEntity.currentEpisode
        pro ?: return null
        if (pro.episodeId.equals(program?.episodeId, ignoreCase = false)) {
            Timber.tag(TAG)
            Timber.i("onEpisodeProgramChanged(), episodeId is same.")
            pro.apply {
                if (this.notConvertedUrl()) {
                    if (this@TvDetailFragment.program?.isConvertedUrl == true) {
                        this.isConvertedUrl = true
                        this.media = this@TvDetailFragment.program?.media
                        this.vast_urls = this@TvDetailFragment.program?.vast_urls
                    }
                }
            }
        }
        pro.apply {
            movie_detail_view.vod_details_view.setInfo(
                this,
                this.title,
                this.desc,
                this.rating,
                this.genre,
                UIUtils.getTimeString(this.length)
            )
            pro.phBackground?.let { backgroundImgUrl -> video_preview_view?.show_background_image(backgroundImgUrl) }
            pro.media?.let {
                performPreviewMedia(pro.phMedium, pro, pro.drm) { resp ->
                    Timber.tag(TAG)
                    Timber.i("onEpisodeProgramChanged(), performPreviewMedia formatedUrlDone.")
                    if (pro.notConvertedUrl() && resp.hasConvert) {
                        pro.isConvertedUrl = true
                        pro.media = resp.streamUrl
                        pro.vast_urls = resp.vastUrls
                    }
                }
            }
            return pro
        }
    }

    /**
     * The season and episode indices always come from the top entity, even for a recommendation
     * card's program. When the top entity has a program, convertProgram merges its metadata into
     * the one played; otherwise it plays unchanged.
     */
    private fun startPlaybackActivityForProgram(program: Program) {
        Timber.tag(TAG)
        Timber.d("tv series ${Gson().toJson(program.getProgram())}, promIndexInfo:${programIndexInfo}")
        val vodEntity = vodEntities.last()
        val indexInfo = intArrayOf(vodEntity.seasonIndex, vodEntity.episodeIndex)
        val pro = vodEntity.vodProgram.value?.let { vodProgram ->
            val recommendItem = (vodProgram as VodProgram).program
                ?: return@let program
            // keep use previous metadata
            convertProgram(program, recommendItem)
        } ?: program
        startPlaybackActivity(pro, indexInfo = programIndexInfo, seIndex = indexInfo)
    }
}
