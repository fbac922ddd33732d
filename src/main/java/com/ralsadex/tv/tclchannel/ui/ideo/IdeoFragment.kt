/*
 * Builds a TV detail screen for one VOD program, with title, description, rating and genre, a
 * preview through the inherited video_preview_view, and one row of recommended program cards below
 * it. vodEntities works as a stack: the id passed in the arguments is the bottom entry, each card
 * click pushes a new VodEntity, and back pops one. Only the top entity's vodProgram is observed,
 * so removeObservers runs before every push or pop, and onPause and onResume detach and reattach
 * it. Each delivery redraws the details, the preview and the card row. Focus moving into or out of
 * the card row animates the row and gradient and pauses or restarts the preview countdown; when
 * the countdown ends, a center key press is injected.
 */
package com.ralsadex.tv.tclchannel.ui.ideo

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.LinearLayoutCompat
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

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment
import com.ralsadex.tv.tclchannel.ui.foryou.components.MovieDetailsView
import com.ralsadex.tv.tclchannel.ui.foryou.components.TButton
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.components.VodControlButtons
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesActivity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.previewProgram
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCard
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCardPresenter

import timber.log.Timber

/**
 * Receives row clicks and selections from the child RowsSupportFragment, control-button and
 * countdown callbacks from the custom views, card callbacks from GuessCard, window-wide focus
 * changes and tutorial-video callbacks.
 */
