/*
 * Keeps one shared ExoPlayer and drives what it plays, when watch history is saved, and which
 * stream analytics events are sent. getPlayer builds the player on first use, and play must find
 * it already built, because play loads media only into an existing player. play checks DRM expiry,
 * may first resolve the stream URL on an IO coroutine, then on the main thread either keeps the
 * loaded item or swaps in an HLS or DASH/Widevine source and starts it. History goes to
 * HistoryManager on fullscreen entry, from a one-minute timer, on pause and on play end.
 * playerListener tracks start, resume and pause timestamps to send events and build
 * totalPlayDuration, which playingDuration reads.
 */
package com.ralsadex.tv.tclchannel.player

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.Toast
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent.Action
import com.ralsadex.tv.tclchannel.analytics.events.StreamEnd
import com.ralsadex.tv.tclchannel.analytics.events.StreamPause
import com.ralsadex.tv.tclchannel.analytics.events.StreamResume
import com.ralsadex.tv.tclchannel.analytics.events.StreamStart
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.audio.AudioAttributes
import timber.log.Timber

/**
 * The constructor is private; the companion's singletonHolder makes the one instance, so every
 * caller shares this player, its view binding, its timers and its analytics state.
 */
class PlayerManager private constructor() {
    /**
     * Milliseconds of closed play segments. Each pause, buffering stall, end or error adds the
     * time since the last start or resume. handleStreamStoped sets it back to 0 through
     * resetStreamPlayingTime after sending streamEnd.
     */
    var totalPlayDuration: Long = 0
    /**
     * Built lazily by getPlayer and set to null by releasePlayer; play works on this field
     * directly and does nothing when it is null.
     */
    private var currentPlayer: ExoPlayer? = null
    private var currentPlayerView: StyledPlayerView? = null
    /**
     * The program whose media is loaded. Duplicate checks and history writes compare against it.
     * releasePlayer, resetCurrentProgram and the expired-DRM path clear it.
     */
    private var currentProgram: Program? = null
    /**
     * The program last passed to play, set even when its DRM has expired; the start, resume and
     * pause events are reported against it.
     */
    private var streamProgram: Program? = null
    /**
     * The program before streamProgram. The streamEnd event in handleStreamStoped is reported
     * against it, because that event closes the previous stream.
     */
    private var lastStreamProgram: Program? = null
    /**
     * Cleared whenever play gets a different program, and on release or reset, so the flag lasts
     * for one program.
     */
    private var hasNoticeForFav = false
    /**
     * At most one history timer is kept here; cancelHistoryTimer stops it and sets the field to
     * null.
     */
    private var timerHistory: Timer? = null
    /**
     * Starts at -1 and becomes 1 on the first setCurrentPlayProgram call, even a call with null;
     * hasStartFirstPlay reports it.
     */
    private var firstPlay = -1
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * The coroutine that resolves a URL for the latest play call; each new play call cancels it so
     * an older call cannot start its media afterwards.
     */
    private var corGlobal: Job? = null
    private var DBG = DebugSwitchs.debugFlag()
    private var toast: Toast? = null
    private val historyManager = HistoryManager.instance
    /**
     * Holds a non-null string and is never reassigned in this class, so every history log guarded
     * by a null check on it is written.
     */
    private var DBG_HISTORY : String? = "null"

    /**
     * The timer thread posts its history writes here so that writeHistory reads the player
     * position on the main thread.
     */
    var uiHandler = Handler(Looper.getMainLooper())

    enum class PlayType {
        LIVE,
        VOD,
        FAVORITE
    }

    /**
     * Defaults to LIVE; nothing in this class reads or changes it.
     */
    var lastPlayType = PlayType.LIVE
    /**
     * Wall-clock time of the first start or resume since the last reset, or -1 when none.
     * playingDuration counts from it while totalPlayDuration is still 0.
     */
    var playStreamStartTime : Long = -1

    /**
     * The bundleId is only logged; the flag is stored as given.
     */
    fun setHasNoticeForAddFav(bundleId: String, b: Boolean) {
        hasNoticeForFav = b
        Timber.i("set has notice. $bundleId, b:$b")
    }

    fun getHasNoticeForAddFav(): Boolean {
        return hasNoticeForFav
    }

    /**
     * For a channel with a non-empty channelName the name is used; otherwise the title, or "-1"
     * when the program or its title is null. A channel with an empty name and title "News" gives
     * "News".
     */
    private fun getTitle(p: Program?): String {
        var title = p?.channelName
        if (!(p != null && p.isChannel) || (title == null || title.isEmpty())) {
            title = p?.title ?: "-1"
        }
        return title
    }

    /**
     * Series report their episodeId and everything else its bundleId. A null program or id gives
     * "-1", so a series with no episodeId also gives "-1" and never falls back to its bundleId.
     */
    private fun getBundleId(p: Program?): String {
        val bundleId = (
            if (p != null && p.isSeries) p?.episodeId
        else p?.bundleId)?: "-1"
        return bundleId
    }

    /**
     * Returns false when nothing is loaded. Otherwise two series match on episodeId, and any other
     * pairing matches on bundleId. A null p matches a current program whose bundleId is null,
     * since null equals null here.
     */
    fun getIsDuplicateProgram(p: Program?) : Boolean {
        if (currentProgram == null) {
            Timber.i("getIsDuplicateProgram(), currentProgram is null.")
            return false
        } else {
            Timber.i("getIsDuplicateProgram(), "
                + "currentProgram.isChannel=" + currentProgram?.isChannel + " " + currentProgram?.bundleId + " ,isSeries=" + currentProgram?.isSeries + ","
                + "program: " + p?.isChannel + "." + p?.bundleId + ",isSeries=" + p?.isSeries)
        }

        // Example: current is series episode E2 of bundle B. A series p at episode E3 of B is not
        // a duplicate, but a non-series p with bundle B is.
        val b = currentProgram?.let { cp ->
            if(cp.isSeries) {
                if (p != null && p.isSeries) {
                    cp.episodeId == p.episodeId
                } else {
                    cp.bundleId == p?.bundleId
                }
            }else {
                cp.bundleId == p?.bundleId
            }
        }?:false

        Timber.i("getIsDuplicateProgram(), isDuplicateProgram=$b")
        return b
    }

