/*
 * Plays one film on top of AbstractPlayerFragment, supplying the layout, controller wiring, key
 * handling, ads and the next-film check. onCreateView starts playback and sets up ad podding from
 * the program's first VAST URL. preparePlayerController binds the title, the play/pause toggle and
 * the CC switch, whose state persists in prefs. onResume attaches the player listener, hides the
 * controller and starts the one-second next-film checker; onPause stops the checker and detaches
 * the listener. The checker offers the next film once the film enters its last 61 s, and
 * onDialogDismiss marks that offer as already shown.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.ads.AdPoddingInterface
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import timber.log.Timber

/**
 * Full-screen playback of one film. The controller holds the play button (player_button_container,
 * whose text names the action it offers), the seek buttons and the CC switch; the last minute of
 * the film offers the next film.
 */
open class VODPlayerFragment : AbstractPlayerFragment() {

    protected var playButtonContainer: LinearLayoutCompat? = null
    protected var playState: TextView? = null
    /**
     * Set by onDialogDismiss. From then on the checker keeps polling but never offers the next
     * film again.
     */
    private var nextFilmShowed = false
    /**
     * Uses the main looper, so the checker reads the player on the UI thread.
     */
    private val nextFilmHandler = Handler(Looper.getMainLooper())

    /**
     * Checks once a second whether the film is in its last minute, then asks for the next film.
     */
    private val nextFilmChecker = object : Runnable {
        override fun run() {
            val p = player
            // duration > 0 skips an unknown duration, which ExoPlayer reports as a negative value.
            // With a duration of 5,400,000 ms and a position of 5,340,000 ms, 60,000 ms remain,
            // which is within the limit.
            if (p != null && !nextFilmShowed && p.duration > 0
                && p.duration - p.currentPosition <= NEXT_FILM_BEFORE_END_MS
            ) {
                val current = program
                // isSeasonLastEpisode returns false in this class, so here a series never gets the
                // next-film offer; only non-series programs do.
                if (current != null && (!current.isSeries() || isSeasonLastEpisode())) {
                    showNextFilm(current)
                }
                // Once inside the window the checker stops without posting again, whether or not
                // it offered a film, until the next onResume posts it.
                return
            }
            nextFilmHandler.postDelayed(this, 1000)
        }
    }

    override fun getLayout(): Int {
        return R.layout.media_player_vod
    }

    override fun onCreateView(view: View) {
        super.onCreateView(view)
        startPlay()
        // Only the first VAST URL is used. Ads are skipped when the program has none, or when the
        // ad layout or the player view is missing.
        program?.vast_urls?.firstOrNull()?.let { vast ->
            val adTagUrl = Utils.getVodAdUrl(requireContext(), vast)
            val adLayout = getAdAndDebugLayout()
            val playerView = getPlayerView()
            if (adLayout != null && playerView != null) {
                AdPoddingInterface.getAdPoddingInterface()
                    .intiAds(requireContext(), adLayout, player, adTagUrl, playerView)
            }
        }
    }

    override fun preparePlayerController(playView: StyledPlayerView, program: Program) {
        playView.findViewById<TextView>(R.id.movie_title)?.text = program.title
        playButtonContainer = playView.findViewById(R.id.player_button_container)
        playState = playView.findViewById(R.id.tv_play_state)
        playButtonContainer?.setOnClickListener {
            // The toggle goes by playWhenReady, so a buffering player still counts as playing and
            // gets paused. The label then names the opposite action.
            if (player?.playWhenReady == true) {
                doPause(true)
                playState?.setText(R.string.vod_play)
            } else {
                doPlay(true)
                playState?.setText(R.string.vod_pause)
            }
        }
        playView.findViewById<SwitchCompat>(R.id.sc_cc)?.let {
            // The switch starts from the saved "Key_is_cc_enable" value. Each change applies
            // subtitles in getCcFlag's language code, "en" when there is none, and saves the new
            // state.
            it.isChecked = Utils.getPrefValue(requireContext(), "Key_is_cc_enable")
            it.setOnCheckedChangeListener { _, isChecked ->
                Utils.changePlayerSubtitle(player, isChecked, getCcFlag()?.code ?: "en")
                Utils.savePrefValue(requireContext(), "Key_is_cc_enable", isChecked)
            }
        }
    }

