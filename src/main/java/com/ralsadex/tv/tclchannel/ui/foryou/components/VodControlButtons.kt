/*
 * Shows a horizontal row of remote-friendly controls for an on-demand program and picks which
 * play-style button is visible and focused. init inflates the layout, finds each button and sends
 * its center-key press and focus changes to one Listener. The two favorite buttons are the
 * exception: their presses go to ProgramGuideManager here, and on success the buttons swap
 * visibility. setProgram must run before either favorite button is pressed, because both favorite
 * calls dereference currentProgram with !!. setProgram reads the stored play time, where -100 and
 * -200 are special values, to choose between play, resume, play-again and watch-from-beginning.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager

class VodControlButtons<T> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Shared instance that answers favorite lookups and performs favorite adds and deletes.
     */
    private val programGuideManager = ProgramGuideManager.getInstance()

    var btn_play: TButton
    var btn_back: ImageView
    var btn_resume: TButton
    var btn_play_again: TButton
    var btn_episodes: TButton
    var btnAddToFavorite: TButton
    var btnRemoveFavorite: TButton
    var btn_watch_from_beginning: TButton

    /**
     * Stays null until setProgram runs; addFavorite and deleteFavorite throw NullPointerException
     * if they are pressed before then.
     */
    private var currentProgram: Program? = null
    /**
     * Both managers are set from their singletons in init; setProgram reads them with safe calls,
     * so a null value skips the history or favorite check.
     */
    var historyManager: HistoryManager? = null
    var favoriteManager: FavoriteManager? = null

    /**
     * With no listener set, presses on every button except the two favorite buttons do nothing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    init {
        // Inflation has to come before the findViewById calls below, or the lookups fail when they
        // are assigned to these non-null fields.
        View.inflate(context, R.layout.program_control_view, this)
        historyManager = HistoryManager.getInstance()
        favoriteManager = FavoriteManager.getInstance()

        orientation = HORIZONTAL

        btn_play = findViewById(R.id.btn_play)
        btn_play.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                listener?.onPlayBtnClick()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })

        btn_back = findViewById(R.id.btn_back)
        // A center-key release calls onBackBtnClick; returning false leaves the key event
        // unconsumed, so normal key handling still runs.
        btn_back.setOnKeyListener{ _, keyCode, keyEvent ->
            if (keyEvent?.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    listener?.onBackBtnClick()
                }
            }
            return@setOnKeyListener false
        }
        // Covers clicks that do not arrive through the key listener above.
        btn_back.setOnClickListener {
            listener?.onBackBtnClick()
        }
        btn_back.setOnFocusChangeListener { v, hasFocus ->
           listener?.onFocusChanged(v, hasFocus)
        }

        btn_resume = findViewById(R.id.btn_resume)
        btn_resume.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                listener?.onResumeBtnClick()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })

        btn_play_again = findViewById(R.id.btn_play_again)
        btn_play_again.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                listener?.onPlayAgainBtnClick()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })

        btn_episodes = findViewById(R.id.btn_episodes)
        btn_episodes.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                listener?.onEpisodesBtnClick()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })

        btnAddToFavorite = findViewById(R.id.btn_add_to_favorite)
        btnRemoveFavorite = findViewById(R.id.btn_remove_favorite)

        btn_watch_from_beginning = findViewById(R.id.btn_watch_from_beginning)
        btn_watch_from_beginning.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                listener?.onWatchFromBeginningBtnClick()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })

        // Favorite presses are handled inside this view rather than passed to the listener; only
        // their focus changes go to the listener.
        btnAddToFavorite.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                addFavorite()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })
        btnRemoveFavorite.setListener(object : TButton.TButtonListener {
            override fun onDpadCenterClick() {
                deleteFavorite()
            }

            override fun onFocusChanged(view: View, hasFocus: Boolean) {
                listener?.onFocusChanged(view, hasFocus)
            }
        })
    }

    private fun deleteFavorite() {
        // On success, focus moves to the add button before the remove button is hidden, so D-pad
        // focus stays on a visible view.
        programGuideManager.delFavChannel(currentProgram!!, false, object : ICallback {
            override fun onSuccess() {
                btnAddToFavorite.visibility = VISIBLE
                btnAddToFavorite.requestFocus()
                btnRemoveFavorite.visibility = GONE
                Timber.i("deleteFavorite: success")
            }

            // On failure the buttons keep their current visibility; only a log entry and a toast
            // result.
            override fun onFail(e: Exception?, t: Int) {
                Timber.e("del fal fail.  ex: " + e?.toString() + ", t:" + t)
                Toast.makeText(context, R.string.del_from_favorites_fail, Toast.LENGTH_LONG).show()
            }
        })
    }


    /**
     * Mirrors deleteFavorite, but the failure code picks the toast text.
     */
    fun addFavorite() {
        programGuideManager.addFavChannel(currentProgram!!, false, object : ICallback {
            override fun onSuccess() {
                Timber.i("addFavorite: success")
                btnAddToFavorite.visibility = GONE
                btnRemoveFavorite.visibility = VISIBLE
                btnRemoveFavorite.requestFocus()
            }

            override fun onFail(e: Exception?, t: Int) {
                Toast.makeText(
                    context,
                    when (t) {
                        // ERROR_MAX_COUNT gets its own message; every other code shows the generic
                        // failure.
                        ICallback.ERROR_MAX_COUNT -> R.string.add_to_favorites_fail_max_count
                        else -> R.string.add_to_favorites_fail
                    },
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Sets favorite visibility first, then the play-style buttons. The season and episode numbers
     * appear only in series titles, and the defaults produce "S0E0".
     */
    fun setProgram(
        program: Program,
        nextEpisodeId: String? = null,
        nextEpisodeSeasonNumber: Int = 0,
        nextEpisodeEpisodeNumber: Int = 0,
    ) {
        // When favorites are disabled, both favorite buttons are hidden whatever the program's
        // state.
        if (favoriteManager?.isDisableFavorite() == true) {
            btnAddToFavorite.visibility = GONE
            btnRemoveFavorite.visibility = GONE
        } else {
            val bundleId = program.bundleId
            // A program without a bundleId counts as not a favorite.
            val isFavorite = if (bundleId != null) {
                programGuideManager.isFavProgram(bundleId)
            } else false
            if (!isFavorite) {
                btnRemoveFavorite.visibility = GONE
                btnAddToFavorite.visibility = VISIBLE
            } else {
                btnAddToFavorite.visibility = GONE
                btnRemoveFavorite.visibility = VISIBLE
            }
        }
        currentProgram = program
        // Play time -100L: play from the start, -200L: offer to play again, anything else: resume
        if (program.isSeries) {
            btn_episodes.visibility = VISIBLE
            btn_back.visibility = VISIBLE
            // Series never show watch-from-beginning.
            btn_watch_from_beginning.setVisibility(GONE)

            // Throws if a series has no bundleId. The result is null when historyManager is null.
            val seriesEpisodePlayTime = historyManager?.getSeriesEpisodePlayTime(nextEpisodeId, program.bundleId!!)
            // A null play time falls through to the resume branch, not the play branch.
            if (seriesEpisodePlayTime != null && seriesEpisodePlayTime == -100L) {
                btn_play.visibility = VISIBLE
                // For example, season 2 episode 5 gives "Play S2E5".
                btn_play.title = "Play S${nextEpisodeSeasonNumber}E${nextEpisodeEpisodeNumber}"
                btn_play.requestFocus()
                btn_resume.visibility = GONE
            } else if (seriesEpisodePlayTime != null && seriesEpisodePlayTime == -200L) {
                btn_play.visibility = GONE
                btn_resume.visibility = GONE
                btn_play_again.visibility = VISIBLE
                btn_play_again.title = "Play S${nextEpisodeSeasonNumber}E${nextEpisodeEpisodeNumber} Again"
                btn_play_again.requestFocus()
                return
            } else {
                btn_play.visibility = GONE
                btn_resume.visibility = VISIBLE
                btn_resume.title = "Resume S${nextEpisodeSeasonNumber}E${nextEpisodeEpisodeNumber}"
                btn_resume.requestFocus()
            }
            btn_play_again.visibility = GONE
        } else {
            btn_episodes.visibility = GONE
            btn_back.visibility = VISIBLE
            btn_play.title = "Watch Now"

            // Missing history, or a null historyManager, defaults to -100, which shows Watch Now.
            var getHistoryItemPlayTime =
                historyManager?.getHistoryItemPlayTime(program.bundleId) ?: -100L

            // Game movies always start from the beginning, whatever the stored play time.
            if (program.isGameMovie) {
                // The tag applies only to the next Timber call.
                Timber.tag(TAG)
                Timber.i("current program is game movie, play from the beginning")
                getHistoryItemPlayTime = -100L
            }

            // Unlike the series branch, this path does not set the play-again title.
            if (getHistoryItemPlayTime == -200L) {
                btn_play.visibility = GONE
                btn_resume.visibility = GONE
                btn_play_again.visibility = VISIBLE
                btn_play_again.requestFocus()
            } else if (getHistoryItemPlayTime == -100L) {
                btn_play.visibility = VISIBLE
                btn_resume.visibility = GONE
                btn_play.requestFocus()
                btn_play_again.visibility = GONE
            } else {
                btn_play.visibility = GONE
                btn_resume.visibility = VISIBLE
                btn_resume.title = "Resume"
                btn_resume.requestFocus()
                btn_play_again.visibility = GONE
                btn_watch_from_beginning.visibility = VISIBLE
                return
            }
            // Reached only for -100 and -200, where starting over is already the visible choice.
            btn_watch_from_beginning.setVisibility(GONE)
        }
    }


    /**
     * One onFocusChanged receives focus changes from all buttons, so implementers tell them apart
     * by the view argument.
     */
    interface Listener {
        fun onFocusChanged(view: View, hasFocus: Boolean)

        fun onPlayBtnClick()
        fun onResumeBtnClick()
        fun onEpisodesBtnClick()
        fun onPlayAgainBtnClick()
        fun onBackBtnClick()

        fun onWatchFromBeginningBtnClick()
    }

    companion object {
        /**
         * Used only for the game-movie log in setProgram.
         */
        private const val TAG = "VodControlButtons"
    }
}