    /**
     * Compares bundleId alone and ignores whether the current program is a channel or a series.
     */
    fun getIsDuplicateProgramForChl(chlBundleId: String) : Boolean {
        if (currentProgram == null) {
            Timber.i("getIsDuplicateProgram for chl, currentProgram is null.")
            return false
        } else {
            Timber.i("getIsDuplicateProgram for chl, "
                + "currentProgram.isChannel=" + currentProgram?.isChannel + ", id:" + currentProgram?.bundleId + " " + currentProgram?.channelId + " ")
        }
        val b = currentProgram?.let { cp ->
            cp.bundleId == chlBundleId
        }?:false
        Timber.i("getIsDuplicateProgram(), isDuplicateProgram=$b")
        return b
    }
    /**
     * Swaps in an HLS source without DRM, prepares it and leaves it paused. currentProgram,
     * history and the view are untouched. Nothing happens if getPlayer has not yet built a player.
     */
    fun playNext(media : String) {
        currentPlayer?.let { player ->
            (player as ExoPlayer).stop()
            setMediaSource(player, media)
            player.prepare()
            player.setPlayWhenReady(false)
        }

    }

    /**
     * The first call moves firstPlay off -1, even when p is null.
     */
    private fun setCurrentPlayProgram(p : Program?) {
        currentProgram = p
        if (firstPlay < 0) {
            firstPlay = 1
        }
    }

    /**
     * Releases the player, stops the history timer and releases the media session. It then clears
     * program state and detaches the view. A later getPlayer builds a fresh player and session.
     */
    fun releasePlayer() {
        Timber.tag("PlayerManager").e("releasePlayer On Destroy")
        currentPlayer?.let { player ->
            (player as BasePlayer).pause()
            (player as ExoPlayer).release()
        }

        timerHistory?.cancel()
        mediaSessionConnector?.mediaSession?.setActive(false)
        mediaSessionConnector?.mediaSession?.release()
        mediaSessionConnector = null
        currentPlayer = null

        currentProgram = null
        hasNoticeForFav = false
        // Moves the playing program into lastStreamProgram so the streamEnd sent just below is
        // reported against what was on screen.
        lastStreamProgram =  streamProgram
        setPlayerView(null)
        // Called by hand because the released player no longer calls back; handleStreamStoped
        // closes any open segment and resets the marks. Reason 3 is ExoPlayer's playlist-changed
        // reason and is only logged.
        playerListener.onMediaItemTransition(null, 3)
    }

    /**
     * With currentProgram cleared, the next play of the same program no longer counts as a
     * duplicate and reloads its source.
     */
    fun resetCurrentProgram() {
        currentProgram = null
        hasNoticeForFav = false
    }

    /**
     * Both values go back to their "nothing played" state, so playingDuration reads 0 until the
     * listener sees playback again.
     */
    fun resetStreamPlayingTime() {
        totalPlayDuration = 0
        playStreamStartTime = -1
        Timber.tag("PlayerManager").i("reset stream playing time.")
    }

    /**
     * getPlayer builds a player if none exists. play then runs with retry=true and
     * typeContinue=false, which skips the same-program shortcut and rebuilds the source at the
     * current program. b is the fullscreen flag.
     */
    fun retryForError(p: Program?, drm: Drm?, b: Boolean) {
        getPlayer()?.let { player ->
            val playerImpl = player as ExoPlayer
            Timber.e(" retry for error. start . " + playerImpl.currentPosition)
            playerImpl.stop()
            play(p, true, b, false, drm, null)
            Timber.e(" retry for error. end, " + playerImpl.currentPosition)
        }
    }

