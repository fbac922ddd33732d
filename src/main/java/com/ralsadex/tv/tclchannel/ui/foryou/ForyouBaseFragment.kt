/*
 * Drives the inline video preview for "for you" tab screens through the shared PlayerManager
 * singleton. It logs analytics events when a preview starts and ends, recovers from some playback
 * errors, and launches the full-screen PlayerActivity. performPreviewMedia starts playback or
 * keeps the current stream, then calls trackEvent, which records the open preview in
 * currentPreviewProgram; resetTrackEvent closes that preview when the fragment pauses. onResume
 * and onPause register the fragment with TalkBackManager and pass lifecycle calls on to
 * video_preview_view. ExoPlayer errors arrive through onPlayerError and go to onErrorOfPlaying,
 * which may retry using currentPreviewProgram and drm.
 */
package com.ralsadex.tv.tclchannel.ui.foryou

import android.content.Intent
import android.os.Handler
import android.os.Looper

import timber.log.Timber

import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewStart
import com.ralsadex.tv.tclchannel.analytics.events.PageView
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewStart
import com.ralsadex.tv.tclchannel.handleBehindLiveWindowException
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.foryou.components.VideoPreviewView
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

abstract class ForyouBaseFragment : AbstractTabFragment(), Player.Listener {
    companion object {
        private const val TAG = "ForyouBaseFragment"
    }

    /**
     * The program whose preview-start event has been logged and not yet closed, where null means
     * no preview is open. Only trackEvent sets it and only resetTrackEvent clears it, so the start
     * and end events stay paired.
     */
    private var currentPreviewProgram: Program? = null
    /**
     * Used only as the DRM argument when onErrorOfPlaying retries. performPreviewMedia takes its
     * own drm parameter and does not write this field.
     */
    var drm: Drm? = null
    /**
     * When non-null, it is added as key_game_movie_content to both PlayerActivity intents.
     */
    var gameMovieContentString: String? = null
    var video_preview_view: VideoPreviewView? = null
    /**
     * The timeout passed to video_preview_view every time the countdown restarts, in both
     * performPreviewMedia and resetCountDown.
     */
    private var resetCountDown = ProgramGuideUtil.FULL_SCREEN_TIMEOUT_HOME_TAB

    /**
     * Logs an end event of the same kind (channel or VOD) as the open preview, using "-1" when
     * bundleId is null. It then clears the field, so a second call in a row only writes an info
     * log.
     */
    private fun resetTrackEvent() {
        val program: Program? = currentPreviewProgram
        if (program != null) {
            val messageItem: BaseAnalyticsEvent
            val id: String = program.bundleId ?: "-1"
            messageItem = if (program.isChannel()) {
                ChannelPreviewEnd(TAG, id)
            } else {
                VodPreviewEnd(TAG, id)
            }
            IdeoApp.LogFireHoseEvent(messageItem)
            currentPreviewProgram = null
        } else {
            Timber.apply {
                tag(TAG)
                i("resetTrackEvent, currentPreviewProgram is null")
            }
        }
    }

    /**
     * With no open preview, only a start event is logged. If either program is a channel, or the
     * bundle ids differ, the old preview is ended and the new one started. Two VODs with the same
     * bundleId log nothing and leave the field unchanged. For example, with VOD "A" open, a new
     * VOD "A" returns early, while a channel "A" logs VodPreviewEnd(A) and then
     * ChannelPreviewStart(A).
     */
    private fun trackEvent(program: Program) {
        val messageItem: BaseAnalyticsEvent
        val currentPreviewProgram: Program? = this.currentPreviewProgram
        if (currentPreviewProgram == null) {
            messageItem = if (program.isChannel()) {
                ChannelPreviewStart(
                    TAG,
                    program.bundleId ?: "-1",
                    program.title ?: "-1",
                    ""
                )
            } else {
                VodPreviewStart(
                    TAG,
                    program.bundleId ?: "-1",
                    program.title ?: "-1",
                    ""
                )
            }
        } else if (currentPreviewProgram.isChannel() || program.isChannel() || (currentPreviewProgram.bundleId != program.bundleId)) {
            val currentPreviewProgram2: Program? = this.currentPreviewProgram
            val event: BaseAnalyticsEvent = if (currentPreviewProgram2 != null && currentPreviewProgram2.isChannel()) {
                ChannelPreviewEnd(TAG, currentPreviewProgram2.bundleId ?: "-1")
            } else {
                VodPreviewEnd(TAG, currentPreviewProgram2?.bundleId ?: "-1")
            }
            IdeoApp.LogFireHoseEvent(event)
            messageItem = if (program.isChannel()) {
                ChannelPreviewStart(
                    TAG,
                    program.bundleId ?: "-1",
                    program.title ?: "-1",
                    ""
                )
            } else {
                VodPreviewStart(
                    TAG,
                    program.bundleId ?: "-1",
                    program.title ?: "-1",
                    ""
                )
            }
        } else {
            Timber.apply {
                tag(TAG)
                d("same program, program.bundleId = " + program.bundleId)
            }
            return
        }
        IdeoApp.LogFireHoseEvent(messageItem)
        this.currentPreviewProgram = program
    }