class IdeoFragment : ForyouBaseFragment(), OnItemViewClickedListener, OnItemViewSelectedListener, VodControlButtons.Listener, TCountDown.Listener,
    GuessCard.Listener, ViewTreeObserver.OnGlobalFocusChangeListener, TutorialVideo.Listener {
    private var cardPresenter: GuessCardPresenter? = null
    private var fragment_container: RelativeLayout? = null
    private lateinit var iv_gradient_botton: ImageView
    private var listRowAdapter: ArrayObjectAdapter? = null
    private lateinit var movie_detail_view: MovieDetailsView
    /**
     * Set when a card's own countdown finishes and cleared in onDestroy.
     */
    private var playedGuessCard: GuessCard? = null
    /**
     * Program passed in the arguments; it is shown at once and is the fallback whenever the top
     * entity has no loaded program yet.
     */
    private var program: Program? = null
    /**
     * Dash-separated path of card positions: a card click appends "-index" and back strips the
     * last segment, e.g. "3" becomes "3-2" after clicking card 2 and returns to "3" on back; while
     * null it stays null.
     */
    private var programIndexInfo: String? = null
    /**
     * Holds at most one ListRow, and onVodProgramChanged rebuilds it from scratch.
     */
    private var rowsAdapter: ArrayObjectAdapter = ArrayObjectAdapter(ListRowPresenter())
    private lateinit var rowsSupportFragment: RowsSupportFragment
    private lateinit var tutorial_container: LinearLayoutCompat
    private lateinit var vod_control_button: VodControlButtons<Program>
    /**
     * Stack of opened programs; last() is the one on screen and the only one observed.
     */
    val vodEntities: MutableList<VodEntity> = ArrayList()
    private var ideoIcon: ImageView? = null
    lateinit var btn_resume: TButton
    lateinit var addFavorite: TButton
    lateinit var removeFavorite: TButton
    /**
     * Last view that received focus anywhere in the window, written by onGlobalFocusChanged and
     * read by onKeyDown.
     */
    private var curSelectedView: View? = null
    private var lastFocusButtonView: View? = null
    /**
     * Index of the selected card within its row, -1 until a card is selected; used to stop
     * DPAD_LEFT on the first card.
     */
    private var curSelectedPosition: Int = -1
    private lateinit var verticalLine: View
    private lateinit var ideologo: ImageView
    /**
     * Row offsets in dp: 32 while a card has focus, 87 otherwise, so the row is pushed lower when
     * inactive.
     */
    private val ACTIVE_OFFSET = 32
    private val DEACTIVE_OFFSET = 87
    private var tutorialVideo: TutorialVideo? = null
    /**
     * Index of the last clicked card; it is written before the debounced handler runs, which reads
     * it into programIndexInfo.
     */
    private var indexOfItem = 0
    /**
     * Id from the arguments, or "-1" when none was given; playback of this program is started with
     * position 0.
     */
    private var homeProgramId = "-1"

    /**
     * Converts dp to px with density, adding 0.5 but never truncating, so 32 dp at density 2.0
     * gives 64.5f.
     */
    private fun dip2px(dpValue: Int): Float {
        val scale = requireContext().resources.displayMetrics.density
        return (dpValue * scale + 0.5f)
    }

    /**
     * Slides the rows fragment's view vertically; does nothing if that view does not exist yet,
     * and duration 0 places it immediately.
     */
    private fun fragmentSelectedAnimation(translationY: Float, duration: Long) {
        rowsSupportFragment.let {
            it.view?.animate()?.translationY(translationY)?.setDuration(duration)
        }
    }

    /**
     * Fades the bottom gradient: alpha 0 while cards are focused, 1 otherwise.
     */
    private fun bgSelectedAnimation(alpha: Float, duration: Long) {
        iv_gradient_botton.animate()?.alpha(alpha)?.setDuration(duration)
    }

    companion object {
        private const val TAG = "IdeoFragment"

        // The VOD-program observer as a static handler (the form app/ui/support's observer calls).
        @JvmStatic
        fun onVodProgramUpdated(fragment: IdeoFragment, program: VodProgram) =
            fragment.vodProgramliveDataObserver.onChanged(program)
        /**
         * Packs the arguments read back in onCreateView; when programId is null the bundle stays
         * empty, so no entity, program, DRM or index info reaches the fragment.
         */
        fun newInstance(programId: String?, menu: ISideMenu?, programInfo: String?, program: Program, drm: Drm?): IdeoFragment {
            val fragment = IdeoFragment()
            val args = Bundle()
            if (programId != null) {
                args.putString("key_program", programId)
                args.putParcelable("Key_drm", drm)
                args.putString("key_program_indexinfo", programInfo)
                args.putParcelable("key_vod_program", program)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * One shared observer for whichever entity is on top; it ignores the emitted value and always
     * reads vodEntities.last(). If that entity's bundleId equals the argument program's bundleId
     * (case-sensitive) and the entity still holds an unconverted URL, it copies the converted
     * media and VAST URLs already stored on the argument program. Then it redraws the screen
     * through onVodProgramChanged.
     */
    private val vodProgramliveDataObserver =
        Observer<VodProgram> {
            if (!vodEntities.isEmpty()) {
                val bundleId = vodEntities.last().bundleId
                if (bundleId.equals(program?.bundleId, false)) {
                    Timber.tag(TAG)
                    Timber.i("vodProgramliveDataObserver, bundleId is same.")
                    if (vodEntities.last().notConvertedUrl()) {
                        if (program?.isConvertedUrl == true) {
                            vodEntities.last().program?.isConvertedUrl = true
                            vodEntities.last().program?.media = program?.media
                            vodEntities.last().program?.vast_urls = program?.vast_urls
                        }
                    }
                }
                val vodEntity = vodEntities.last()
                Timber.d("last  value: " + (vodEntity.vodProgram?.value as VodProgram?)?.toString())
                onVodProgramChanged(vodEntity)
            } else {
                Timber.tag(TAG)
                Timber.e("vodEntities list is null")
            }
        }


    /**
     * Detaches adapters and listeners from the child fragment and custom views; the isInitialized
     * checks are needed because the lateinit views are only set in onCreateView.
     */
    override fun onDestroy() {
        listRowAdapter?.clear()
        listRowAdapter = null

        if (::vod_control_button.isInitialized) {
            vod_control_button.setListener(null)
        }
        video_preview_view?.cancelCountDown()
        video_preview_view?.setCountDownListener(null)
        rowsAdapter.clear()
        if (this::rowsSupportFragment.isInitialized) {
            rowsSupportFragment.setAdapter(null)
            rowsSupportFragment.setOnItemViewClickedListener(null)
            rowsSupportFragment.setOnItemViewSelectedListener(null)
        }
        cardPresenter = null
        playedGuessCard = null
        super.onDestroy()
        Timber.i("onDestroy")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 2025 results only log the "key_playing_progress" flag, which defaults to
        // false when data or the extra is absent.
        if (requestCode == 2025) {
            val completed = data?.getBooleanExtra("key_playing_progress", false) ?: false
            Timber.tag(TAG)
            Timber.i("onActivityResult: completed:$completed")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackBtnClick() {
        // canResponseClick comes from the base class and filters out a second click that follows
        // too soon after the last one.
        if (canResponseClick()) {
            Timber.d("IdeoFragment, on back btn click.")
            activity?.onBackPressed()
        } else {
            Timber.d("IdeoFragment, on back btn click but short in last click, ignore.")
        }
    }

    /**
     * When the preview countdown ends, a center key press is sent to whatever holds focus, unless
     * a favorite button or the tutorial icon is focused. The send runs on a new thread because
     * Instrumentation.sendKeyDownUpSync may not be called from the main thread, and any exception
     * it throws is printed and swallowed.
     */
    override fun onCountDownEnding() {
        Timber.tag(TAG)
        Timber.d("onCountDownEnding")
        Log.i(TAG, "onCountDownEnding: ")
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    if (addFavorite.hasFocus() || removeFavorite.hasFocus() || ideoIcon?.hasFocus() == true) {
                        Timber.tag(TAG)
                        Timber.i("run: do something")
                    } else {
                        val instrumentation = Instrumentation()
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_CENTER) //模拟确定键
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        thread.start()
    }

    /**
     * A card's own countdown starts playback of that card's program; cards without a program do
     * nothing.
     */
    override fun onCardCountDownFinish(guessCard: GuessCard) {
        Timber.tag(TAG)
        Timber.d("onCardCountDownFinish")
        playedGuessCard = guessCard
        guessCard.program?.let { startPlaybackActivityForProgram(it) }
    }

    private val DATA_CARD_ACTION_CLICK_DEBOUNCE_TIME: Long = 300
    /**
     * Card clicks pass through debounceOnMainThread with a 300 ms window before a new program is
     * pushed.
     */
    private val debounceCardClicked: (View) -> Unit =
        debounceOnMainThread(DATA_CARD_ACTION_CLICK_DEBOUNCE_TIME) { card ->
            if (card is GuessCard) {
                // Cards without a bundleId are ignored; otherwise every existing observer is
                // removed first, so only the new top entity drives the UI, and its observation is
                // bound to the view lifecycle.
                card.program?.bundleId?.let { bundleId ->
                    removeObservers()
                    val vodEntity = VodEntity(bundleId)
                    vodEntity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
                    vodEntities.add(vodEntity)
                    programIndexInfo = programIndexInfo?.let { info -> "$info-$indexOfItem" }
                }
            }
        }

    /**
     * The casts assume a ListRow backed by an ArrayObjectAdapter, which is the only kind of row
     * onVodProgramChanged builds.
     */
    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        if (itemViewHolder != null && itemViewHolder.view != null) {
            val listRow = row as ListRow
            val adapter = listRow.adapter as ArrayObjectAdapter
            curSelectedPosition = adapter.indexOf(item)
        }
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val listRow = row as ListRow
        val adapter = listRow.adapter as ArrayObjectAdapter
        // indexOfItem is updated even when the debounce later drops the click.
        indexOfItem = adapter.indexOf(item)
        itemViewHolder?.view?.let { debounceCardClicked.invoke(it) }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_ideo_detail, container, false)
        movie_detail_view = rootView.findViewById(R.id.movie_detail_view)
        vod_control_button = rootView.findViewById(R.id.vod_control_button)
        fragment_container = rootView.findViewById(R.id.fragment_container)
        iv_gradient_botton = rootView.findViewById(R.id.iv_gradient_botton)
        tutorial_container = rootView.findViewById(R.id.tutorial_container)
        verticalLine = rootView.findViewById(R.id.vertical_line)
        ideologo = rootView.findViewById(R.id.ideo_logo)
        vod_control_button.setListener(this)

        video_preview_view = rootView.findViewById(R.id.video_preview_view)
        ideoIcon = rootView.findViewById(R.id.ideo_icon)
        tutorialVideo = TutorialVideo(this)
        video_preview_view?.setCountDownListener(this)
        ideoIcon?.setOnClickListener { obj->onTutorialClicked(obj) }


        btn_resume = rootView.findViewById(R.id.btn_resume)
        addFavorite = rootView.findViewById(R.id.btn_add_to_favorite)
        removeFavorite = rootView.findViewById(R.id.btn_remove_favorite)

        cardPresenter = GuessCardPresenter(this)


        rowsSupportFragment = getChildFragmentManager().findFragmentById(R.id.row1) as RowsSupportFragment
        rowsSupportFragment.setAdapter(rowsAdapter)
        rowsSupportFragment.setOnItemViewClickedListener(this)
        rowsSupportFragment.setOnItemViewSelectedListener(this)
        rowsSupportFragment.verticalGridView?.isFocusable = false


        val intent = arguments
        // The program is read outside the null check because getParcelable on a null bundle is
        // skipped by the safe call and leaves program null.
        program = intent?.getParcelable("key_vod_program")
        if (intent != null) {
            val programId = intent.getString("key_program")
            if (programId != null) {
                vodEntities.add(VodEntity(programId))
                homeProgramId = programId
            }
            drm = intent.getParcelable("Key_drm")
            programIndexInfo = intent.getString("key_program_indexinfo")
            Timber.e("index Info = $programIndexInfo")
        }
        // Shows the argument program immediately, before any entity data arrives.
        program?.let { data ->
            movie_detail_view.vod_details_view.setInfo(data.title, data.desc, data.rating, data.genre,
                UIUtils.getTimeString(data.length)
                )
            data.media?.let {
                performPreviewMedia(data.phMedium, data, data.drm) { response ->
                    Timber.tag(TAG)
                    Timber.i("onCreateView(), performPreviewMedia formatedUrlDone.")
                    // The callback writes the converted stream and VAST URLs back onto the program
                    // only once, because notConvertedUrl guards against a second overwrite.
                    if (data.notConvertedUrl() && response.hasConvert) {
                        data.isConvertedUrl = true
                        data.media = response.streamUrl
                        data.vast_urls= response.vastUrls
                    }
                }
            }
        }
        fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 0)
        return rootView
    }


    private fun showOrHideIdeo(display: Boolean) {
        // 0 and 8 are View.VISIBLE and View.GONE, so the tutorial area, line and logo show only
        // for programs flagged isIdeoQna.
        tutorial_container.visibility = if (display) 0 else 8
        verticalLine.visibility = (if (display) 0 else 8)
        ideologo.visibility = (if (display) 0 else 8)
    }

    /**
     * Rebuilds the screen for an entity. With a non-empty recommendList, one card row is created
     * and the grid becomes focusable; with a null or empty list, no row exists and the grid loses
     * focus and focusability, so DPAD navigation cannot land on an empty row. Details come from
     * the entity's loaded program, or from the argument program when none has loaded yet.
     */
    private fun onVodProgramChanged(vodEntity: VodEntity) {
        rowsAdapter.clear()
        val recommendItems = vodEntity.recommendList.value as MutableList<Program>?
        var shouldHideBorder = true
        if (recommendItems != null && !recommendItems.isEmpty()) {
            rowsSupportFragment.verticalGridView?.isFocusable = true

            listRowAdapter = ArrayObjectAdapter(cardPresenter).also { it.addAll(0, recommendItems) }
            val rowHeader = HeaderItem(0, "Guess you may like")
            rowsAdapter.add(ListRow(rowHeader, listRowAdapter))
            shouldHideBorder = false
        } else {
            rowsSupportFragment.verticalGridView?.isFocusable = false
        }
        if (shouldHideBorder) {
            rowsSupportFragment.verticalGridView?.clearFocus()
            rowsSupportFragment.verticalGridView?.isFocusable = false
        }

        val vodProgram = vodEntity.vodProgram.value as VodProgram?
        var programData = vodProgram?.program
        if (programData == null) {
            programData = program
        }
        if (programData != null) {
            Timber.d(("set program title: " + programData.title) + ", " + programData.desc)
            showOrHideIdeo(programData.isIdeoQna)
            movie_detail_view.vod_details_view.setInfo(programData.title, programData.desc,
                programData.rating, programData.genre,
                UIUtils.getTimeString(programData.length)
            )
            val phBackground = programData.phBackground
            // The background image is only replaced when the program has one, so the previous
            // image stays otherwise.
            if (phBackground != null) {
                video_preview_view?.show_background_image(phBackground)
            }

            vod_control_button.setProgram(programData)
            if (programData.media != null) {
                performPreviewMedia(programData.phMedium, programData, programData.drm) { response ->
                    Timber.tag(TAG)
                    Timber.i("onVodProgramChanged(), performPreviewMedia formatedUrlDone.")
                    if (programData.notConvertedUrl() && response.hasConvert) {
                            programData.isConvertedUrl = true
                            programData.media = response.streamUrl
                            programData.vast_urls = response.vastUrls
                    }
                }
            }
        }
    }

    private fun startPlaybackActivityForProgram(programData: Program) {
        // The home program is restarted at position 0; others use startPlaybackActivity's default
        // start argument.
        if (TextUtils.equals(programData.id, homeProgramId)) {
            startPlaybackActivity(programData, 0, programIndexInfo)
        } else {
            startPlaybackActivity(programData, indexInfo = programIndexInfo)
        }
    }

    override fun onPlayBtnClick() {
        // Expects at least one entity, because last() throws on an empty list; falls back to the
        // argument program when previewProgram is null.
        val programData = vodEntities.last().previewProgram
        Timber.tag(TAG)
        Timber.i("onPlayBtnClick: programData is null = " + (programData == null))
        continuePlaybackActivity(programData ?: program, programIndexInfo)
    }

    override fun onResumeBtnClick() {
        val programData = vodEntities.last().previewProgram
        Timber.tag(TAG)
        Timber.i("onResumeBtnClick: programData is null = " + (programData == null))
        startPlaybackActivity(programData ?: program, indexInfo = programIndexInfo)
    }

    /**
     * Play-again resets the history position to 0 for the top entity's program before starting it.
     * When no program has loaded, it resets and plays the argument program instead, skipping the
     * history write if that program has no bundleId.
     */
    override fun onPlayAgainBtnClick() {
        if (!vodEntities.isEmpty()) {
            // Play-Again
            val vodProgram: VodProgram? = vodEntities.last().vodProgram.value as VodProgram?
            if (vodProgram != null) {
                val program = vodProgram.program
                if (program != null) {
                    if (program.bundleId != null) {
                        HistoryManager.getInstance().writeHistory(program.bundleId!!, 0, program)
                    } else {
                        Timber.d("on play again ,but program bundle.id:" + program.bundleId)
                    }
                }
            }
        }

        val vodProgram: VodProgram? = vodEntities.last().vodProgram.value as VodProgram?
        val programData = vodProgram?.program

        Timber.tag(TAG)
        Timber.i("onPlayAgainBtnClick: programData is null = " + (programData == null))
        var playProgram = programData
        if (playProgram == null) {
            playProgram = program
            if (playProgram?.bundleId != null) {
                HistoryManager.getInstance().writeHistory(playProgram.bundleId!!, 0, playProgram)
            } else {
                Timber.d("on play again ,but programData bundle.id is null")
            }
        }
        startPlaybackActivity(playProgram, indexInfo = programIndexInfo)
    }

    override fun onWatchFromBeginningBtnClick() {
        onPlayAgainBtnClick()
    }

    override fun onEpisodesBtnClick() {
        // Opens the series screen for the top entity's program with its episode index, passing the
        // program id as the intent's data URI; returns silently if the program or its id is
        // missing.
        if (!vodEntities.isEmpty()) {
            val vodProgram: VodProgram? = vodEntities.last().vodProgram.value as VodProgram?
            val program = vodProgram?.program
            val programId = program?.id ?: return
            val intent = Intent(context, TvSeriesActivity::class.java)
            intent.putExtra("key_program_indexinfo", vodEntities.last().getEpisodeIndex())
            intent.putExtra("key_series_program", program)
            intent.data = Uri.parse(programId)
            startActivity(intent)
        }
    }

    /**
     * The same observer instance is attached to at most the top entity, so removing it from every
     * entity in the stack detaches it wherever it is.
     */
    private fun removeObservers() {
        for (vodEntity in vodEntities) {
            if (vodEntity.vodProgram.hasObservers()) {
                vodEntity.vodProgram.removeObserver(vodProgramliveDataObserver)
            }
        }
    }

    /**
     * Only DPAD_LEFT on the first card is consumed, so every other key also gets its default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Moving up from a card makes the tutorial icon unfocusable and sends focus back
                // to the last focused button; in any other case the icon is made focusable again.
                if (curSelectedView is GuessCard) {
                    ideoIcon?.isFocusable = false
                    lastFocusButtonView?.requestFocus()
                    return false
                }
                ideoIcon?.isFocusable = true
                false
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Moving right from a favorite button makes the tutorial icon focusable so focus
                // can reach it.
                if ((addFavorite.hasFocus() || removeFavorite.hasFocus()) && ideoIcon != null) {
                    ideoIcon?.isFocusable = true
                    return false
                }
                false
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left on the card at position 0 is swallowed so focus does not leave the row,
                // unless the resume button holds focus.
                if (curSelectedView is GuessCard && curSelectedPosition == 0 && !btn_resume.hasFocus()) {
                    Timber.d("IdeoFragment this is the first card, intercept the  left key down")
                    return true
                }
                false
            }

            else -> {
                false
            }
        }
    }

    /**
     * Records the view as the target for the DPAD_UP return and keeps the preview countdown paused
     * while a favorite button or the tutorial icon holds focus; any other change restarts it.
     */
    override fun onFocusChanged(view: View, hasFocus: Boolean) {
        Timber.d(("IdeoFragment,onFocusChanged  focus:" + hasFocus) + " " + view)
        lastFocusButtonView = view
        if ((addFavorite.hasFocus() || removeFavorite.hasFocus()) || (ideoIcon != null && ideoIcon!!.hasFocus())) {
            video_preview_view?.cancelCountDown()
        }else{
            video_preview_view?.resetCountDown()
        }
    }

    override fun onSurfaceDestroyed() {
        // Resumes the shared player that onTutorialClicked paused.
        val player = PlayerManager.getInstance().player
        player?.play()
    }

    /**
     * Shows the tutorial only when it is not already showing, since the dialog is null before the
     * first show; the shared player is paused first.
     */
    private fun onTutorialClicked(view: View) {
        val dialogv = tutorialVideo!!.dialog
        if (!(dialogv != null && dialogv.isShowing)) {
            val player = PlayerManager.getInstance().player
            player?.pause()
            tutorialVideo!!.show(getChildFragmentManager(), "showTutorialVideo")
        }
    }

    /**
     * Stops observing entities and drops the window focus listener so no updates or focus
     * callbacks reach a paused screen.
     */
    override fun onPause() {
        Timber.tag(TAG)
        Timber.d("onPause")
        if (!vodEntities.isEmpty()) {
            removeObservers()
        }
        if (activity != null) {
            activity?.let { removeGlobalFocusChangeListener(this@IdeoFragment, this@IdeoFragment, it) }
        }
        super.onPause()
    }

    override fun onResume() {
        Timber.tag(TAG)
        Timber.d("onResume")
        // Reloads the series index, then observes the top entity again; LiveData delivers its
        // current value to the new active observer, so the screen is redrawn on every resume.
        if (!vodEntities.isEmpty()) {
            vodEntities.last().reloadSeriesIndex()
            vodEntities.last().vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
        }
        if (activity != null) {
            activity?.let { addGlobalFocusChangeListener(this@IdeoFragment, this@IdeoFragment, it) }
        }
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
    }

    /**
     * Pops the top entity; with [home, A], popping A trims programIndexInfo from "3-2" to "3" and
     * re-observes home, which redraws it. Popping the last entity hides the preview and this
     * fragment's view, and it returns true only when the stack is empty.
     */
    override fun onBackPressed(): Boolean {
        if (!vodEntities.isEmpty()) {
            removeObservers()
            val vodEntity: VodEntity = vodEntities.removeLast()
            Timber.tag(TAG)
            Timber.d(vodEntity.vodProgram.value.toString())
            if (vodEntities.isEmpty()) {
                video_preview_view?.visibility = View.GONE
            } else {
                programIndexInfo = programIndexInfo?.substringBeforeLast("-")
                vodEntities.last().vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
            }
        }
        if (vodEntities.isEmpty()) {
            getView()?.visibility = View.GONE
        }
        return vodEntities.isEmpty()
    }

    override fun restoreFocus(focusSource: Boolean) {
    }

    /**
     * Animations and countdown only change when focus crosses the boundary of the card row.
     * Entering hides the gradient, raises the row to the 32 dp offset and cancels the countdown,
     * while leaving reverses all three. Moving between cards only updates curSelectedView.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        curSelectedView = newFocus
        val newFocusIsGuessCard = newFocus is GuessCard
        if (newFocusIsGuessCard && oldFocus !is GuessCard) {
            bgSelectedAnimation(0f, 300)
            fragmentSelectedAnimation(dip2px(ACTIVE_OFFSET), 300)
            video_preview_view?.cancelCountDown()
        }
        if (oldFocus is GuessCard) {
            if (!newFocusIsGuessCard) {
                bgSelectedAnimation(1f, 300)
                fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 300)
                video_preview_view?.resetCountDown()
            }
        }
    }
}