    /**
     * retry forces a source rebuild, fullscreen turns on history writes, and typeContinue lets the
     * same program keep playing. drm overrides program.drm, and formatedUrlDone goes to URL
     * resolution. The player work runs on the main thread, either at once or after an IO coroutine
     * resolves the URL.
     */
    fun play(program: Program?, retry: Boolean = false, fullscreen: Boolean, typeContinue: Boolean = false, drm: Drm?,
             formatedUrlDone: ((StreamUrlResponse) -> Unit)? = null
    ) {
        // Playback stops, though getPlayer may build a player just to stop it, and a toast
        // replaces any earlier one. The program is still recorded as the stream, and
        // currentProgram is cleared so a later play is not treated as a duplicate.
        if (drm != null && Utils.isDrmExpired(drm)) {
            Timber.w("drm expired, ignore this play. expire: ${drm.expiry}, p: ${program?.bundleId}")
            getPlayer()?.pause()
            getPlayer()?.stop()
            toast?.cancel()
            toast = Toast.makeText(IdeoApp.appContext, R.string.drm_expiry_invalidate, Toast.LENGTH_LONG).apply {
                show()
            }
            setStreamProgram(program)
            setCurrentPlayProgram(null)
            resetStreamPlayingTime()
        } else {
            Timber.w("play  ${program?.bundleId}  fullscreen:$fullscreen")
            toast?.cancel()
            toast = null
            // The whole load decision sits in this Runnable so it can run at once or after URL
            // resolution; return@Runnable ends one play attempt.
            val runnable = Runnable {
                // A drm passed to play wins over program.drm. isDrmProgram is computed first, but
                // it is true when either one is present.
                var drm = drm
                val isDrmProgram = drm != null || program?.drm != null
                if(drm == null) {
                    drm = program?.drm
                }

                if(DebugSwitchs.debugFlag()) {
                    Timber.tag("PlayerManager").i(
                        "play: bundleID = %s, \n isDrmProgram = %s,\n currentPlayedDrm = %s",
                        program?.bundleId,
                        isDrmProgram,
                        drm
                    )
                }
                // Playing outside fullscreen, such as a preview, stops any running history timer;
                // history is written only for fullscreen plays.
                if (!fullscreen) {
                    Timber.d("play  program, no full, try cancel timer.")
                    cancelHistoryTimer()
                }

                // Recorded before the duplicate check so events fired by the coming stop and
                // prepare are reported against the new program.
                setStreamProgram(program)
                // This compares against the previous currentProgram, since currentProgram is
                // replaced only below.
                val isSameProgram = getIsDuplicateProgram(program)
                if(!isSameProgram) {
                    hasNoticeForFav = false
                }

                Timber.i("set stream " + program?.bundleId + "  " + isSameProgram)

                // The reload branch runs unless all three hold: no DRM, typeContinue set, and the
                // same program. Example: typeContinue=true for the same plain HLS program skips to
                // the continue path further down with no reload.
                if (isDrmProgram || !typeContinue || !isSameProgram) {
                    Timber.d("not continue... ")
                    setCurrentPlayProgram(program)
                    Timber.i("set play program " + program?.bundleId + "  " + isSameProgram)
                    // In fullscreen a live channel writes history once and gets no timer; any
                    // other program gets a new one-minute timer after the old one is cancelled.
                    if (fullscreen) {
                        cancelHistoryTimer()
                        if (program != null && program.isChannel) {
                            if(DBG_HISTORY != null ) {
                                Timber.d("play full for livetv, not start timer, write history only.")
                            }

                            writeHistory(program, false)
                        } else {
                            timerHistory = creatNewTimer(program)
                        }
                    }
                    // No player means nothing is loaded, so getPlayer must run before play. Since
                    // currentProgram was just set to program, it is null here only when program is
                    // null.
                    val player: ExoPlayer? = currentPlayer
                    if (player != null) {
                        if (currentProgram != null) {
                            try {
                                if(DebugSwitchs.debugFlag()) {
                                    Timber.tag("new").i(
                                        ("drm = " + isDrmProgram + ", retry = " + retry
                                            + ",###2 after add ad, new url  : "
                                            + currentProgram?.media) + ", "
                                    )
                                }
                                // if current program is same as last, just continue,

                                if (!isDrmProgram && !retry) {
                                    // A plain, non-retry replay of the same program keeps the
                                    // running stream. In fullscreen it just seeks to the saved
                                    // position, or writes history if no seek applied.
                                    if (isSameProgram) {
                                        Timber.i("is duplicate playing do nothing." + currentProgram?.bundleId + " . typeContinue=" + typeContinue)
                                        if (fullscreen) {
                                            if (program != null && !program.isChannel) {
                                                if(!trySeekToHistory(program)) {
                                                    writeHistory(program, false)
                                                }
                                            }
                                        }
                                        return@Runnable
                                    } else {
                                        Timber.i("no same url . ")
                                    }
                                }
                                (player as ExoPlayer).stop()
                                // DRM programs get a DASH source with a Widevine license; all
                                // others get HLS.
                                if (isDrmProgram) {
                                    setDrmMediaSource(
                                        player,
                                        currentProgram?.media,
                                        drm
                                    )
                                } else {
                                    setMediaSource(player, currentProgram?.media)
                                }
                                Timber.i("set media source." + currentProgram?.bundleId + " ")
                                if (DeviceProfile.DEBUG_STREAM_URL_REPLACE) {
                                    Timber.i("set media source with link: ${currentProgram?.media}")
                                }
                            } catch (e: Exception) {
                                Timber.e("Exception: " + e.stackTraceToString())
                                if (!isDrmProgram && !retry) {
                                    if (isSameProgram) {
                                        if (fullscreen) {
                                            if (program != null && !program.isChannel) {
                                                if (!trySeekToHistory(program)) {
                                                    writeHistory(program, false)
                                                }
                                            }
                                        }
                                        return@Runnable
                                    } else {
                                        Timber.i("no same url2 . " + (player as BasePlayer).isPlaying() + ". " + (player as ExoPlayer).getPlaybackState())
                                    }
                                }

                                (player as ExoPlayer).stop()
                                if (isDrmProgram) {
                                    Timber.i("is drm set drm media source " + currentProgram?.bundleId)
                                    setDrmMediaSource(
                                        player,
                                        currentProgram?.media,
                                        drm
                                    )
                                } else {
                                    Timber.i(" not is drm set  source ###2 after add ad, new url  :")
                                    setMediaSource(player, currentProgram?.media)
                                }

                                if (DeviceProfile.DEBUG_STREAM_URL_REPLACE) {
                                    Timber.i("set media source in ex with link: ${currentProgram?.media}")
                                }
                            }
                            // Seeking to the saved position happens after prepare and before
                            // playback starts, so a fullscreen movie or episode resumes where
                            // history left it.
                            Timber.i("prepare will play. " + currentProgram?.bundleId)

                            (player as ExoPlayer).prepare()
                            if (fullscreen) {
                                if (program != null && !program.isChannel){
                                    Timber.i(" for full ${fullscreen}, isChannel: ${program.isChannel}, " + currentProgram?.bundleId)
                                    if(!trySeekToHistory(program)) {
                                        writeHistory(program, false)
                                    }
                                }
                            }
                            // Playback starts only through internalPlay, which skips starting
                            // while HDMI is reported removed.
                            internalPlay(player)
                            Timber.i(" call play  after prepare... " + currentProgram?.bundleId)
                            return@Runnable
                        }
                        Timber.i("Program is not provided " + currentProgram?.bundleId)
                        return@Runnable
                    }
                    return@Runnable
                }
                // Continue path: same program, no DRM, typeContinue set. The source is kept;
                // currentProgram takes the new object, and in fullscreen a non-channel seeks to
                // history and restarts its timer while a channel writes history once.
                Timber.tag("PlayerManager").i("play(program " + program?.bundleId + "), media=" + program?.media)
                if (DBG_HISTORY != null) {
                    Timber.d("play but input program is same.")
                }
                setCurrentPlayProgram(program)
                Timber.i("set not drm play program " + program?.bundleId + "  " + isSameProgram)
                if (fullscreen) {
                    if (program != null && !program.isChannel) {
                        if(!trySeekToHistory(program) ) {
                            writeHistory(program, false)
                        }
                        cancelHistoryTimer()
                        timerHistory = creatNewTimer(program)
                    } else {
                        writeHistory(program, false)
                    }
                }
                Timber.i("typeContinue,forFullScreen=$fullscreen ,isChannel()=" + program?.isChannel)
            }
            val PLAYCPU = "OPCPU"
            // A null program, or one whose notConvertedUrl() is true, goes through
            // DeviceProfile.updateMediaUrl on IO first. For a null program the async does nothing
            // and the Runnable still runs.
            if (program == null || program.notConvertedUrl()) {
                // Cancelling the earlier job also cancels its Main child, so only the latest
                // call's Runnable runs after its URL resolves.
                corGlobal?.cancel(null)
                corGlobal = CoroutineScope(Dispatchers.IO + IdeoApp.coroutineExceptionHandler).launch {

                    val urlDeffer = async {
                        Timber.tag(PLAYCPU).i("try get format url: " + program?.bundleId + " ")
                        program?.let { DeviceProfile.updateMediaUrl(it, formatedUrlDone) }
                        Timber.tag(PLAYCPU).i("format-url done for program:" + program?.bundleId)
                    }

                    // The outer job is stored so that the next play call can cancel it with this
                    // child. Playback steps touch the player and views, so they run on Main.
                    this.launch(Dispatchers.Main) {
                        urlDeffer.await()
                        // Covers a cancel that arrives after await has returned; a cancel during
                        // await ends the coroutine before this check.
                        if (this.coroutineContext[Job]?.isActive == false) {
                            Timber.tag(PLAYCPU).i("Cancel " + program?.bundleId + " ")
                        } else {
                            Timber.tag(PLAYCPU).i("play start, for " + program?.bundleId)
                            runnable.run()
                            Timber.tag(PLAYCPU).i("play end, for " + program?.bundleId)
                        }

                    }
                }
            } else {
                Timber.tag(PLAYCPU).i("format-url cache OK :" + program.bundleId)
                // The URL is already usable, so the Runnable runs at once; any pending resolution
                // from an earlier call is cancelled first so it cannot replace this program later.
                corGlobal?.cancel(null)
                runnable.run()
            }
        }
    }