    override fun onKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        val playerView = getPlayerView() ?: return false
        // While the controller is hidden the first key press only shows it.
        if (!playerView.isControllerFullyVisible && keyCode != KeyEvent.KEYCODE_BACK) {
            // Only ACTION_DOWN shows the controller, but both the down and the up event are
            // consumed, so neither reaches the hidden controller.
            if (event.action == KeyEvent.ACTION_DOWN) {
                playerView.showController()
                playButtonContainer?.requestFocus()
            }
            return true
        }
        // Once the controller is visible, and for BACK, keys fall through to the default handling.
        return false
    }

    override fun controllerOnVisibilityChanged(isVisible: Boolean) {
        Timber.d("VOD controller visible: $isVisible")
        if (isVisible) {
            playButtonContainer?.requestFocus()
        }
    }

    /**
     * Open so that a subclass can keep the controller visible on resume.
     */
    open fun hideControllerForResume() {
        getPlayerView()?.hideController()
    }

    override fun onResume() {
        super.onResume()
        // The listener is added here and removed in onPause, so player callbacks arrive only while
        // the fragment is resumed.
        player?.addListener(this)
        hideControllerForResume()
        // post rather than postDelayed, so the first check runs right away.
        nextFilmHandler.post(nextFilmChecker)
    }

    override fun onPause() {
        nextFilmHandler.removeCallbacks(nextFilmChecker)
        player?.removeListener(this)
        super.onPause()
    }

    override fun initShowNextFilmFragment() {
        setShowNextFilmFragment(FilmFinishPopupWindow(this))
    }

    override fun hadShowedNextFilm(): Boolean {
        return nextFilmShowed
    }

    override fun onDialogDismiss() {
        nextFilmShowed = true
    }

    override fun isDisablePlayMaxView(): Boolean {
        return false
    }

    override fun isSeasonLastEpisode(): Boolean {
        return false
    }

    override fun getNextSeasonFirstEpisode(): Program? {
        return null
    }

    override fun getNextSeasonFirstSEIndexArray(): IntArray? {
        return null
    }

    override fun onErrorOfPlaying(error: PlaybackException?) {
        Timber.e("VOD onErrorOfPlaying %s, %s", error?.errorCodeName, error?.message)
        // While the play max view is showing, playback errors are ignored.
        if (!notShowPlayMaxView()) {
            return
        }
        val msg = "Playing error with code name = ${error?.errorCodeName} , message= ${error?.message}, would you like to retry?"
        Utils.showDialog(
            requireActivity(), msg,
            { _, _ ->
                setPlayErrorDialog(null)
                // Both buttons clear the stored error dialog first. Retry uses the same program
                // and drm.
                getPlayerManager()?.retryForError(program, drm, true)
            },
            { _, _ ->
                setPlayErrorDialog(null)
                activity?.finish()
            },
            null,
            null,
            { dialog -> setPlayErrorDialog(dialog) }
        )
    }

    companion object {
        /**
         * With one-second polling, 61 s makes sure a check lands between 61 and 60 s before the
         * end, so the offer comes with about a full minute left.
         */
        private const val NEXT_FILM_BEFORE_END_MS = 61000L

        fun newInstance(
            program: Program, playingType: Int, programIndexInfo: String?,
            deeplink: Int, canSwitchChannel: String, drm: Drm?, watchNextFilm: String
        ): VODPlayerFragment {
            val args = Bundle()
            args.putParcelable("key_program", program)
            args.putParcelable("Key_drm", drm)
            args.putInt("key_playing_type", playingType)
            args.putInt("key_deeplink", deeplink)
            args.putString("key_switch", canSwitchChannel)
            args.putString("key_program_extra_info2", watchNextFilm)
            // The index info is put only when non-null. Every other argument is always put, and
            // drm may be null.
            programIndexInfo?.let { args.putString("key_program_indexinfo", it) }
            val fragment = VODPlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
