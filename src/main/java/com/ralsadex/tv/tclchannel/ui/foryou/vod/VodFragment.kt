/*
 * Shows the detail page of a video-on-demand program, with a row of recommendation cards, control
 * buttons and a preview video that has a countdown. Each clicked card pushes a new VodEntity onto
 * vodEntities, and back presses pop them. Only the last entity is observed and rendered, through
 * vodProgramliveDataObserver and onVodProgramChanged. onResume attaches that observer and a global
 * focus listener, and onPause removes both. Focus changes move the card row and fade the bottom
 * gradient. The preview countdown is paused or restarted depending on which control has focus, and
 * when it ends it clicks the button the user was last on.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod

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
import android.widget.ImageView
import android.widget.RelativeLayout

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

import com.google.gson.Gson
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.NetMonitor
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment
import com.ralsadex.tv.tclchannel.ui.foryou.components.MovieDetailsView
import com.ralsadex.tv.tclchannel.ui.foryou.components.TButton
import com.ralsadex.tv.tclchannel.ui.foryou.components.TCountDown
import com.ralsadex.tv.tclchannel.ui.foryou.components.VideoPreviewView
import com.ralsadex.tv.tclchannel.ui.foryou.components.VodControlButtons
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesActivity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.episodeIndex
import com.ralsadex.tv.tclchannel.ui.foryou.utils.previewProgram

import timber.log.Timber

open class VodFragment : ForyouBaseFragment(),
    OnItemViewClickedListener,
    OnItemViewSelectedListener, VodControlButtons.Listener, TCountDown.Listener, GuessCard.Listener,
    ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * Control buttons typed on Program. setProgram is called with every rendered program, and this
     * fragment is their click and focus listener.
     */
    private lateinit var vod_control_button: VodControlButtons<Program>
    private var cardPresenter: GuessCardPresenter? = null

    private lateinit var fragment_container: RelativeLayout
    private lateinit var iv_gradient_botton: ImageView
    private lateinit var rowsSupportFragment: RowsSupportFragment
    /**
     * Adapter of the single recommendation row. onVodProgramChanged rebuilds it on each render,
     * and onDestroy clears it and sets it to null.
     */
    private var listRowAdapter: ArrayObjectAdapter? = null
    /**
     * Top-level rows adapter given to rowsSupportFragment. It is cleared on each render, so it
     * holds at most the one recommendation ListRow.
     */
    private val rowsAdapter =
        ArrayObjectAdapter(ListRowPresenter())
    private lateinit var movie_detail_view: MovieDetailsView

    var program: Program? = null
        private set
    /**
     * Navigation stack of detail pages. The first entry comes from the "key_program" argument,
     * card clicks push entries and onBackPressed pops them. Only last() is ever rendered.
     */
    val vodEntities = mutableListOf<VodEntity>()

    /**
     * Dash-separated path of row indices passed to playback. A card click appends "-index", so "3"
     * becomes "3-2" after clicking the card at index 2. A back press trims it back to "3". It
     * stays null if none was passed in.
     */
    private var programIndexInfo: String? = null

    lateinit var btn_resume: TButton
    lateinit var addFavorite: TButton
    lateinit var removeFavorite: TButton
    /**
     * The view last reported through onFocusChanged. onCountDownEnding clicks it, and a DPAD up
     * from a card moves focus back to it.
     */
    private var lastFocusButtonView: View? = null
    /**
     * The newest global focus target. onKeyDown checks it to see whether a recommendation card is
     * focused.
     */
    private var curSelectedView: View? = null
    private var playedGuessCard: GuessCard? = null
    private val DEACTIVE_OFFSET = 87
    private val ACTIVE_OFFSET = 32
    /**
     * Id of the program this page was opened with. startPlaybackActivityForProgram compares card
     * programs against it, and "-1" stands for no argument given.
     */
    private var homeProgramId = "-1"

    /**
     * Clicks go through debounceOnMainThread with a 300 ms window. When a card has a bundleId, the
     * observer is detached from all older entities first, so only the new entity drives the UI.
     * The new entity gets its own NetMonitor.
     */
    private val debounceCardClicked = debounceOnMainThread<View>(300L) {
        if (it is GuessCard) {
            it.program?.bundleId?.let{
                removeObservers()
                val poorMonitor = NetMonitor(lifecycle, poorNetCallback)
                val vodEntity = VodEntity(it, netMonitor = poorMonitor)
                vodEntity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
                vodEntities.add(vodEntity)

                // Relies on onItemClicked having stored indexOfItem before calling the debounced
                // lambda.
                programIndexInfo = programIndexInfo?.let { info -> "$info-$indexOfItem" }
            }
        }
    }

    /**
     * Network callback shared by every VodEntity's NetMonitor. invoke shows a reminder dialog, and
     * plugOut dismisses the last dialog shown.
     */
    private val poorNetCallback = object : NetMonitor.ICallback() {

        private var commDoingDialog: CommNoticeDialog? = null

        private fun showWarmReminderDialog() {
            Timber.i("showWarmReminderDialog")
            val metrics = requireContext()
            val context = CommNoticeDialog(metrics)
            context.setTitle(R.string.warm_reminder_dialog_title)
            context.setNoticeContent(
                getString(R.string.warm_reminder_dialog_content)
            )
            val warm_reminder_dialog_confirm =
                getString(R.string.warm_reminder_dialog_confirm)
            context.setBtnView(
                warm_reminder_dialog_confirm,
                R.id.btn_okay
            ) { view: View ->
                onWarmReminderButtonClick(
                    context,
                    view
                )
            }
            // The dialog layout has a second button that this reminder hides, leaving only the
            // confirm button.
            context.findViewById<View>(R.id.btn_resent)
                .visibility = View.GONE
            context.setCancelable(true)
            context.show()
            // Only the latest dialog is kept. If invoke runs twice, plugOut dismisses only the
            // second dialog.
            commDoingDialog = context
        }

        private fun onWarmReminderButtonClick(
            dialog: CommNoticeDialog,
            view: View
        ) {
            dialog.dismiss()
        }

        override fun invoke() {
            showWarmReminderDialog()
        }

        override fun plugOut() {
            commDoingDialog?.dismiss()
        }

    }

    /**
     * Converts dp to pixels, adding 0.5 for rounding. At density 2.0, 87 dp gives 174.5 and 32 dp
     * gives 64.5.
     */
    private fun dip2px(dpValue: Int): Float {
        val scale = requireContext().resources.displayMetrics.density
        return dpValue * scale + 0.5f
    }

    /**
     * Runs when the preview countdown ends. If a favorite button has focus, nothing happens.
     * Otherwise, if the last reported view still has focus, it is activated: a TButton through its
     * listener's onDpadCenterClick, any other view through callOnClick.
     */
    override fun onCountDownEnding() {
        Timber.tag(TAG).i("onCountDownEnding")
        try {
            if (addFavorite.hasFocus() || removeFavorite.hasFocus()) {
                Timber.tag(TAG).i("run: do something")
            } else {
                if (lastFocusButtonView?.hasFocus() == true) {
                    Timber.i((lastFocusButtonView?.id == R.id.tbutton_container).toString() + "  " + (lastFocusButtonView?.id == R.id.tcountdown_title) + "  " + (lastFocusButtonView?.id == R.id.tcountdown_icon))
                    if (lastFocusButtonView is TButton) {
                        Timber.i("is TButton ")
                        (lastFocusButtonView as TButton).listener?.let {
                            Timber.i(
                                "is TButton   on DpadCengter Click"
                            )
                            it.onDpadCenterClick()
                        }
                    } else {
                        Timber.i("performClick ")
                        lastFocusButtonView?.callOnClick()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the whole page from one entity: the recommendation row, the detail text, the
     * background, the control buttons and the preview stream.
     */
    private fun onVodProgramChanged(
        entity: VodEntity,
        fromProgramChanged: Boolean = true
    ) {
        rowsAdapter.clear()
        val recommendList = entity.recommendList.value
        // true while no "Guess you may like" row is shown
        var recommendListEmpty = true
        // The row grid is only focusable when there are cards, so DPAD navigation cannot land on
        // an empty row.
        if (recommendList != null && recommendList.isNotEmpty()) {
            rowsSupportFragment.verticalGridView?.setFocusable(true)
            listRowAdapter = ArrayObjectAdapter(cardPresenter)
            listRowAdapter?.addAll(0, recommendList)
            val row2 =
                ListRow(HeaderItem(0, "Guess you may like"), listRowAdapter)

            rowsAdapter.add(row2)
            recommendListEmpty = false
        } else {
            rowsSupportFragment.verticalGridView?.setFocusable(false)
        }

        // Falls back to the argument program while the entity has not yet loaded its own program.
        val moviewPro = entity.vodProgram.value?.program ?: program
        moviewPro?.let {
            Timber.d("set program title: ${it.title}, ${it.desc}")

            movie_detail_view.vod_details_view.setInfo(
                it.title,
                it.desc,
                it.rating,
                it.genre,
                UIUtils.getTimeString(it.length)
            )
            it.phBackground?.let { url ->
                video_preview_view?.show_background_image(url)
            }

            // Without recommendations, any focus left on the grid is dropped so it does not stay
            // on a hidden row.
            if (recommendListEmpty) {
                rowsSupportFragment.verticalGridView?.clearFocus()
                rowsSupportFragment.verticalGridView?.setFocusable(false)
            }
            vod_control_button.setProgram(it)
            // The preview only starts when the program has media. The callback writes the
            // converted stream and VAST URLs back only once, on the first conversion.
            if (it.media != null) {
                performPreviewMedia(
                    it.phMedium, it, it.drm
                ) { resp: StreamUrlResponse ->
                    Timber.tag(TAG).i("onVodProgramChanged(), performPreviewMedia formatedUrlDone.")
                    if (it.notConvertedUrl() && resp.hasConvert) {
                        it.isConvertedUrl = true
                        it.media = resp.streamUrl
                        it.vast_urls = resp.vastUrls
                    }
                }
            }
        }
    }

    /**
     * Renders only the top of the stack. If its bundleId equals the argument program's bundleId
     * (case-sensitive) and the argument copy already holds a converted URL, that URL and its VAST
     * URLs are copied into the entity's program first, so the conversion from onCreateView carries
     * over.
     */
    private val vodProgramliveDataObserver = Observer<VodProgram> {
        if (vodEntities.isNotEmpty()) {
            Timber.d(
                "last  value: ${vodEntities.last().vodProgram.value?.toString()}"
            )
            if (vodEntities.last().bundleId.equals(
                    program?.bundleId,
                    false
                )
            ) {
                Timber.tag(TAG).i("vodProgramliveDataObserver, bundleId is same.")
                if (vodEntities.last().notConvertedUrl() && program?.isConvertedUrl == true) {
                    vodEntities.last().program?.isConvertedUrl = true
                    vodEntities.last().program?.media = program?.media
                    vodEntities.last().program?.vast_urls = program?.vast_urls
                }
            }
            onVodProgramChanged(vodEntities.last())
        } else {
            Timber.tag(TAG).e("vodEntities list is null")
        }
    }

    /**
     * Index of the last clicked card within its row, or -1 if the item was not found. It is set
     * before the debounced click handler reads it.
     */
    private var indexOfItem = 0

    /**
     * Called when a card's own countdown finishes. That card is remembered and its program is
     * played.
     */
    override fun onCardCountDownFinish(guessCard: GuessCard) {
        Timber.tag(TAG).d("onCardCountDownFinish")
        playedGuessCard = guessCard

        guessCard.program?.let {
            startPlaybackActivityForProgram(it)
        }
    }

    /**
     * Index of the selected card. onKeyDown uses 0 here to block a DPAD left from the first card.
     */
    private var curSelectedPosition = -1

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        if(itemViewHolder == null || itemViewHolder.view == null) {
            return
        }
        // Assumes every row is a ListRow backed by an ArrayObjectAdapter, which holds because only
        // those are added to rowsAdapter.
        curSelectedPosition =  ((row as ListRow).adapter as ArrayObjectAdapter).indexOf(item)
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?) {
        val listRow = row as ListRow
        indexOfItem = (listRow.adapter as ArrayObjectAdapter).indexOf(item)
        itemViewHolder?.view?.let {
            debounceCardClicked(it)
        }

    }


    /**
     * Focus report from the control buttons. Focus on either favorite button pauses the preview
     * countdown, and focus on any other button restarts it.
     */
    override fun onFocusChanged(
        view: View,
        hasFocus: Boolean
    ) {
        Timber.d("VodFragment,onFocusChanged  focus:$hasFocus $view")
        lastFocusButtonView = view

        if(addFavorite.hasFocus() || removeFavorite.hasFocus()) {
            video_preview_view?.cancelCountDown()
        } else {
            video_preview_view?.resetCountDown()
        }
    }

    /**
     * Acts only when focus crosses into or out of the card row, not when it moves between cards.
     * Entering hides the gradient, raises the row to ACTIVE_OFFSET and pauses the countdown.
     * Leaving reverses all three.
     */
    override fun onGlobalFocusChanged(
        oldFocus: View?,
        newFocus: View?
    ) {
        curSelectedView = newFocus
        if(newFocus is GuessCard && oldFocus !is GuessCard) {
            this.bgSelectedAnimation(0f, 300L)
            this.fragmentSelectedAnimation(dip2px(ACTIVE_OFFSET), 300L)
            video_preview_view?.cancelCountDown()
        }
        if(oldFocus is GuessCard && newFocus !is GuessCard) {
            this.bgSelectedAnimation(1f, 300L)
            this.fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 300L)
            video_preview_view?.resetCountDown()
        }
    }

    /**
     * Alpha 0 hides the bottom gradient while cards are focused, and 1 shows it again.
     */
    private fun bgSelectedAnimation(alpha: Float, duration: Long) {
        iv_gradient_botton?.animate()?.alpha(alpha)?.duration = duration
    }

    /**
     * Moves the whole rows fragment vertically. Duration 0 places it instantly.
     */
    private fun fragmentSelectedAnimation(translationYOrigin: Float, duration: Long) {
        rowsSupportFragment?.view?.animate()?.translationY(translationYOrigin)?.duration = duration
    }

    /**
     * canResponseClick throttles repeated taps. Ignored taps are only logged.
     */
    override fun onBackBtnClick() {
        if (canResponseClick()) {
            Timber.d("VodFragment, on back btn click.")
            activity?.onBackPressed()
        } else {
            Timber.d("VodFragment, on back btn click but short in last click, ignore.")
        }
    }

    /**
     * Resets the saved history position to 0 before starting playback. It prefers the top entity's
     * preview program, and otherwise writes history for the argument program.
     */
    override fun onPlayAgainBtnClick() {
        if (vodEntities.isNotEmpty()) {
            vodEntities.last().previewProgram?.let {
                if (it.bundleId != null) {
                    HistoryManager.getInstance()
                        .writeHistory(it.bundleId!!, 0, it)
                } else {
                    Timber.d("on play again ,but program bundle.id:${it.bundleId}")
                }
            }
        }

        val programData = vodEntities.last().previewProgram
        val program = programData ?: program
        Timber.tag(TAG)
            .i("onPlayAgainBtnClick: programData is null = ${programData == null}")

        // History for the argument program is written here only when the top entity had no preview
        // program.
        if (programData == null) {
            if (program?.bundleId != null) {
                HistoryManager.getInstance()
                    .writeHistory(program.bundleId!!, 0, program)
            } else {
                Timber.d("on play again ,but program bundle.id is null")
            }
        }
        startPlaybackActivity(program, indexInfo = programIndexInfo)
    }

    /**
     * Same behavior as play again: history is reset to 0 before playback.
     */
    override fun onWatchFromBeginningBtnClick() {
        onPlayAgainBtnClick()
    }


    /**
     * Unlike play again, this writes no history entry before starting playback with the same
     * program choice.
     */
    override fun onResumeBtnClick() {
        val programData = vodEntities.last().previewProgram
        val program = programData ?: program
        Timber.tag(TAG)
            .i("onResumeBtnClick: programData is null = ${programData == null} ,drm ${drm}")
        startPlaybackActivity(program, indexInfo = programIndexInfo)
    }

    /**
     * Opens the series screen for the top entity's loaded program. The program id becomes the
     * intent data URI, and the entity's episodeIndex and the program are passed as extras. A null
     * id is only logged.
     */
    override fun onEpisodesBtnClick() {
        if (vodEntities.isNotEmpty()) {
            val program = vodEntities.last().vodProgram.value?.program
            program?.id?.let { uri ->
                Timber.i("onEpisodesBtnClick:${program?.episodeId},${program?.series_id},${program?.id}, ${program?.bundleId}")
                this.startActivity(
                    Intent(context, TvSeriesActivity::class.java).also { intent ->
                        intent.putExtra(
                            "key_program_indexinfo",
                            vodEntities.last().episodeIndex
                        )
                        intent.putExtra(
                            "key_series_program",
                            program
                        )
                    }.apply { data = Uri.parse(uri) }
                )
            } ?: Timber.e("onEpisodesBtnClick id is null.last program ${Gson().toJson(program)}")
        }
    }

    /**
     * Goes through continuePlaybackActivity rather than startPlaybackActivity, using the same
     * preview-or-argument program choice.
     */
    override fun onPlayBtnClick() {
        val programData = vodEntities.last().previewProgram
        val program = programData ?: program
        Timber.tag(TAG)
            .i("onPlayBtnClick: programData is null = ${programData == null}")
        continuePlaybackActivity(program, programIndexInfo)
    }


    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are looked up by id here, so every lateinit field except the LiveData-driven state
        // is ready once this returns.
        val root = inflater.inflate(R.layout.fragment_movie_detail, container, false)

        movie_detail_view =
            root.findViewById(R.id.movie_detail_view)
        vod_control_button = root.findViewById(R.id.vod_control_button)
        fragment_container = root.findViewById(R.id.fragment_container)
        iv_gradient_botton = root.findViewById(R.id.iv_gradient_botton)
        vod_control_button.setListener(this)
        video_preview_view = root.findViewById(R.id.video_preview_view)
        video_preview_view?.setCountDownListener(this)
        btn_resume = root.findViewById(R.id.btn_resume)
        addFavorite = root.findViewById(R.id.btn_add_to_favorite)
        removeFavorite = root.findViewById(R.id.btn_remove_favorite)
        cardPresenter = GuessCardPresenter(this)

        // The row fragment is declared in the layout, so childFragmentManager can find it right
        // after inflation. Its grid starts unfocusable until recommendations arrive.
        rowsSupportFragment =
            childFragmentManager.findFragmentById(R.id.row1) as RowsSupportFragment
        rowsSupportFragment.setAdapter(rowsAdapter)
        rowsSupportFragment.setOnItemViewClickedListener(this)
        rowsSupportFragment.setOnItemViewSelectedListener(this)
        rowsSupportFragment.verticalGridView?.setFocusable(false)

        program = arguments?.getParcelable("key_vod_program")

        // "key_program" seeds the stack with its first entity and sets homeProgramId. The LiveData
        // observer is attached later, in onResume.
        arguments?.let {
            // 获取传入的数值
            it.getString("key_program")?.let {
                val poorMonitor = NetMonitor(lifecycle, poorNetCallback)
                val vodEntity = VodEntity(it, netMonitor = poorMonitor)
                vodEntities.add(vodEntity)
                homeProgramId = it
            }
            drm = it.getParcelable("Key_drm")
            Timber.tag(TAG).i("onCreateView: drm %s", drm)
            programIndexInfo = it.getString("key_program_indexinfo")
            Timber.e("index Info = $programIndexInfo")
        }

        // Shows the argument program's details and starts its preview right away, before the
        // entity's LiveData delivers anything.
        program?.let {
            movie_detail_view.vod_details_view.setInfo(
                it.title,
                it.desc,
                it.rating,
                it.genre,
                UIUtils.getTimeString(it.length)
            )

            if (it.media != null) {
                performPreviewMedia(it.phMedium, it, it.drm) { resp: StreamUrlResponse ->
                    Timber.tag(TAG).i("onCreateView(), performPreviewMedia formatedUrlDone.")
                    if (it.notConvertedUrl() && resp.hasConvert) {
                        it.isConvertedUrl = true
                        it.media = resp.streamUrl
                        it.vast_urls = resp.vastUrls
                    }
                }
            }
        }

        // Starts the row in its lowered position without animation.
        fragmentSelectedAnimation(dip2px(DEACTIVE_OFFSET), 0L)
        return root
    }

    /**
     * Detaches every listener this fragment registered. The isInitialized checks cover a destroy
     * that happens before onCreateView assigned those fields.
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
        if (::rowsSupportFragment.isInitialized) {
            rowsSupportFragment.setAdapter(null)
            rowsSupportFragment.setOnItemViewClickedListener(null)
            rowsSupportFragment.setOnItemViewSelectedListener(null)
        }
        cardPresenter = null
        playedGuessCard = null
        super.onDestroy()
    }

    /**
     * Cards whose program id matches the page's original program pass an explicit 0 as the second
     * argument. All other cards use the default. TextUtils.equals treats two nulls as equal.
     */
    private fun startPlaybackActivityForProgram(program: Program) {
        val fromHomePage = TextUtils.equals(program.id, homeProgramId)
        if (fromHomePage) {
            startPlaybackActivity(program, 0, programIndexInfo)
        } else {
            startPlaybackActivity(program, indexInfo = programIndexInfo)
        }
    }

    /**
     * Handles the result for request code 2025. The completed flag is only logged. For game
     * movies, the player's current program is reset afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2025) {
            val completed = data?.getBooleanExtra("key_playing_progress", false) ?: false
            Timber.tag(TAG).i("onActivityResult: completed:$completed")
            if (vodEntities.last().program?.isGameMovie == true) {
                PlayerManager.getInstance().resetCurrentProgram()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * reloadSeriesIndex runs before the observer is attached, so the first delivered value renders
     * with fresh episode data.
     */
    override fun onResume() {
        Timber.tag(TAG).d("onResume")

        if (vodEntities.isNotEmpty()) {
            val vodEntity = vodEntities.last()
            vodEntity.reloadSeriesIndex()
            vodEntity.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
        }

        activity?.let { addGlobalFocusChangeListener(this, this, it) }
        super.onResume()
    }

    /**
     * Detaching here pairs with the observe call in onResume, so observers are not stacked up
     * across resume cycles.
     */
    override fun onPause() {
        Timber.tag(TAG).d("onPause")
        if (vodEntities.isNotEmpty()) {
            removeObservers()
        }
        activity?.let { removeGlobalFocusChangeListener(this, this, it) }
        super.onPause()
    }

    /**
     * Removes only this fragment's observer, from every entity in the stack. Any other observers
     * stay attached.
     */
    private fun removeObservers() {
        for (i in vodEntities.indices) {
            if (vodEntities[i].vodProgram.hasObservers()) {
                vodEntities[i].vodProgram.removeObserver(vodProgramliveDataObserver)
            }
        }
    }

    override fun restoreFocus(hasFocus: Boolean) {
    }

    /**
     * Returns true only to consume the event. DPAD up from a card sends focus back to the last
     * button but still returns false, so default handling also runs.
     */
    override fun onKeyDown(
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        when(keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if(curSelectedView is GuessCard) {
                    lastFocusButtonView?.requestFocus()
                }
            }
            // Consumed only when the first card is focused and btn_resume does not have focus, so
            // focus cannot leave the row to the left.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if(curSelectedView is GuessCard
                    && curSelectedPosition == 0
                    && btn_resume.hasFocus() == false)
                {
                    Timber.d("VodFragment this is the first card, intercept the  left key down")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Pops one page. If entities remain, the path loses its last "-index" segment and the new top
     * is observed, which triggers a re-render. Returns true only once the stack is empty, at which
     * point the preview and the whole view are hidden.
     */
    override fun onBackPressed(): Boolean {
        if (vodEntities.isNotEmpty()) {
            removeObservers()
            val vodEntity = vodEntities.removeLast()
            Timber.tag(TAG).d("${vodEntity.vodProgram.value}")
            if (vodEntities.isEmpty()) {
                video_preview_view?.setVisibility(View.GONE)
            } else {
                programIndexInfo = programIndexInfo?.substringBeforeLast("-")
                vodEntities.last().let {
                    it.vodProgram.observe(viewLifecycleOwner, vodProgramliveDataObserver)
                }
            }
        }
        if (vodEntities.isEmpty()) {
            view?.visibility = View.GONE
        }
        return vodEntities.isEmpty()
    }

    companion object {
        const val TAG = "VodFragment"
        /** The vod program observer's handler in static form (app.ui.support dispatchers). */
        @JvmStatic
        fun onVodProgramObserved(f: VodFragment, p: VodProgram) = f.vodProgramliveDataObserver.onChanged(p)
        /**
         * All four arguments are written only when program is non-null. Otherwise the bundle is
         * empty and onCreateView finds no entity, drm or index info.
         */
        fun newInstance(
            program: String?,
            mSideMenu: ISideMenu?,
            indexInfo: String?,
            programData: Program,
            drm: Drm?
        ): VodFragment {
            return VodFragment().apply {
                arguments = Bundle().apply {
                    program?.let {
                        putString("key_program", it)
                        putParcelable("Key_drm", drm)
                        putString("key_program_indexinfo", indexInfo)
                        putParcelable("key_vod_program", programData)
                    }
                }
            }
        }
    }
}