    /**
     * Example: first call with A sets last=A and stream=A; then B sets last=A and stream=B. On the
     * first call lastStreamProgram falls back to the new program because there is no previous one.
     */
    fun setStreamProgram(stream: Program?) {
        lastStreamProgram = streamProgram?: stream
        streamProgram = stream
    }

    /**
     * A new view takes the player from the old view, which is detached, and keeps the screen on.
     * Passing the same view binds it again, which picks up a player built after the view was first
     * set. Null detaches the view.
     */
    fun setPlayerView(v: StyledPlayerView?) {
        Timber.i(", setPlayerView-: " + v?.hashCode() + ", view:" + v?.videoSurfaceView + " setPlayer: " + currentPlayer?.hashCode() + ", sate: " + (currentPlayer as ExoPlayer?)?.playbackState)
        if (currentPlayerView != v) {
            currentPlayerView?.player = null
            currentPlayerView = v
            currentPlayerView?.run {
                keepScreenOn = true
                player = currentPlayer
            }

        } else {
            currentPlayerView?.keepScreenOn = true
            currentPlayerView?.player = currentPlayer
            Timber.i("same StyledPlayerView  no reset\uff0c player.state:" + (currentPlayer as ExoPlayer?)?.playbackState)
        }
    }

    fun setPlayerViewGone() {
        currentPlayerView?.visibility = View.GONE
    }

    /**
     * Starts a one-minute timer for a loaded non-channel program; channels and an empty
     * currentProgram get none.
     */
    fun startHistoryTimer() {
        currentProgram?.let { curr ->
            if(!curr.isChannel) {
                Timber.i("start history timer for " + curr.bundleId)
                timerHistory = creatNewTimer(currentProgram)
            }
        }
    }

    fun cancelHistoryTimer() {
        Timber.i("try cancel history timer for " + currentProgram?.bundleId)
        timerHistory?.cancel()
        timerHistory = null
    }

    fun onDestoryFullScreen() {
        cancelHistoryTimer()
    }