    /**
     * Returns false for 2000 ms after Constants.livetvClickTime was set, and true otherwise. Once
     * that window has passed, it also resets the time to -1, so later calls return at the first
     * check. For example, with a click at t, a call at t+1500 returns false and keeps the time; a
     * call at t+2500 returns true and sets it to -1.
     */
    fun canResponseClick(): Boolean {
        var z = true
        if (Constants.livetvClickTime <= 0) {
            return true
        }
        if (System.currentTimeMillis() - Constants.livetvClickTime <= 2000) {
            z = false
        }
        if (z) {
            Constants.livetvClickTime = -1
        }
        return z
    }

    override fun cancelCountDown() {
        video_preview_view?.cancelCountDown()
        Timber.i("cancel count down.")
    }

    /**
     * Opens PlayerActivity with playing type 2 and request code 2025, the same code
     * startPlaybackActivity uses. key_set_hometab_resp is put in the intent only when it is true.
     */
    fun continuePlaybackActivity(program: Program?, indexInfo: String? = null, setHometabResp: Boolean = false) {
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("key_program", program)
        if (program?.drm != null) {
            intent.putExtra("Key_drm", program.drm)
        }
        if (gameMovieContentString != null) {
            intent.putExtra("key_game_movie_content", gameMovieContentString)
        }
        intent.putExtra("key_playing_type", 2)
        if (setHometabResp) {
            intent.putExtra("key_set_hometab_resp", setHometabResp)
        }
        if (indexInfo != null) {
            intent.putExtra("key_program_indexinfo", indexInfo)
        }
        startActivityForResult(intent, 2025)
    }

