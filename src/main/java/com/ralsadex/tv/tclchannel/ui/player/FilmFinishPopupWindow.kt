/*
 * Shows a bottom-anchored dialog with a single leanback row of end-of-film cards built from the
 * list passed to setData. It launches PlayerActivity for the next program when the user clicks a
 * card or when the selected card's countdown finishes. setData must run before the dialog is
 * shown, because onCreateView reads the first program's title and fills the row from that list.
 * Selection callbacks store the current FilmEndCard, which both the click path and the countdown
 * path read for the program to play. Both paths first pause the shared player and write watch
 * history unless playback has ended. Teardown unhooks the row listeners, clears the adapters and
 * tells the Listener once the view is destroyed.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.vod.FilmEndCard
import com.ralsadex.tv.tclchannel.ui.foryou.vod.FilmEndPresenter
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCard

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.ExoPlayer

/**
 * Acts as its own row click and selection listener, card countdown listener and view click
 * listener, so all of these callbacks land in this one instance.
 */
class FilmFinishPopupWindow(private var listener: Listener? = null) :
    DialogFragment(), BaseOnItemViewClickedListener<Row>, FilmEndCard.OnItemSelectedListener,
    BaseOnItemViewSelectedListener<Row>,
    View.OnClickListener {
    /**
     * Called from onDestroyView, so it fires whenever the dialog's view is torn down, whether the
     * user cancels or startPlaybackActivity dismisses it.
     */
    interface Listener {
        fun onDialogDismiss()
    }

    /**
     * Position of the last clicked item in the row, which the debounced click callback appends to
     * programIndexInfo.
     */
    private var indexOfItem: Long = 0
    /**
     * Last card reported by onCardSelected; its program is what both a click and a finished
     * countdown play.
     */
    private var filmEndCard: FilmEndCard? = null
    private var cardPresenter: FilmEndPresenter? = null
    private var filmTitle: TextView? = null
    private var titleText: TextView? = null
    private lateinit var rowsSupportFragment: RowsSupportFragment

    private val TAG = "FilmFinishPopupWindow"

    private var recommend: List<Program>? = null
    /**
     * Used for programIndexInfo when arguments exist but have no key_program_indexinfo value.
     */
    private val defaultTab = "tab:x:x"
    private var programIndexInfo: String? = null
    private var listRowAdapter: ArrayObjectAdapter? = null

    /**
     * Season and episode indices forwarded to the player only when the launched program is a
     * series in the same bundle as nextSeasonFirstEpisode.
     */
    private var seIndexArray: IntArray? = null
    private var nextSeasonFirstEpisode: Program? = null

    /**
     * The system rebuilds a shown popup with no arguments. Its list and listener stay with the
     * old player, so the rebuilt popup closes itself before it has a view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (recommend == null) dismissAllowingStateLoss()
    }

    /**
     * Resets the season data so a later launch cannot forward indices left over from an earlier
     * series call.
     */
    fun setData(recommendList: List<Program>) {
        this.recommend = recommendList
        this.seIndexArray = null
        this.nextSeasonFirstEpisode = null
    }

    /**
     * Series variant that stores the indices startPlaybackActivity attaches when the chosen
     * program's bundle matches nextSeasonFirstEpisode's bundle.
     */
    fun setData(
        recommendList: List<Program>,
        seIndexArrays: IntArray,
        nextSeasonFirstEpisode: Program?
    ) {
        this.recommend = recommendList
        this.seIndexArray = seIndexArrays
        this.nextSeasonFirstEpisode = nextSeasonFirstEpisode
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Top-level adapter of the rows fragment; onCreateView clears it and adds one ListRow each
     * time the view is built.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Taken from the key_program argument; it stays "-1" when that argument is missing.
     */
    private var homeProgramId = "-1"

    private val debounceCardClicked: (View) -> Unit

    /**
     * Built once per instance, so every click shares one handler and one pending runnable, and
     * clicks less than 300 ms apart collapse into the last one.
     */
    init {
        debounceCardClicked = debounceOnMainThread(300) { view ->
            if (view is GuessCard) {
                val program = view.program
                program?.let {
                    program.bundleId?.let { bundleId ->
                        Timber.i("debounceCardClicked ....")
                        val vodEntity =
                            VodEntity(bundleId)
                        // Example: programIndexInfo "tab:x:x" with indexOfItem 2 becomes
                        // "tab:x:x-2", and each later firing appends again.
                        programIndexInfo += "-$indexOfItem"
                    }
                }
            }
        }
    }

    /**
     * Skipped when the fragment is not added, so a popup that has been removed does not pause the
     * player.
     */
    private fun pauseAndWriteHistory() {
        if (!isAdded) {
            Timber.tag(TAG)
            Timber.i("pauseAndWriteHistory: not attached to a context")
            return
        }
        val player = PlayerManager.getInstance()
        Timber.i("on show next film response write history.")
        val instance = player.getPlayer()
        if (instance != null) {
            // State 4 is ExoPlayer's ended state; only a film that is still running is paused and
            // has its history timer cancelled before its position is written.
            if ((instance as ExoPlayer).getPlaybackState() != 4) {
                Timber.i("not end , write history.")
                (instance as BasePlayer).pause()
                player.cancelHistoryTimer()
                player.onPauseWriteHistory()
            } else {
                Timber.i("end , not write history.")
            }
        }
    }

    private fun startPlaybackActivity(
        program: Program, seekTo: Long = 0,
        indexInfo: String? = null
    ) {
        // Closes the popup before the launch; onDestroyView then notifies the listener.
        dialog?.dismiss()
        val intent = Intent(IdeoApp.getContext(), PlayerActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP hands the new program to a PlayerActivity already on
        // the stack instead of stacking a second player.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("key_program", program)
        program.drm?.let {
            intent.putExtra("Key_drm", it)
        }
        Constants.setChooseVideoMode(true)
        // Bundle ids are compared case-sensitively, and a null bundle id on only one side never
        // matches.
        if (program.isSeries && program.bundleId.equals(
                nextSeasonFirstEpisode?.bundleId,
                false
            )
        ) {
            seIndexArray?.let {
                intent.putExtra("key_s_e_index", it)
            }
        }
        intent.putExtra("key_playing_type", 1)
        intent.putExtra("key_switch", "-1")
        intent.putExtra("key_save_curr_his", false)
        indexInfo?.let {
            intent.putExtra("key_program_indexinfo", it)
        }
        intent.putExtra("key_program_extra_info2", "watchNextFilm")
        // Request code 2025 identifies this launch if a result is delivered back to this fragment.
        startActivityForResult(intent, 2025)
    }

    private fun startPlaybackActivityForProgram(program: Program) {
        if (TextUtils.equals(program.id, homeProgramId)) {
            Timber.i("startPlaybackActivityForProgram  at 0 ")
            startPlaybackActivity(program, 0L, programIndexInfo)
        } else {
            Timber.i("startPlaybackActivityForProgram  base his ")
            startPlaybackActivity(program, 0L, programIndexInfo)
        }
    }

    override fun onCardCountDownCancel() {
        Timber.tag(TAG)
        Timber.i("onCardCountDownCancel: ")
    }

    /**
     * A finished countdown acts like a click on the selected card: the player is paused and
     * history written, then that card's program is launched. With no card selected, the player is
     * still paused but nothing is launched.
     */
    override fun onCardCountDownFinish() {
        Timber.i("on show next film count down finish.")
        pauseAndWriteHistory()
        if (filmEndCard == null) {
            Timber.tag(TAG)
            Timber.e("onCardCountDownFinish: playedGuessCard == null")
            return
        }
        filmEndCard?.program?.let { startPlaybackActivityForProgram(it) }
    }

    override fun onCardCountDownStart() {
        Timber.tag(TAG)
        Timber.i("onCardCountDownStart: ")
    }

    @SuppressLint("SetTextI18n")
    override fun onCardCountDownTick(leftTimeInSecond: Int) {
        // Shows the remaining seconds in the title view, so 5 is shown as "5 s".
        filmTitle?.text = "$leftTimeInSecond s"
        Timber.tag(TAG)
        Timber.i("onCountDownTick: %s", leftTimeInSecond.toString())
    }

    /**
     * Called as focus moves across the cards, so filmEndCard follows the most recently selected
     * one.
     */
    override fun onCardSelected(guessCard: FilmEndCard) {
        Timber.tag(TAG)
        Timber.i("onCardSelected:")
        this.filmEndCard = guessCard
    }

    override fun onClick(v: View?) {
        Timber.tag(TAG)
        Timber.i("onClick: ")
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.guess_like_pop, container, false)

        // The dialog exists when this fragment is shown as a dialog; its title bar is removed, and
        // outside touches or Back cancel it.
        if (dialog != null) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setCanceledOnTouchOutside(true)
            dialog!!.setCancelable(true)
        }
        cardPresenter = FilmEndPresenter(this)
        filmTitle = v.findViewById(R.id.film_title)
        titleText = v.findViewById(R.id.title_text)

        // The rows fragment is declared in the layout, so it is in childFragmentManager right
        // after inflation; the cast throws if the layout holds another fragment type.
        val fragment = childFragmentManager.findFragmentById(R.id.pop_window)
        rowsSupportFragment = fragment as RowsSupportFragment
        rowsSupportFragment.setAdapter(rowsAdapter)
        rowsSupportFragment.setOnItemViewClickedListener(this)
        rowsSupportFragment.setOnItemViewSelectedListener(this)
        rowsSupportFragment.setAlignment(10)

        // Needs a non-empty recommend list whose first program has a non-null title, or this line
        // throws.
        Constants.setTitle(recommend!![0]?.title!!)
        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        listRowAdapter!!.addAll(0, recommend)
        // Clearing the top adapter first means a rebuilt view shows one row rather than adding a
        // second one.
        rowsAdapter.clear()
        val row = ListRow(listRowAdapter)
        rowsAdapter.add(row)

        arguments?.let {
            val programId = it.getString("key_program")
            if (programId != null) {
                homeProgramId = programId
            }
            // The default is returned when the key is absent or maps to null.
            programIndexInfo = it.getString("key_program_indexinfo", defaultTab)
            Timber.e("index Info = $programIndexInfo")
        }
        return v
    }


    /**
     * Detaches this fragment from the rows fragment and drops adapter and card references before
     * the base teardown. A popup closed before it had a view has only the base teardown.
     */
    override fun onDestroy() {
        if (!::rowsSupportFragment.isInitialized) return super.onDestroy()
        rowsSupportFragment.setOnItemViewClickedListener(null)
        rowsSupportFragment.setOnItemViewSelectedListener(null)
        if (listRowAdapter != null) {
            listRowAdapter!!.clear()
            listRowAdapter = null
        }
        rowsAdapter.clear()
        rowsSupportFragment.setAdapter(null)
        cardPresenter = null
        filmEndCard = null

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listener?.onDialogDismiss()
    }

    private var curSelectedPosition = -1
    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        Timber.i("on item clicked")
        pauseAndWriteHistory()


        // The only row ever added is the ListRow built in onCreateView, so this adapter is
        // listRowAdapter.
        val adapter = (row as ListRow).adapter as ArrayObjectAdapter
        indexOfItem = adapter.indexOf(item).toLong()
        // Needs an earlier onCardSelected call; the clicked item itself only sets indexOfItem.
        val program = filmEndCard?.program!!
        startPlaybackActivity(program, 0L, programIndexInfo)

        // Runs after the launch; a second click within 300 ms replaces the pending callback.
        itemViewHolder?.view?.let { this.debounceCardClicked(it) }

    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        if (itemViewHolder != null && itemViewHolder.view != null) {
            val adapter = (row as ListRow).adapter as ArrayObjectAdapter
            // indexOf returns -1 when the item is not in this adapter.
            curSelectedPosition = adapter.indexOf(item)
        }
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        val window = dialog!!.window
        // The dialog's window exists only once the dialog has been created, so the size is set
        // here: 843dp by 220dp converted to pixels, pinned to the bottom of the screen.
        showsDialog = true
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
            val winParams = window.attributes
            winParams.windowAnimations = R.style.CustomHorizontalGridView
            winParams.gravity = Gravity.BOTTOM
            winParams.alpha = 1.0f
            winParams.width = resources.getDimension(R.dimen.dimens_843dp).toInt()
            winParams.height = resources.getDimension(R.dimen.dimens_220dp).toInt()
            window.attributes = winParams
        }
    }

    // Runs callback on the main thread only after delayMs without a newer call.
    private fun <T> debounceOnMainThread(
        delayMs: Long,
        callback: (T) -> Unit
    ): (T) -> Unit {
        val handle = Handler(Looper.getMainLooper())
        var runnable: Runnable? = null
        // Each returned lambda owns its own Handler and pending Runnable; with a 300 ms delay,
        // calls at 0 ms and 200 ms run only the second one, at 500 ms.
        return { param ->
            runnable?.let { handle.removeCallbacks(it) }
            val next = Runnable { callback.invoke(param) }
            runnable = next
            handle.postDelayed(next, delayMs)
        }
    }
}