    /**
     * Timer runs on its own thread: the first write comes 60 s after creation and one follows
     * every 60 s. It captures p, not currentProgram, so it keeps writing for that program until
     * cancelled.
     */
    private fun creatNewTimer(p: Program?) : Timer {
        Timber.d("creatNewTimer write history")

        return Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (DBG_HISTORY != null) {
                        Timber.d("timer for write history")
                    }
                    uiHandler.post {
                        writeHistory(p, false)
                    }
                }
            }, 60 * 1000, 60 * 1000L)
        }
    }

    /**
     * Saves the current position for a loaded movie or episode; live channels and an empty state
     * write nothing.
     */
    fun onPauseWriteHistory() {
        if (DBG_HISTORY != null) {
            Timber.d("on pause , write history.")
        }

        currentProgram?.let { curr ->
            if(!curr.isChannel) {
                writeHistory(currentProgram, false)
                return
            }
        }
        Timber.i(
            "on pause for his, but curr p is null =  " + (null == currentProgram)
        )

    }

    fun doStreamStopedEvent() {
        playerListener.handleStreamStoped()
    }

    /**
     * Cancels the timer and saves the end marker (-200) for a non-channel program;
     * trySeekToHistory later turns that marker into a restart from 0.
     */
    fun onPlayEnd() {

        if (DBG_HISTORY != null ) {
            Timber.d("on play end,try write  history.")
        }
        timerHistory?.cancel()
            currentProgram?.let { curr ->
                if (!curr.isChannel) {
                    if (DBG_HISTORY != null ) {
                        Timber.d("on play end, write to history. ")
                    }
                    writeHistory(currentProgram, true)
                }
            }
    }

    /**
     * Needs a bundleId and an existing player. The value saved is -1 for channels, -200 at play
     * end, and the player position otherwise, with game movies forced to 0. Example: a movie at
     * 754,000 ms saves 754000; the same at its end saves -200. Failures are logged and dropped.
     */
    private fun writeHistory(program: Program?, forPlayEnd: Boolean = false) {
        try {
            Timber.d("writeHistory -> forPlayEnd:$forPlayEnd,  currentProgram:${program?.toString()}")
            val bundledId = program?.bundleId
            val player: ExoPlayer? = currentPlayer
            if (bundledId != null && player != null) {
                var duration: Long = -1
                program?.let { p ->
                    if (!p.isChannel) {
                        duration = if (forPlayEnd) -200L else (player as ExoPlayer).currentPosition
                    }
                }

                program?.let { p ->
                    if (p.isGameMovie) {
                        // for game
                        Timber.tag("PlayerManager").i("writeHistory -> write game movie, playing history $bundledId ,play from the beginning")
                        duration = 0
                    }
                }
                // program cannot be null here because bundledId was read from it and is non-null.
                historyManager.writeHistory(bundledId, duration, program!!)
                if (DBG_HISTORY != null ) {
                    Timber.d("write history :$bundledId,$duration")
                }
            }else {
                Timber.d("writeHistory -> bundledId:$bundledId, player:${player?.toString()}")
            }
        } catch (e: Exception) {
            Timber.tag("PlayerManager").e("writeHistory -> write playing history failure")
        }
    }

    // The property form of getPlayer(), which Kotlin callers use.
    @get:JvmName("playerValue")
    val player: ExoPlayer?
        get() = getPlayer()

    /**
     * Builds the player on first call and then returns the same one. Setup order: track selector,
     * audio attributes, seek steps, live speed control, then listeners, captions and, from API 31,
     * a media session.
     */
    fun getPlayer(): ExoPlayer? {
        if (currentPlayer == null) {
            Timber.tag("PLAYERIMG").d("create  player#" + currentPlayer?.hashCode())
            val allocator = DefaultAllocator(true, 16)
            // the load control is built but not handed to the player builder
            DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(50000, 50000, 5000, 2500)
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            // The selector may switch between mixed codecs, MIME types, channel counts and sample
            // rates. It picks tracks beyond the stated limits rather than failing, and
            // clearOverrides drops any per-track overrides.
            val trackSelector = DefaultTrackSelector(IdeoApp.context)
            val selectionParameters: DefaultTrackSelector.Parameters = trackSelector.parameters
            val builderSelectionParameters: DefaultTrackSelector.Parameters.Builder =
                selectionParameters.buildUpon()
            builderSelectionParameters.setAllowAudioMixedChannelCountAdaptiveness(true)
            builderSelectionParameters.setAllowAudioMixedDecoderSupportAdaptiveness(true)
            builderSelectionParameters.setAllowAudioMixedMimeTypeAdaptiveness(true)
            builderSelectionParameters.setAllowAudioMixedSampleRateAdaptiveness(true)
            builderSelectionParameters.setConstrainAudioChannelCountToDeviceCapabilities(true)
            builderSelectionParameters.setExceedAudioConstraintsIfNecessary(true)
            builderSelectionParameters.setAllowVideoNonSeamlessAdaptiveness(true)
            builderSelectionParameters.setAllowVideoMixedMimeTypeAdaptiveness(true)
            builderSelectionParameters.setExceedVideoConstraintsIfNecessary(true)
            builderSelectionParameters.setAllowVideoMixedDecoderSupportAdaptiveness(true)
            builderSelectionParameters.clearOverrides()
            trackSelector.setParameters(builderSelectionParameters.build())

            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build()
            val builder2: ExoPlayer.Builder =
                ExoPlayer.Builder(IdeoApp.context)
            builder2.setTrackSelector(trackSelector)
            // Passing true lets the player manage audio focus for movie-type media.
            builder2.setAudioAttributes(audioAttributes, true)
            val position: Long =
                Constants.SEEK_FORWARD_INCREMENT
            builder2.setSeekForwardIncrementMs(position)
            // The back step reads the same constant as the forward step, so both seek steps are
            // equal.
            val backPosition: Long =
                Constants.SEEK_FORWARD_INCREMENT
            builder2.setSeekBackIncrementMs(backPosition)
            // For live streams the player may speed up to 1.04x when the stream sets no limit. It
            // treats a 20 ms offset error as on target, raises the target offset by 500 ms after
            // each rebuffer, and smooths the minimum possible offset heavily (0.999).
            val speedControl =
                DefaultLivePlaybackSpeedControl.Builder()
                    .setFallbackMaxPlaybackSpeed(1.04f)
                    .setMaxLiveOffsetErrorMsForUnitSpeed(20L)
                    .setTargetLiveOffsetIncrementOnRebufferMs(500L)
                    .setMinPossibleLiveOffsetSmoothingFactor(0.999f)
                    .build()
            builder2.setLivePlaybackSpeedControl(speedControl)
            currentPlayer = builder2.build()
            val eventLogger = EventLogger()
            (currentPlayer as ExoPlayer).addAnalyticsListener(eventLogger)
            // The caption state is read from the stored preference once, when the player is built.
            Utils.changePlayerSubtitle(
                currentPlayer,
                Utils.getPrefValue(
                    IdeoApp.context,
                    "Key_is_cc_enable"
                ),
                "en"
            )
            // The same playerListener object is added to each new player, so its timestamps carry
            // across a release and rebuild; handleStreamStoped resets them at release.
            if (currentPlayer != null) {
                (currentPlayer as ExoPlayer).addListener(playerListener)
            }
            // On API 31 and up the player is tied to an active media session, which releasePlayer
            // deactivates and releases.
            if (Build.VERSION.SDK_INT >= 31) {
                val player: ExoPlayer? = currentPlayer
                if (player != null) {
                    val mediaSession = MediaSessionCompat(IdeoApp.context, IdeoApp.context.packageName)
                    mediaSessionConnector = MediaSessionConnector(mediaSession)
                    mediaSessionConnector!!.setPlayer(player)
                    mediaSessionConnector?.mediaSession?.setActive(true)
                }
            }
        }
        Timber.tag("PLAYERIMG").d("get  player#" + currentPlayer?.hashCode())
        return currentPlayer
    }

    /**
     * When HDMI is reported removed the player stays prepared but does not start.
     */
    private fun internalPlay (player: ExoPlayer?) {
        if (!IdeoApp.isHdmiRemoved) {
            (player as ExoPlayer).setPlayWhenReady(true)
            player.play()
        }else {
            Timber.i(" play but is hdmi removed, ignore ")
        }

    }

    /**
     * A null or empty URL is only logged, so the player, which play already stopped, keeps no new
     * item. Otherwise one HLS item replaces the playlist, with a 60 s read timeout,
     * ErrorHandlingPolicy for load errors and chunkless preparation.
     */
    private fun setMediaSource(player2: ExoPlayer, url: String?) {
        val player = player2 as ExoPlayer
        if (url == null || url.isEmpty()) {
            Timber.tag("PlayerManager").e("player program media url is null")
        } else {
            val hsl = MediaItem.fromUri(url)
            val hlsDataSourceFactory: DefaultHttpDataSource.Factory =
                DefaultHttpDataSource.Factory()
            hlsDataSourceFactory.setUserAgent(EXOPLAYER_USER_AGENT)
            hlsDataSourceFactory.setReadTimeoutMs(60000)
            val hlsMediaSourceFactory = HlsMediaSource.Factory(hlsDataSourceFactory)
            hlsMediaSourceFactory.setLoadErrorHandlingPolicy(ErrorHandlingPolicy())
            hlsMediaSourceFactory.setAllowChunklessPreparation(true)
            val mediaSource: HlsMediaSource =
                hlsMediaSourceFactory.createMediaSource(hsl)
            val mediaSources = Collections.singletonList<MediaSource>(mediaSource)
            player.setMediaSources(mediaSources)
        }
    }

    /**
     * Builds a DASH item with Widevine and the program's license URL; a null license_url leaves
     * the license URI null. If building it throws, the same URL is loaded as plain HLS with no DRM
     * setup. A null or empty URL is only logged.
     */
    private fun setDrmMediaSource(player2: ExoPlayer, url: String?, drm: Drm?) {
        val player = player2 as ExoPlayer
        if (url == null || url.isEmpty()) {
            Timber.tag("PlayerManager").e("player drm program media url is null")
        } else {
            val httpDataSourceFactory: DefaultHttpDataSource.Factory =
                DefaultHttpDataSource.Factory()
            httpDataSourceFactory.setUserAgent(EXOPLAYER_USER_AGENT)
            val context = IdeoApp.context
            // The network country is preferred; devices without telephony, or with an empty value,
            // fall back to the locale country.
            // initial bitrate estimates for the network country's groups
            // Keys 2 and 7 share the same estimate, and key 0 is fixed at 1,000,000.
            httpDataSourceFactory.setTransferListener(DefaultBandwidthMeter.Builder(context).setResetOnNetworkTypeChange(false).build())
            // The bandwidth meter above is attached to the chunk data source, which loads the
            // segments; the manifest factory below has none.
            val dashChunkSourceFactory =
                DefaultDashChunkSource.Factory(httpDataSourceFactory)
            val httpDataSourceFactory1: DefaultHttpDataSource.Factory =
                DefaultHttpDataSource.Factory()
            httpDataSourceFactory1.setUserAgent(EXOPLAYER_USER_AGENT)
            val mediaSource = try {
                val dashMediaSourceFactory = DashMediaSource.Factory(dashChunkSourceFactory, httpDataSourceFactory1)
                val mediaItemBuilder = MediaItem.Builder()
                mediaItemBuilder.setUri(Uri.parse(url))
                val drmConfigurationBuilder = MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                val licenseUrl = drm?.license_url
                drmConfigurationBuilder.setLicenseUri(if (licenseUrl == null) null else Uri.parse(licenseUrl))
                mediaItemBuilder.setDrmConfiguration(drmConfigurationBuilder.build())
                mediaItemBuilder.setAdsConfiguration(null)
                dashMediaSourceFactory.createMediaSource(mediaItemBuilder.build())
            } catch (e: Exception) {
                Timber.tag("PlayerManager").e("drmManagerSource exception \uff1a %s", e)
                val mediaItem = MediaItem.fromUri(url)
                val hlsDataSourceFactory: DefaultHttpDataSource.Factory =
                    DefaultHttpDataSource.Factory()
                hlsDataSourceFactory.setUserAgent(EXOPLAYER_USER_AGENT)
                hlsDataSourceFactory.setReadTimeoutMs(60000)
                val hlsMediaSourceFactory = HlsMediaSource.Factory(hlsDataSourceFactory)
                hlsMediaSourceFactory.setLoadErrorHandlingPolicy(ErrorHandlingPolicy())
                hlsMediaSourceFactory.setAllowChunklessPreparation(true)
                hlsMediaSourceFactory.createMediaSource(mediaItem)
            }
            val mediaSources = Collections.singletonList<MediaSource>(mediaSource)
            player.setMediaSources(mediaSources)
        }
    }

    /**
     * True once any play has reached setCurrentPlayProgram, including the expired-DRM path.
     */
    fun hasStartFirstPlay() : Boolean{
        return firstPlay > -1
    }

    /**
     * Source is "channel" for channels and "vod" otherwise. Durations are sent as whole seconds,
     * so 61,500 ms becomes "61"; start and resume carry no duration, and any other action sends
     * nothing.
     */
    private fun sendAppEvents(action: BaseAnalyticsEvent.Action, p: Program?, duration: Long) {
        var source = "vod"
        if(p != null && p.isChannel) {
            source = "channel"
        }

        if(Action.streamStart == action) {
            val streamStart = StreamStart("PlayerManager", source, getBundleId(p), getTitle(p))
            IdeoApp.LogFireHoseEvent(streamStart)
        } else if(Action.streamPause == action) {
            val streamPause = StreamPause("PlayerManager", source, getBundleId(p), getTitle(p), (duration/1000).toString())
            IdeoApp.LogFireHoseEvent(streamPause)
        } else if(Action.streamResume == action) {
            val streamResume = StreamResume("PlayerManager", source, getBundleId(p), getTitle(p))
            IdeoApp.LogFireHoseEvent(streamResume)
        } else if(Action.streamEnd == action){
            val streamEnd = StreamEnd("PlayerManager", source, getBundleId(p), getTitle(p), (duration/1000).toString())
            IdeoApp.LogFireHoseEvent(streamEnd)
        }
    }


    /**
     * Timestamps use -1 for unset. startTimeMillis is set at the first ready-and-playing point,
     * resumeTimeMillis at each later one, and pauseTimeMillis when a segment closes. Every closed
     * segment adds to totalPlayDuration and sends a pause event.
     */
    private val playerListener =
        object : Player.Listener {
            var startTimeMillis = -1L
                private set
            var resumeTimeMillis = -1L
                private set
            private var pauseTimeMillis = -1L
            private var endTimeMillis = -1L
            var isPlaying = false
                private set
            // Used only to avoid logging the same state twice in a row.
            private var lastState = -100
            // An error before any start does nothing, and an error while already paused does
            // nothing. Otherwise it closes the open segment like a pause. Example: start at 10,000
            // and error at 25,000 add 15,000 ms.
            private fun handleStreamError() {
                val playWhenReady = currentPlayer?.playWhenReady
                val playbackState = currentPlayer?.playbackState

                if (startTimeMillis != -1L && pauseTimeMillis != -1L) {
                    Timber.tag("PlayerManager").i(
                        "playerListener onPlayerError return. playbackState = $playbackState ,playWhenReady = $playWhenReady"
                    )
                    return
                }
                if (startTimeMillis != -1L) {
                    pauseTimeMillis = System.currentTimeMillis()
                    val duration = pauseTimeMillis - (if (resumeTimeMillis > 0) resumeTimeMillis else startTimeMillis)
                    resumeTimeMillis = -1
                    if (DebugSwitchs.debugFlag()) {
                        Timber.tag("PlayerManager").i(
                            "playerListener onPlayerError【StreamPause】 duration=%s, pauseTimeMillis=%s, title=%s, bundleId=%s", formatDuration(duration), pauseTimeMillis, getTitle(streamProgram), getBundleId(streamProgram)
                        )
                    }
                    totalPlayDuration += duration
                    sendAppEvents(Action.streamPause, streamProgram, duration)
                }
            }

            // Sends streamEnd for lastStreamProgram with the time since the last resume, or since
            // start if never paused. If paused with no resume it sends 0, as that segment was
            // already counted. Example: start 1,000, pause 5,000, resume 8,000, stop 10,000 gives
            // 2,000. All marks and totalPlayDuration are then reset.
            fun handleStreamStoped(){
                Timber.i("startTimeMillis : $startTimeMillis")
                if (startTimeMillis != -1L) {
                    endTimeMillis = System.currentTimeMillis()
                    val duration =
                        if (resumeTimeMillis > 0) endTimeMillis - resumeTimeMillis
                        else if (pauseTimeMillis > 0) 0L else
                            endTimeMillis - startTimeMillis
                    if (DebugSwitchs.debugFlag()) {
                        Timber.tag("PlayerManager").i(
                            "playerListener onMediaItemTransition【StreamEnd】 duration=%s, endTimeMillis=%s, title=%s, bundleId=%s", formatDuration(duration), endTimeMillis, getTitle(lastStreamProgram), getBundleId(lastStreamProgram)
                        )
                    }
                    totalPlayDuration += duration
                    sendAppEvents(Action.streamEnd, lastStreamProgram, duration)
                }

                startTimeMillis = -1
                resumeTimeMillis = -1
                pauseTimeMillis = -1
                endTimeMillis = -1

                resetStreamPlayingTime()
            }

            // playingDuration reads this to decide whether an open segment should be added.
            override fun onIsPlayingChanged(b: Boolean) {
                isPlaying = b
                Timber.tag("PlayerManager").i("playerListener onIsPlayingChanged isPlaying = $b")
            }

            // Acts only in STATE_READY (3). Turning play on marks a resume and sends streamResume;
            // turning it off closes the segment and sends streamPause. In STATE_IDLE (1) it only
            // logs.
            override fun onPlayWhenReadyChanged(b: Boolean, i: Int) {

                if (DebugSwitchs.debugFlag()) {
                    val currentMediaUri = (currentPlayer as BasePlayer?)?.currentMediaItem?.localConfiguration?.uri.toString()
                    Timber.tag("PlayerManager").i("playerListener onPlayWhenReadyChanged currentMediaUri = $currentMediaUri")
                }
                val playbackState = currentPlayer?.playbackState
                val playWhenReady: Boolean = b

                Timber.tag("PlayerManager").i("playerListener onPlayWhenReadyChanged playWhenReady = $b ,reason = $i ,playbackState = $playbackState")

                if (playbackState == 3) {
                    val curr = System.currentTimeMillis()
                    if (playWhenReady) {
                        resumeTimeMillis = curr

                        if (DebugSwitchs.debugFlag()) {
                            Timber.tag("PlayerManager").i("playerListener onPlayWhenReadyChanged【StreamResume】 resumeTimeMillis=%s, title=%s, bundleId=%s", resumeTimeMillis, getTitle(streamProgram), getBundleId(streamProgram))
                        }
                        pauseTimeMillis = -1
                        sendAppEvents(Action.streamResume, streamProgram, 0)
                    } else {
                        pauseTimeMillis = curr
                        val duration = pauseTimeMillis - (if (resumeTimeMillis > 0) resumeTimeMillis else startTimeMillis)
                        resumeTimeMillis = -1
                        if (DebugSwitchs.debugFlag()) {
                            Timber.tag("PlayerManager").i("playerListener onPlayWhenReadyChanged【StreamPause】 duration=%s, pauseTimeMillis=%s, title=%s, bundleId=%s", formatDuration(duration), pauseTimeMillis, getTitle(streamProgram), getBundleId(streamProgram))
                        }
                        totalPlayDuration += duration
                        sendAppEvents(Action.streamPause, streamProgram, duration)
                    }
                } else if (playbackState == 1) {
                    Timber.tag("PlayerManager").i("playerListener onPlayWhenReadyChanged, STATE_IDLE, playWhenReady=$playWhenReady")
                }

            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (DebugSwitchs.debugFlag()) {
                    val currentMediaUri = (currentPlayer as BasePlayer?)?.currentMediaItem?.localConfiguration?.uri.toString()
                    Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged currentMediaUri = $currentMediaUri")
                }
                val playWhenReady = currentPlayer?.playWhenReady

                // STATE_BUFFERING (2) and repeated states are not logged, so stalls don't fill the
                // log.
                if (2 != playbackState
                    && lastState != playbackState) {
                    Timber.tag("PlayerManager").i("playerListener  onPlaybackStateChanged playbackState = $playbackState  lastState:$lastState ,playWhenReady = $playWhenReady")

                }
                lastState = playbackState
                // Reaching ready while set to play counts as the stream start the first time after
                // a reset and as a resume after that; the first one also sets playStreamStartTime.
                if (playbackState == 3 && playWhenReady == true) {
                    if ((startTimeMillis == -1L)) {
                        startTimeMillis = System.currentTimeMillis()
                        if (DebugSwitchs.debugFlag()) {
                            Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged【StreamStart】 startTimeMillis=%s, title=%s, bundleId=%s", startTimeMillis, getTitle(streamProgram), getBundleId(streamProgram))
                        }
                        if (playStreamStartTime == -1.toLong()) playStreamStartTime = startTimeMillis
                        pauseTimeMillis = -1
                        sendAppEvents(Action.streamStart, streamProgram, 0)
                    } else {
                        resumeTimeMillis = System.currentTimeMillis()
                        if (DebugSwitchs.debugFlag()) {
                            Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged【StreamResume】 resumeTimeMillis=%s, title=%s, bundleId=%s", resumeTimeMillis, getTitle(streamProgram), getBundleId(streamProgram))
                        }
                        if (playStreamStartTime == -1.toLong()) playStreamStartTime = resumeTimeMillis
                        pauseTimeMillis = -1
                        sendAppEvents(Action.streamResume, streamProgram, 0)
                    }
                } else if (playbackState == 2 && playWhenReady == true) {
                    if (startTimeMillis == -1L){
                        return
                    }

                    if (pauseTimeMillis != -1L) {
                        Timber.tag("PlayerManager").i(
                            "playerListener onPlaybackStateChanged return. playbackState = $playbackState ,playWhenReady = $playWhenReady"
                        )
                        return
                    }
                    pauseTimeMillis = System.currentTimeMillis()
                    val duration = pauseTimeMillis - (
                        if (resumeTimeMillis > 0) resumeTimeMillis
                        else
                            startTimeMillis)
                    resumeTimeMillis = -1
                    if (DebugSwitchs.debugFlag()) {
                        Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged【StreamPause】 duration=%s, pauseTimeMillis=%s, title=%s, bundleId=%s", formatDuration(duration), pauseTimeMillis, getTitle(streamProgram), getBundleId(streamProgram))
                    }
                    totalPlayDuration += duration
                    sendAppEvents(Action.streamPause, streamProgram, duration)
                } else if (playbackState == 1 && playWhenReady == true) {
                    Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged, STATE_IDLE, playWhenReady=$playWhenReady")
                } else if (playbackState == 4) {
                    // Nothing to count: neither mark is set, or a pause already closed the segment.
                    if ((startTimeMillis < 0 && resumeTimeMillis < 0) || pauseTimeMillis != -1L) {
                        Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged【StreamPause】play end...")
                        return
                    }

                    // Reaching STATE_ENDED (4) closes the open segment the same way a stall does.
                    pauseTimeMillis = System.currentTimeMillis()
                    val duration = pauseTimeMillis - (
                        if (resumeTimeMillis > 0) resumeTimeMillis
                        else
                            startTimeMillis)
                    resumeTimeMillis = -1
                    if (DebugSwitchs.debugFlag()) {
                        Timber.tag("PlayerManager").i("playerListener onPlaybackStateChanged【StreamPause】play end "
                           + "duration=%s, pauseTimeMillis=%s, title=%s, bundleId=%s", formatDuration(duration), pauseTimeMillis, getTitle(streamProgram), getBundleId(streamProgram)
                        )
                    }
                    totalPlayDuration += duration
                    sendAppEvents(Action.streamPause, streamProgram, duration)
                }
            }

            // Every item change ends the stream, including the direct call from releasePlayer.
            // When nothing had started, it only resets the marks and the play time.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (DebugSwitchs.debugFlag()) {
                    val currentMediaUri = (currentPlayer as BasePlayer?)?.currentMediaItem?.localConfiguration?.uri.toString()
                    Timber.tag("PlayerManager").i("playerListener onMediaItemTransition currentMediaUri = $currentMediaUri")
                }

                Timber.tag("PlayerManager").i("playerListener onMediaItemTransition mediaItem is null(" + (mediaItem == null) + "),reason = $reason")

                handleStreamStoped()
            }

            // Only the error code is logged before the open segment is closed.
            override fun onPlayerError(error: PlaybackException) {
                Timber.e("playerListener onPlayerError, errorCodeName=" + error.errorCodeName + ", errorCode=" + error.errorCode)
                handleStreamError()
            }
        }

    /**
     * Drops zero-valued day, hour, minute and second parts but always shows milliseconds. Example:
     * 3,723,045 ms gives "1h2m3s45ms".
     */
    fun formatDuration(duration: Long) : String {
        val msDuration = duration % 1000
        val seconds = duration/1000 % 60
        val minutes = duration/1000/60 % 60
        val hours = duration/1000/60/60 % 24
        val days = duration/1000/60/60/24

        return StringBuilder()
            .append(if(days > 0) days.toString()+"d" else "")
            .append(if(hours > 0) hours.toString()+"h" else "")
            .append(if(minutes > 0) minutes.toString()+"m" else "")
            .append(if(seconds > 0) seconds.toString()+"s" else "")
            .append(msDuration).append("ms").toString()
    }

    /**
     * While totalPlayDuration is 0, returns the time since playStreamStartTime, or 0 if nothing
     * started. Otherwise returns the total plus the open segment while playing. Example: total
     * 40,000, resumed at 100,000, now 112,000 gives 52,000.
     */
    val playingDuration: Long
        get() {
            val now = System.currentTimeMillis()
            val duration = if(totalPlayDuration == 0L) {
                if (playStreamStartTime != -1L) now - playStreamStartTime else 0L
            }else {
                if(playerListener.isPlaying) {
                    totalPlayDuration + (now - if(playerListener.resumeTimeMillis > 0) playerListener.resumeTimeMillis else playerListener.startTimeMillis)
                }else {
                    totalPlayDuration
                }
            }

            return duration
        }

    companion object {
        /**
         * Creates the single PlayerManager on first request; the Unit argument carries no data.
         */
        private val singletonHolder = SingletonHolder<PlayerManager, Unit> { PlayerManager() }
        /**
         * Set once in init: when IdeoApp.areFiretv is true it uses Constants.FIRETV_USER_AGENT,
         * otherwise a browser-style TV string with the OS release and app version. Every data
         * source built here sends it.
         */
        var EXOPLAYER_USER_AGENT : String

        // Widevine DRM scheme
        private val drmSchemeUuid: UUID = C.WIDEVINE_UUID

        init {
            if(IdeoApp.areFiretv) {
                EXOPLAYER_USER_AGENT = Constants.FIRETV_USER_AGENT
            }else {
                EXOPLAYER_USER_AGENT = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; Smart TV)"
                    .toString() + " " + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 TV Large Screen Safari/537.36 TCLTVPLUS/" + IdeoApp.appVersionNameNoFlavor
            }
        }


        /**
         * The JVM getter is renamed so it does not clash with getInstance() below, which Java
         * callers use; both return the same instance.
         */
        @get:JvmName("instanceValue")
        val instance: PlayerManager
            get() = singletonHolder.getInstance(Unit)

        fun getInstance(): PlayerManager = instance
    }

    /**
     * Returns true for any non-channel program with a bundleId, whether or not it seeks, and false
     * otherwise. Series look up the episode's time. -100 (no history), -200 (finished) and other
     * negatives seek to 0. A value of 0 or more is the resume point, and game movies ignore it.
     */
    fun trySeekToHistory(program: Program?): Boolean {
        if (DBG_HISTORY != null ) {
            Timber.d("trySeekToHistory  enter:" + program?.toShortString())
        }

        if (program != null
            && program.bundleId != null
            && !program.isChannel) {

            val historySeekTime: Long = if (program.isSeries) {
                // The bundleId null check above makes the non-null assertion hold here.
                historyManager.getSeriesEpisodePlayTime(program.episodeId, program.bundleId!!)
            } else {
                historyManager.getHistoryItemPlayTime(program.bundleId)
            }

            if (historySeekTime == -100L) {
                if (DBG_HISTORY != null )
                    Timber.d("trySeekToHistory no history,nothing do.")

                currentPlayer?.let { player ->
                    (player as BasePlayer).seekTo(0L)
                }
            }else if (historySeekTime == (-200L)) {
                if (DBG_HISTORY != null ) {
                    Timber.d("play end, try seek to start. ")
                }
                currentPlayer?.let { player ->
                    (player as BasePlayer).seekTo(0L)
                }
            }    else if (historySeekTime >= 0L) {
                // Game movies are not moved here; writeHistory saves 0 for them, so they always
                // start from the beginning.
                if(!program.isGameMovie) {
                    currentPlayer?.let { player ->

                        (player as BasePlayer).seekTo(historySeekTime)
                    }
                }
            } else {
                currentPlayer?.let { player ->
                    (player as BasePlayer).seekTo(0L)
                }
            }
            return true
        }

        return false
    }

}
