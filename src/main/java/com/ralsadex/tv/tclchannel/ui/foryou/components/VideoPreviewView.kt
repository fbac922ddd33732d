/*
 * Shows the shared PlayerManager player as an inline preview, with a countdown to full screen and
 * a poster image that covers the surface until playback is ready. The hosting screen calls
 * onResume to bind the player view, register listeners and fade in, and calls onPause to undo
 * those steps. Player callbacks switch between the poster and the video surface. Ended playback
 * loops from the start, and behind-live-window errors go to a shared handler. fadeInRunnable is
 * shared by onResume and onPause, so a pause can cancel a pending fade-in.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import timber.log.Timber

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.handleBehindLiveWindowException
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class VideoPreviewView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr, defStyleRes),
    Player.Listener {

    private lateinit var player_view: StyledPlayerView
    lateinit var count_down: TCountDown
    private lateinit var player_loading_image: ImageView
    private lateinit var movie_background: ImageView
    lateinit var mask_video_preview: View
    /**
     * Held as one instance because removeCallbacks only cancels the exact Runnable object that was
     * posted. A fresh lambda in onPause would not match the one posted in onResume.
     */
    private val fadeInRunnable = Runnable { fadeIn(this) }

    fun setCountDownListener(listener: TCountDown.Listener?) {
        count_down.setListener(listener)
    }

    init {
        inflate(context, R.layout.movie_preview_view, this)
        player_view = findViewById(R.id.player_view)
        count_down = findViewById(R.id.count_down)
        player_loading_image = findViewById(R.id.player_loading_image)
        movie_background = findViewById(R.id.movie_background)
        movie_background.visibility = View.GONE

        // Binds the singleton player to this surface at construction. onResume binds it again,
        // since another view may have claimed the player in the meantime.
        PlayerManager.instance.setPlayerView(player_view)
        mask_video_preview = findViewById(R.id.mask_video_preview)
    }

    /**
     * Pass the same listener that was given to onResume, or it stays registered on the shared
     * player after this view is hidden.
     */
    fun onPause(listener: Player.Listener? = null) {
        Timber.tag(TAG)
        Timber.d("onPause")
        cancelCountDown()
        removeCallbacks(fadeInRunnable)
        visibility = GONE
        player_view.visibility = View.GONE
        val player = PlayerManager.instance.getPlayer()
        player?.pause()

        player?.removeListener(this)
        listener?.let {
            Timber.tag("PError")
            Timber.i(" remove listener ... ${it.hashCode()}")
            player?.removeListener(it)
        }
    }

    fun onResume(listener: Player.Listener?, isMiniPlaying: Boolean) {
        Timber.tag(TAG)
        Timber.d("onResume  ${listener?.hashCode()}")

        player_view.visibility = View.VISIBLE
        // When the last playback was live TV and no mini player is running, the player's items and
        // current program are cleared, so the preview does not keep showing live content.
        if (PlayerManager.instance.lastPlayType == PlayerManager.PlayType.LIVE && !isMiniPlaying) {
            Timber.tag(TAG)
            Timber.d("last play is live tv")
            PlayerManager.instance.getPlayer()?.clearMediaItems()
            PlayerManager.instance.resetCurrentProgram()
        }

        // Starts transparent; after 500 ms it becomes visible and fades to full alpha over 1000
        // ms. onPause removes a pending fade-in.
        animate().alpha(0F)
        postDelayed(fadeInRunnable, 500)

        Constants.setPlayed(false)
        resetCountDown()

        val player = PlayerManager.instance.getPlayer()
        player?.let {
            it.addListener(this)
            // addListener only reports later changes. With no external listener, the player's
            // current state is replayed here so the poster and surface match a player that is
            // already buffering or ready.
            if (listener == null) {
                Timber.tag(TAG)
                Timber.i("addListener playbackState = ${it.playbackState}")
                onPlaybackStateChanged(it.playbackState)
            }

            listener?.let { l -> run {
                Timber.tag("PError")
                Timber.i(" add listener ... ${l.hashCode()}")
                it.addListener(l)
            }}
        }

        PlayerManager.instance.setPlayerView(player_view)
    }

    /**
     * Called on every onResume, so each resume restarts the countdown at the full default timeout.
     */
    fun resetCountDown(second: Int = ProgramGuideUtil.FULL_SCREEN_TIMEOUT_HOME_TAB) {
        count_down.startCountDown("Play Fullscreen in", second)
    }

    fun cancelCountDown() {
        count_down.cancelCountDown()
    }

    fun retryCountDown() {
        // Restarts the countdown with zero seconds and the same label.
        count_down.startCountDown("Play Fullscreen in", 0)
    }

    /**
     * A Glide failure is only logged, and the background stays visible even if no image loads.
     */
    fun show_background_image(url: String) {
        movie_background.visibility = View.VISIBLE
        try {
            Glide.with(context).load(Constants.getPosterUrl(url)).optionalCenterCrop().into(movie_background)
        } catch (e: Exception) {
            Timber.tag(TAG)
            Timber.e(e.toString())
        }
    }

    fun show_player_loading_image(url: String) {
        // Clears the previous poster so it does not flash while the new one loads.
        player_loading_image.setImageDrawable(null)

        val player = PlayerManager.instance.getPlayer()
        // With no player at all, the state counts as idle and the poster is shown.
        val state = player?.playbackState ?: Player.STATE_IDLE
        Timber.i(" show_player_loading_image.....,show ## $${player_loading_image.hashCode()}, " +
                " state:${state}"
        )
        // READY or ENDED means frames already exist, so the poster is skipped. BUFFERING or IDLE
        // shows the poster until onPlaybackStateChanged hides it.
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            player_loading_image.visibility = View.GONE
            player_view.visibility = View.VISIBLE
            Timber.i(" show_player_loading_image.....,not show ## $${player_loading_image.hashCode()}")
        } else {
            Timber.d(" show_player_loading_image.....,show ## $${player_loading_image.hashCode()}")
            player_loading_image.visibility = View.VISIBLE
            try {
                Glide.with(context).load(Constants.getPosterUrl(url)).optionalCenterCrop()
                    .into(player_loading_image)
            } catch (e: java.lang.Exception) {
                Timber.tag(TAG)
                Timber.e(e.toString())
            }
        }
    }

    override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
        Timber.tag("PLAY_LIVETV")
        Timber.d("#VOD,  ${this.hashCode()}  onPlaybackStateChanged in VideoPreview playbackState = $playbackState")
        when (playbackState) {
            Player.STATE_BUFFERING,
            Player.STATE_IDLE -> {
                player_loading_image.visibility = View.VISIBLE
                Timber.i("not ready, show loading image. ")
            }
            Player.STATE_READY -> {
                Timber.i("On Player Ready, show player view.")
                player_view.visibility = View.VISIBLE
                // handler is null while the view is detached from a window. In that case the
                // poster is not hidden by this callback.
                if(handler == null) {
                    Timber.tag("PError")
                    Timber.i("On Player Ready, show player view., handler is null.")
                }
                // The poster stays over the surface for 500 ms after READY before hideLoadingImage
                // removes it.
                handler?.postDelayed({ hideLoadingImage(this) }, 500)
            }
            Player.STATE_ENDED -> {
                Timber.i("play end ")
                (PlayerManager.instance.getPlayer() as BasePlayer?)?.seekTo(0L)
                PlayerManager.instance.getPlayer()?.play()
            }
        }

    }

    override fun onPlayerError(error: PlaybackException) {
        Timber.i("on play error, ${error.errorCodeName}, ${error.localizedMessage}")
        onErrorOfPlaying(error)
    }

    /**
     * Error changes are ignored here, and errors are handled in onPlayerError instead.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    fun onErrorOfPlaying(error: PlaybackException) {
        val player = PlayerManager.instance.getPlayer()
        when (error.errorCode) {
            // Only BEHIND_LIVE_WINDOW is recovered, and only when a player exists. Any other error
            // code is logged and left as is.
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> { player?.let { handleBehindLiveWindowException(it) } }
            else -> { Timber.e("meet error of play, not handle this. ${error.errorCodeName}") }
        }
    }

    companion object {
        private const val TAG = "VideoPreviewView"

        /**
         * Undoes the alpha 0 set in onResume by making the view visible and animating it to full
         * opacity over 1000 ms.
         */
        private fun fadeIn(view: VideoPreviewView) {
            view.visibility = View.VISIBLE
            view.animate().alpha(1F).duration = 1000
        }

        /**
         * Runs from the handler post in onPlaybackStateChanged, so it may run after onPause if the
         * post is still pending.
         */
        private fun hideLoadingImage(view: VideoPreviewView) {
            Timber.i("On Player Ready, show player view." +
                    "delay set loading image to , gone.## ${view.player_loading_image.hashCode()}")
            view.player_loading_image.visibility = View.GONE
        }
    }
}