    /**
     * Each call to the returned function cancels the runnable that function last posted and posts
     * a new one. Only the last value passed, followed by delayMillis of quiet, reaches the
     * callback on the main thread. The handler and the pending runnable belong to each returned
     * function, so callers must create it once and reuse it for the debounce to work.
     */
    fun <T> debounceOnMainThread(delayMillis: Long, callback: (T) -> Unit): (T) -> Unit {
        val handler = Handler(Looper.getMainLooper())
        var runnable: Runnable? = null
        return { param: T ->
            runnable?.let { handler.removeCallbacks(it) }
            val newRunnable = Runnable { callback(param) }
            runnable = newRunnable
            handler.postDelayed(newRunnable, delayMillis)
        }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    override fun onDestroy() {
        Timber.i("onDestroy")
        super.onDestroy()
    }

    /**
     * Error code 1002 goes to handleBehindLiveWindowException on the shared player, when one
     * exists, and returns without a retry. Codes 2000, 4001, 4003 and 3002 trigger retryForError
     * with currentPreviewProgram, which can be null after onPause, and the drm field. Any other
     * code, including a null error, is only logged.
     */
    open fun onErrorOfPlaying(error: PlaybackException?) {
        val instance: PlayerManager = PlayerManager.Companion.instance
        val errorOfPlaying: ExoPlayer? = instance.getPlayer()
        val errorCode: Int? = error?.errorCode
        Timber.apply {
            tag("PError")
            i("onPlayerError  impl, error:" + error?.errorCodeName)
        }
        if (errorCode == 1002) { // BEHIND_LIVE_WINDOW 表明播放器无法追赶上实时播放列表的窗口
            Timber.apply {
                tag("PError")
                e("ERROR_CODE_BEHIND_LIVE_WINDOW -> reset to default position and prepare.")
            }
            if (errorOfPlaying != null) {
                handleBehindLiveWindowException(errorOfPlaying)
            }
            return
        }
        var isRetry = false
        if (errorCode != 2000) {
            if (errorCode != 4001) {
                if (errorCode != 4003) {
                    if (errorCode != 3002) {
                    } else
                        isRetry = true
                } else
                    isRetry = true
            } else
                isRetry = true
        } else
            isRetry = true
        Timber.apply {
            tag("PError")
            if (isRetry) {
                e(" -> other error, retry play.")
                instance.retryForError(
                    currentPreviewProgram,
                    drm,
                    false
                )
            } else {
                e(" -> other error, not support retry....")
            }
        }
    }

    /**
     * Marks the last play type as VOD, unregisters this fragment from TalkBackManager, pauses the
     * preview and closes the open analytics preview. After resuming, the next performPreviewMedia
     * therefore logs a fresh start event.
     */
    override fun onPause() {
        super.onPause()
        PlayerManager.Companion.instance.lastPlayType = PlayerManager.PlayType.VOD
        TalkBackManager.talkBackManager?.resetCountFragment = null
        video_preview_view?.onPause(this)
        resetTrackEvent()
    }

    override fun onPlayerError(error: PlaybackException) {
        onErrorOfPlaying(error)
    }

    /**
     * Mirrors onPause and logs a PageView named after the concrete subclass.
     */
    override fun onResume() {
        super.onResume()
        Timber.i("onResume")
        TalkBackManager.talkBackManager?.resetCountFragment = this
        video_preview_view?.onResume(this, false)
        IdeoApp.LogFireHoseEvent(PageView(javaClass.simpleName))
    }

    override fun onStop() {
        Timber.i("onStop")
        super.onStop()
    }

    /**
     * The countdown is reset on every call. With a player present, a program that
     * getIsDuplicateProgram rejects only shows the loading image; any other program is set as the
     * stream, the old items are cleared and playback starts. With no player, nothing plays.
     * Analytics tracking still runs for any non-null program, whether or not playback started.
     */
    fun performPreviewMedia(
        loadingImage: String?,
        program: Program? = null,
        drm: Drm?,
        callback: ((StreamUrlResponse) -> Unit)? = null
    ) {
        video_preview_view?.resetCountDown(resetCountDown)

        val instance: PlayerManager = PlayerManager.Companion.instance
        val playerManager: ExoPlayer? = instance.getPlayer()
        if (playerManager != null) {
            if (!instance.getIsDuplicateProgram(program)) {
                instance.setStreamProgram(program)
                (playerManager as BasePlayer).clearMediaItems()
                if (loadingImage != null) {
                    video_preview_view?.show_player_loading_image(loadingImage)
                }
                instance.play(program, false, false, false, drm, callback)
            } else if (loadingImage != null) {
                video_preview_view?.show_player_loading_image(loadingImage)
            }
        }
        if (program != null) {
            trackEvent(program)
        }
    }

    override fun resetCountDown() {
        video_preview_view?.resetCountDown(resetCountDown)
    }

    /**
     * Opens PlayerActivity with playing type 1, key_switch "1" and request code 2025.
     * key_s_e_index is always put in the intent, even when seIndex is null.
     */
    fun startPlaybackActivity(
        program: Program?,
        position: Long = 0,
        indexInfo: String? = null,
        seIndex: IntArray? = null
    ) {
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("key_program", program)
        if (program?.drm != null) {
            intent.putExtra("Key_drm", program.drm)
        }
        if (gameMovieContentString != null) {
            intent.putExtra("key_game_movie_content", gameMovieContentString)
        }
        intent.putExtra("key_playing_type", 1)
        intent.putExtra("key_switch", "1")
        if (indexInfo != null) {
            intent.putExtra("key_program_indexinfo", indexInfo)
        }
        intent.putExtra("key_s_e_index", seIndex)
        startActivityForResult(intent, 2025)
    }
}
