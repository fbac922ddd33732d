/*
 * Runs a VOD player screen with an IdeoView overlay on top of the inherited player and keeps the
 * overlay in step with playback. onCreateView binds the overlay and three controller groups and
 * makes the fragment the overlay's listener. It also watches the text of playState to forward
 * pause and resume, and reads the program from the arguments to set the chat room's movie. Pause,
 * resume, back, key and surface events go to the overlay, which calls back through
 * IdeoView.Listener to fade the controller, focus the play button, show the tutorial or dim the
 * controller.
 */
package com.ralsadex.tv.tclchannel.ui.ideo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.appcompat.widget.LinearLayoutCompat

import timber.log.Timber

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.addGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.removeGlobalFocusChangeListener
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoMovie
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.player.VODPlayerFragment

class IdeoPlayerFragment : VODPlayerFragment(),
    ViewTreeObserver.OnGlobalFocusChangeListener,
    IdeoView.Listener, TutorialVideo.Listener {

    /**
     * Set only when the "key_program" argument has a non-null bundleId; while it stays null,
     * doPause never tells the overlay about a pause.
     */
    private var mProgramBundleId: String? = null

    /**
     * The overlay and the three controller groups are looked up in onCreateView, and only this
     * class can assign them; each stays null if the base returned no view or the layout lacks that
     * id.
     */
    var ideo_view: IdeoView?=null
        private set
    var ll_center: View?=null
        private set
    var ll_bottom: View?=null
        private set
    var ll_top_text: View?=null
        private set

    override fun getLayout(): Int {

        // The page view is logged each time the base class asks for the layout, not once per
        // fragment.
        IdeoApp.LogFireHoseEvent(PageView("IdeoPlayerFragment"))
        return R.layout.ideo_player;
    }

    override fun isDisablePlayMaxView(): Boolean {
        return true;
    }


    private var tutorialVideo: TutorialVideo? = null



    /**
     * The overlay hears about a pause only when both a bundle id and the overlay exist. In that
     * case player!! requires that the player has been created, or it throws.
     */
    override fun doPause(paused: Boolean) {
        super.doPause(paused)

        //for ideo
        if (paused) {
            val bundleId = mProgramBundleId
            if (bundleId != null && ideo_view != null) {
                ideo_view!!.onPlayerPause(bundleId, player!!.currentPosition)
            }
        }

        Timber.i("on play btn pause, " + paused + ", " + mProgramBundleId)
    }


    /**
     * Returns null when no overlay is bound, so the caller can tell "no overlay" apart from the
     * overlay answering false.
     */
    fun onBackPressed(): Boolean? {
        return ideo_view?.onBackPressed()
    }

    override fun interceptKeyEvent(event: KeyEvent?): Boolean {
        return false
    }

    /**
     * The overlay gets a say only while it is VISIBLE; a hidden or missing overlay leaves the
     * pause to the base class by returning false.
     */
    override fun interceptOnPause(): Boolean {
        if (ideo_view != null && ideo_view!!.getVisibility() == View.VISIBLE) {
            return ideo_view != null && ideo_view!!.onInterceptOnPause()
        }
        return false
    }

    override fun interceptOnResume(): Boolean {
        if (ideo_view != null && ideo_view!!.getVisibility() == View.VISIBLE) {
            return ideo_view != null && ideo_view!!.onInterceptResume()
        }
        return false
    }


    /**
     * One AlphaAnimation instance drives all three views. They are set VISIBLE when it starts, so
     * the 0 to 1 fade over 500 ms is actually seen.
     */
    private fun playerControllerFadeInAnimation() {

        // Fade in
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.setDuration(500)
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(arg0: Animation?) {
            }


            override fun onAnimationRepeat(arg0: Animation?) {
            }

            override fun onAnimationStart(arg0: Animation?) {
                ll_center?.setVisibility(View.VISIBLE)
                ll_bottom?.setVisibility(View.VISIBLE)
                ll_top_text?.setVisibility(View.VISIBLE)
            }
        })

        ll_center?.startAnimation(fadeIn)
        ll_bottom?.startAnimation(fadeIn)
        ll_top_text?.startAnimation(fadeIn)

    }


    /**
     * Fades 1 to 0 over 500 ms and sets GONE only when the animation ends, so the views stay on
     * screen while they fade.
     */
    private fun playerControllerFadeOutAnimation() {

        // Fade out
        val fadeIn = AlphaAnimation(1f, 0f)
        fadeIn.setDuration(500)
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(arg0: Animation?) {
                ll_center?.setVisibility(View.GONE)
                ll_bottom?.setVisibility(View.GONE)
                ll_top_text?.setVisibility(View.GONE)
            }

            override fun onAnimationRepeat(arg0: Animation?) {
            }

            override fun onAnimationStart(arg0: Animation?) {

            }
        })

        ll_center?.startAnimation(fadeIn)
        ll_bottom?.startAnimation(fadeIn)
        ll_top_text?.startAnimation(fadeIn)

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base inflates the layout, so every lookup below depends on v; if v is null, all the
        // views stay null.
        val v = super.onCreateView(inflater, container, savedInstanceState)
        ideo_view = v?.findViewById(R.id.ideo_view)
        ideo_view?.listener = this
        ll_center = v?.findViewById(R.id.ll_center)
        ll_bottom = v?.findViewById(R.id.ll_bottom)
        ll_top_text = v?.findViewById(R.id.ll_top_text)
        // When the label reads exactly "Play", the overlay is paused at the player's current
        // position; "Pause" resumes it; any other text is ignored.
        playState?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val s = charSequence.toString()
                if (s == "Play") {
                    if (player != null) {
                        val pos = player!!.currentPosition
                        ideo_view?.playerPause(pos)
                    }
                } else if (s == "Pause") {
                    ideo_view?.playerResume()
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        val arguments = arguments
        if (arguments != null) {
            // Reads the program under the same "key_program" key that newInstance writes. The chat
            // room movie is set only when there is a bundleId, using the title and the smallest
            // vertical poster, with the other fields null or an empty list.
            program = requireArguments().getParcelable("key_program")
            if (program != null && program!!.bundleId != null) {
                mProgramBundleId = program!!.bundleId
                Constants.ideoChatRoom.setIdeoMovie(
                    IdeoMovie(program!!.bundleId,
                        program!!.title,
                        null,
                        null,
                        program!!.getSmallestAvailableVerticalPoster(),
                        null, null, null, ArrayList())
                );
            }
        }


        return v
    }


    /**
     * The overlay connection is closed before super tears down the view, while ideo_view is still
     * bound.
     */
    override fun onDestroyView() {
        ideo_view?.closeConnection()

        super.onDestroyView()
    }

    /**
     * The base hides the controller only when the overlay state is IDEO_NONE. A missing overlay
     * gives a null state, which is not IDEO_NONE, so that case only logs.
     */
    override fun hideControllerForResume() {
        val currentState = ideo_view?.ideoStateMachine?.currentState
        if (currentState != IdeoView.IdeoState.IDEO_NONE) {
            Timber.i(" hideControllerForResume -> " + ideo_view?.ideoStateMachine?.currentState)
        } else {
            super.hideControllerForResume()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {



        // The overlay is told playback started only when the player is READY and set to play when
        // ready.
        val playbackState = player!!.playbackState
        if (playbackState == Player.STATE_READY && player!!.playWhenReady) {
            ideo_view?.onPlayerPlay()
        }
        if ((playbackState == Player.STATE_READY &&player!!.playWhenReady) == false) {}
    }

    override fun onSurfaceDestroyed() {

        // With no tutorial created yet this is false, so the first-use event is sent; it is
        // skipped only while the tutorial dialog is showing.
        val is_show = tutorialVideo?.dialog?.isShowing?.let { it } ?: false
        if (!is_show) {
            ideo_view?.ideoStateMachine?.handleEvent(IdeoView.IdeoEvent.EVENT_SHOW_FIRST_USE)
        }

        Timber.tag(TAG)
        Timber.i("onSurfaceDestroyed: ")
    }

    override fun onSetPlayButtonFocused() {
        playButtonContainer?.requestFocus()
    }

    /**
     * Only ll_center's visibility decides, standing for all three groups. If ll_center is null,
     * hiding does nothing, while showing still starts the fade on whichever views exist.
     */
    override fun onHidePlayerController(hide: Boolean) {
        if (hide) {
            if (ll_center?.visibility == View.VISIBLE) {
                playerControllerFadeOutAnimation()
            }
        } else {
            if (ll_center?.visibility != View.VISIBLE) {
                playerControllerFadeInAnimation()
            }
        }
    }


    override fun onStop() {
        Timber.d("on Stop .... ")
        super.onStop()
    }

    override fun preparePlayerController(playerView: StyledPlayerView, program: Program) {
        super.preparePlayerController(playerView, program)
        // After the base sets up the controller, pressing right from the play button container
        // moves focus to sc_cc.
        playerView.findViewById<LinearLayoutCompat>(R.id.player_button_container)
            ?.setNextFocusRightId(R.id.sc_cc)
    }

    /**
     * Left empty, so nothing runs here when the base calls it.
     */
    override fun initShowNextFilmFragment() {
    }

    override fun onKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyEvent(keyCode, event)
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {

    }

    /**
     * Paired with onResume, so the focus listener is registered only while the fragment is resumed
     * and is never added twice.
     */
    override fun onPause() {
        super.onPause()
        val activity = activity
        if (activity != null) {
            removeGlobalFocusChangeListener(this, this, activity)
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity != null) {
            addGlobalFocusChangeListener(this, this, activity)
        }
    }

    /**
     * A new tutorial is created only when none is showing, and it is kept so onSurfaceDestroyed
     * can check whether its dialog is up.
     */
    override fun showFirstIdeoVideoIntroduce() {
        if (tutorialVideo?.dialog?.isShowing != true) {
            tutorialVideo = TutorialVideo(this)
            tutorialVideo!!.show(childFragmentManager, "showTutorialVideo")
        }
    }

    /**
     * The host activity must be a PlayerActivity; any other host makes this cast throw
     * ClassCastException.
     */
    override fun doRequestAudioPermission() {
        (activity as PlayerActivity).onDoRequestPermission();
    }

    /**
     * Dimming shows the controller's overlay layout; turning it off sets that layout to GONE.
     */
    override fun showPlayerControllerDim(dim: Boolean) {
        exoPlayBackControllerRelativeLayout?.visibility = if (dim) View.VISIBLE else View.GONE
    }


    companion object {

        /**
         * Keys must be spelled exactly as their readers expect, including the capital in
         * "Key_drm". The index info is left out of the bundle when it is null.
         */
        fun newInstance(
            program: Program,
            playingType: Int,
            programIndexInfo: String?,
            drm: Drm?
        ): IdeoPlayerFragment {
            val f = IdeoPlayerFragment()
            val bundle = Bundle()
            bundle.putParcelable("key_program", program)
            bundle.putParcelable("Key_drm", drm)
            bundle.putInt("key_playing_type", playingType)
            if (programIndexInfo != null) {
                bundle.putString("key_program_indexinfo", programIndexInfo)
            }
            f.arguments = bundle
            return f
        }

        private const val TAG = "IdeoPlayerFragment"
    }
}
