/*
 * Plays an interactive branching video inside the VOD player. Each node's clip plays, and when it
 * ends the viewer picks the next branch from a bottom dialog. A full-screen still of the chosen
 * node then covers the screen while its clip loads. GameMovieManager answers node and introduction
 * lookups through callbacks registered in initCallBack, and keeps the visited-node path that
 * getContentForRepeatPlay replays after an ending. A 900 ms position timer feeds playIntroduction,
 * which at matching seconds either switches to an introduction clip or offers a clickable avatar.
 * The interrupted clip and position are restored when the introduction ends.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.AigcEnd
import com.ralsadex.tv.tclchannel.analytics.events.AigcIntrVideo
import com.ralsadex.tv.tclchannel.analytics.events.AigcSelectEnd
import com.ralsadex.tv.tclchannel.analytics.events.AigcSelectStart
import com.ralsadex.tv.tclchannel.analytics.events.AigcStart
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMoveDetail
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent
import com.ralsadex.tv.tclchannel.network.model.gamemovie.IntroductionDetail
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.ADD_NODE_LIST_REASON
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.CANCEL_POSTION_TIMER_REASON
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.GetGameMovieCallBack
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.IntroVideoObject
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.NODE_TYPE
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.PLAY_TYPE
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.PlayObject
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.REPEAT_PLAY_REASON
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.RepeatNodeObject
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieManager.START_GET_POSTION_TIMER_REASON
import com.ralsadex.tv.tclchannel.ui.player.AbstractPlayerFragment
import com.ralsadex.tv.tclchannel.ui.player.VODPlayerFragment
import imageloader.GlideUtils
import com.google.gson.Gson
import timber.log.Timber
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Timer
import java.util.TimerTask

/**
 * Hooks its game-movie behaviour into the VOD player fragment through the overridden layout,
 * player callback and lifecycle methods. The position timer's task runs on a Timer thread and
 * posts its player work to handler.
 */
class GameMoviePlayerFragment : VODPlayerFragment() {
    /**
     * Fallback wait after the choice image finishes zooming in: if the new clip has not reported
     * ready within 10,000 ms, onFinish hides the image anyway. The 1,000 ms ticks do nothing.
     */
    private val countdownTime: Long = 10000
    private val countdownInterval: Long = 1000
    /**
     * Created by startCountdown; cancelled when the clip becomes ready first or when the view is
     * destroyed.
     */
    private var countDownTimer: CountDownTimer? = null
    private var evaluationResultDialog: GameMovieDialog? = null

    /**
     * Analytics record for the introduction matched most recently by playIntroduction. Avatar
     * click, back press, the avatar timeout and the introduction's end update its isPlayed and
     * isFinished before logging AigcIntrVideo.
     */
    private var introVideoObject: IntroVideoObject? = null

    /**
     * Created in onCreateView before the init methods run, because they all call into it.
     */
    var gameMovieManager: GameMovieManager? = null

    /**
     * Blocks a second choice dialog; set when the dialog is shown and cleared when an item is
     * picked.
     */
    private var isShowDialog = false

    /**
     * Taken from the program argument; used only when no content JSON was passed in.
     */
    private var bundleId: String? = null
    /**
     * Set to the chosen node's id in onItemClick; playerStateReady fetches that node's content
     * while isNeedGetGameMovieContent is true.
     */
    private var nodeId: String? = null
    /**
     * Set at the end of hideBigImage and cleared when getPlayNodesOneByNodeId answers, so ready
     * events between those two points request the chosen node's content.
     */
    var isNeedGetGameMovieContent = false

    /**
     * Background still shown behind the choice dialog; hidden once an item is picked or a repeat
     * clip starts.
     */
    private var backgroundImg: AppCompatImageView? = null
    /**
     * Clickable avatar for a manual introduction. Back press and hideAvatarImage check whether it
     * is VISIBLE before logging an exit.
     */
    private var avatarImage: AppCompatImageView? = null

    /**
     * Content of the node now playing: parsed from the arguments, then replaced by each fetched or
     * chosen node.
     */
    var gameMovieContent: GameMovieContent? = null

    /**
     * Mirrors onResume and onPause. End and ready callbacks are ignored while false, and arriving
     * introduction data only starts the timer while true.
     */
    private var isResumed = false

    /**
     * Set to true by getContentForRepeatPlay and reset only in onCreateView. While true, ready
     * events are ignored, fetched nodes are played straight away and no choice dialog appears.
     */
    private var isRepeatPlaying = false
    /**
     * Holds the last whole-second position (not milliseconds) handled by playIntroduction, so the
     * 900 ms timer acts on each second at most once; -1 means none yet.
     */
    private var lastGetPositionMs: Long = -1L
    /**
     * The evaluation-result values make a node lookup open the result dialog. This class itself
     * sets only NORMAL, when showing a choice, and NONE, when an ending is reached.
     */
    var nodeType = NODE_TYPE.NORMAL

    /**
     * Coordinates the choice image with the new clip: -1 idle, 0 choice made and clip loading, 1
     * clip ready before the zoom ended, 2 zoom ended first and the countdown runs. Whichever of
     * ready or zoom end comes second hides the image.
     */
    private var playerReadyState = -1

    /**
     * Decides how an end event or back press is handled: AIGC for a node clip, INTRODUCTION for an
     * introduction clip, BACK once back was pressed during an introduction.
     */
    var playerEndType = PLAY_TYPE.AIGC
    private var positionTimer: Timer? = null
    /**
     * Timestamped introductions for the current node. It is null before the first answer; an empty
     * list keeps the position timer from running.
     */
    var introductionList: List<IntroductionDetail>? = null
    /**
     * Main-looper handler. It moves dialog, playback and position work onto the main thread and
     * schedules the avatar timeout.
     */
    var handler: Handler? = Handler(Looper.getMainLooper())

    /**
     * Registers both manager callbacks before issuing the first requests. It then starts either
     * from the passed-in content or from a lookup by bundle id.
     */
    private fun initCallBack() {
        gameMovieManager?.setCallBack(object : GetGameMovieCallBack {
            // Answer to the bundle lookup: stores the first node and asks for its introductions.
            // startRepeatPlay does nothing here unless a repeat is already running.
            override fun getPlayNodesOneByBundleId(_gameMovieContent: GameMovieContent) {
                gameMovieContent = _gameMovieContent
                gameMovieManager?.getIntroductionByNodeId(gameMovieContent?.getDetail()?.getId())

                initRepeatPlay()
            }

            // Answer to a node lookup. It comes after a choice, through playerStateReady, or
            // during a repeat, through getContentForRepeatPlay. Clearing the flag stops further
            // ready events from fetching the same node again.
            override fun getPlayNodesOneByNodeId(_gameMovieContent: GameMovieContent) {
                gameMovieContent = _gameMovieContent
                gameMovieManager?.getIntroductionByNodeId(gameMovieContent?.getDetail()?.getId())
                isNeedGetGameMovieContent = false
                // Only the two evaluation-result node types open the result dialog; any other type
                // just continues.
                if (nodeType == NODE_TYPE.EVALUATION_RESULT_LIKE ||
                    nodeType == NODE_TYPE.EVALUATION_RESULT_DISLIKE
                ) {
                    // Posted to the main handler, so the dialog is shown from the main thread.
                    handler?.post {
                        showEvaluationResultDialog()
                    }
                }
                initRepeatPlay()
            }
        })

        gameMovieManager?.setIntroductionCallBack(object : GameMovieManager.GetIntroductionCallBack {
            override fun getIntroductionByNodeId(list: List<IntroductionDetail>) {
                introductionList = list

                // While paused the timer is left off; onResume starts it again if playback is
                // running.
                if (isResumed) {
                    startGetPositionTimer(GameMovieManager.START_GET_POSTION_TIMER_REASON.INTRODUCTION_DATA_READY)
                }
            }
        } )
        // Without content, the bundle lookup supplies the first node. With content, the node is
        // logged as started and registered as the first entry of the repeat path.
        if (gameMovieContent == null) {
            gameMovieManager?.getPlayNodesOneByBundleId(bundleId)
        } else {
            gameMovieContent?.getDetail()?.let {
                IdeoApp.LogFireHoseEvent(AigcStart("", it.getId(), it.getBundleId(), it.getName()))

                val repeatNodeObject = RepeatNodeObject()
                repeatNodeObject.nodeId = it.getId()
                gameMovieManager?.addNodeList(repeatNodeObject, ADD_NODE_LIST_REASON.FIRST_NODE)
            }
        }
        // Requests introductions whenever none are held yet. When content is null, the id passed
        // is null too.
        if (introductionList == null) {
            Timber.tag(TAG).d("initCallBack gameMovieContent = %s", gameMovieContent)
            gameMovieManager?.getIntroductionByNodeId(gameMovieContent?.getDetail()?.getId())
        }
    }

    /**
     * Marks every visited node as unplayed, so the next getContentForRepeatPlay walks the path
     * again from its first node.
     */
    private fun resetRepeatingPlayStatus() {
        gameMovieManager?.nodeList?.let {
            for (item in it) {
                item.isPlayed = false
            }
        }
    }

    /**
     * Attached in onResume and detached in onPause, so position tracking follows only visible
     * playback.
     */
    private fun addPlayerListener() {
        playerManager?.getPlayer()?.addListener(playerListener)
    }
    private fun removePlayerListener() {
        playerManager?.getPlayer()?.removeListener(playerListener)
    }

    /**
     * Keeps the position timer running only while the player is ready and set to play. Buffering,
     * ending or pausing stops it; ready or play restarts it.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    Timber.tag(TAG).e("onPlaybackStateChanged STATE_IDLE")
                }
                Player.STATE_BUFFERING -> {

                    cancelTimer(CANCEL_POSTION_TIMER_REASON.STATE_BUFFERING)
                }
                Player.STATE_READY -> {
                    startGetPositionTimer(GameMovieManager.START_GET_POSTION_TIMER_REASON.STATE_READY)
                }
                Player.STATE_ENDED -> {

                    cancelTimer(CANCEL_POSTION_TIMER_REASON.STATE_ENDED)
                }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {

                startGetPositionTimer(GameMovieManager.START_GET_POSTION_TIMER_REASON.PLAY_WHEN_READY)
            } else {

                cancelTimer(CANCEL_POSTION_TIMER_REASON.STATE_PAUSE)
            }
        }
    }

    /**
     * The back press is consumed here and always finishes the activity. If a clip is playing and
     * node details exist, it first logs an unfinished introduction or an ignored avatar, then
     * AigcEnd with false.
     */
    private fun initBackPressed() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Timber.tag(TAG).i("handleOnBackPressed playing = %s",
                        playerManager?.getPlayer()?.isPlaying)
                    if (playerManager?.getPlayer()?.isPlaying == true) {
                        if (gameMovieContent?.getDetail() == null) {
                            Timber.tag(TAG).e("handleOnBackPressed AigcEnd gameMovieContent detail is null")
                        } else {
                            // Switching to BACK means a later end event for this introduction is
                            // only logged, instead of resuming the node clip.
                            if (playerEndType == PLAY_TYPE.INTRODUCTION) {
                                playerEndType = PLAY_TYPE.BACK
                                introVideoObject?.isFinished = false
                                introVideoObject?.let {
                                    var log = AigcIntrVideo(
                                        it.isFinished.toString(),
                                        it.playType,
                                        it.nodeId,
                                        "",
                                        it.bundleId,
                                        it.isPlayed
                                    )
                                    IdeoApp.LogFireHoseEvent(log)
                                }
                            } else if (playerEndType == PLAY_TYPE.AIGC) {
                                // A visible avatar means an introduction was offered but not
                                // taken, so it is logged as exit.
                                if (avatarImage?.visibility == View.VISIBLE) {
                                    introVideoObject?.isPlayed = "exit"
                                    introVideoObject?.isFinished = false
                                    introVideoObject?.let {
                                        var log = AigcIntrVideo(
                                            it.isFinished.toString(),
                                            it.playType,
                                            it.nodeId,
                                            "",
                                            it.bundleId,
                                            it.isPlayed
                                        )
                                        IdeoApp.LogFireHoseEvent(log)
                                    }
                                }
                            }

                            gameMovieContent?.getDetail()?.let {
                                var log = AigcEnd(
                                    "false",
                                    it.getId(),
                                    it.getBundleId(),
                                    it.getName()
                                )
                                IdeoApp.LogFireHoseEvent(log)
                            }
                        }
                    }
                    requireActivity().finish()
                }
            }
        )
    }

    /**
     * Both callbacks are reached through the base fragment's listener callback, and both return
     * early while paused.
     */
    private fun initPlayerCallback() {
        /**default playType*/
        playerEndType = PLAY_TYPE.AIGC
        setPlayerListenerCallback(object : AbstractPlayerFragment.PlayerListenerCallback {
            // Decides what follows a finished clip. An introduction ending resumes the saved node
            // clip. If the node's first next entry has a play link, the choice dialog opens. An
            // empty next list rewinds and replays the path.
            override fun playerStateEnded() {
                if (!isResumed) {
                    Timber.tag(TAG).i("initPlayerCallback playerStateEnded, current state is pause")
                    return
                }
                Timber.tag(TAG).d("playerStateEnded playerEndType = %s", playerEndType)
                val repeatReason: REPEAT_PLAY_REASON
                if (playerEndType == PLAY_TYPE.INTRODUCTION) {
                    val playObject = gameMovieManager?.getCurrentPlayObject()
                    Timber.tag(TAG).d("playerStateEnded playObject = %s", playObject)
                    // The saved play object holds the node clip and a resume point one second past
                    // where the introduction began. The type returns to AIGC only when a link was
                    // saved.
                    if (playObject != null) {
                        playObject.currentPlayLink?.let {
                            playerEndType = PLAY_TYPE.AIGC
                            playerManager?.playNext(it)
                            playerManager?.getPlayer()?.play()
                            playerManager?.getPlayer()?.seekTo(playObject.currentPlayTime)
                        }
                    }

                    // Logged as finished whether or not a saved clip could be resumed.
                    introVideoObject?.isFinished = true
                    introVideoObject?.let {
                        var log = AigcIntrVideo(
                            it.isFinished.toString(),
                            it.playType,
                            it.nodeId,
                            "",
                            it.bundleId,
                            it.isPlayed
                        )
                        IdeoApp.LogFireHoseEvent(log)
                    }
                } else if (playerEndType == PLAY_TYPE.BACK) {
                    // Back was pressed during an introduction and the activity is finishing, so
                    // nothing else follows.
                    Timber.tag(TAG).e("playerStateEnded reason is back")
                } else {
                    if (gameMovieContent?.getDetail() == null) {
                        Timber.tag(TAG).e("playerStateEnded AigcEnd gameMovieContent detail is null")
                    } else {
                        gameMovieContent?.getDetail()?.let {
                            Timber.tag(TAG).i(
                                "playerStateEnded " + "bundleId=" + it.getBundleId()
                                    .toString() + " ,nodeId=" + it.getId() + " ,name=" + it.getName()
                            )
                            // Logged with true for a clip that ran to its end, unlike the false
                            // sent on back press.
                            var log = AigcEnd(
                                "true",
                                it.getId(),
                                it.getBundleId(),
                                it.getName()
                            )
                            IdeoApp.LogFireHoseEvent(log)

                            // Ending node: the first next entry has no play link. A null next list
                            // also lands here, since null != 0 is true and the chained lookups
                            // give null. Example: next = [A without link] gives NORMAL_END on the
                            // first pass and REPEAT_PLAY_END during a repeat. Both reset the path,
                            // so replay starts from its first node.
                            repeatReason = if (it.getNext()?.size != 0 && it.getNext()?.get(0)?.getDetail()?.getPlayLink()
                                    .isNullOrEmpty()
                            ) {
                                if (isRepeatPlaying) {
                                    resetRepeatingPlayStatus()

                                    REPEAT_PLAY_REASON.REPEAT_PLAY_END
                                } else {
                                    // isResumed was already checked on entry, so in this call the
                                    // NORMAL_END path is taken.
                                    if (isResumed) {
                                        nodeType = NODE_TYPE.NONE
                                        resetRepeatingPlayStatus()

                                        REPEAT_PLAY_REASON.NORMAL_END
                                    } else {
                                        Timber.tag(TAG).e("current state is paused")
                                        return
                                    }
                                }
                            } else {
                                // Branching node: outside a repeat the viewer is asked to choose
                                // and no repeat step runs. During a repeat, the next visited node
                                // is played instead.
                                if (it.getNext() != null && it.getNext()?.size != 0) {
                                    if (!isRepeatPlaying) {
                                        showBackgroundImg(it)
                                        showGameMovieDialog(it)
                                        return
                                    }
                                    REPEAT_PLAY_REASON.REPEAT_END
                                } else {
                                    // Empty next list: rewind and replay the path from its first
                                    // node.
                                    Timber.tag(TAG).i("gameMoveDetail is null or gameMoveDetail.next.size is 0")
                                    playerManager?.getPlayer()?.seekTo(0)
                                    resetRepeatingPlayStatus()

                                    REPEAT_PLAY_REASON.NORMAL_END
                                }
                            }

                            // Starts or continues the repeat by fetching the first unplayed node
                            // of the path.
                            getContentForRepeatPlay(repeatReason)
                        }
                    }
                }
            }

            override fun playerStateReady() {
                if (!isResumed) {
                    Timber.tag(TAG).i("initPlayerCallback playerStateReady, current state is pause")
                    return
                }
                if (isRepeatPlaying) {
                    Timber.tag(TAG).i("playerStateReady isRepeatPlaying")
                    return
                }
                // Fetches the chosen node's full content once its clip is ready; the answer
                // arrives in getPlayNodesOneByNodeId.
                if (isNeedGetGameMovieContent) {
                    if (nodeId != null) {
                        Timber.tag(TAG).i("playerStateReady getPlayNodesOneByNodeId nodeId=$nodeId")
                        gameMovieManager?.getPlayNodesOneByNodeId(nodeId)
                    }
                }

                // State 0 means the zoom is still running, so only record that the clip is ready.
                // State 2 means the zoom ended and the countdown is waiting, so stop it and fade
                // the image now. Other states are left unchanged.
                when (playerReadyState) {
                    0 -> {
                        playerReadyState = 1
                    }
                    2 -> {
                        countDownTimer?.cancel()
                        playerReadyState = -1
                        hideBigImage()
                    }
                }
                Timber.tag(TAG).i("playerStateReady playerReadyState = $playerReadyState")
            }
        })
    }

    /**
     * Loads the node's background, sized to the screen, behind the choice dialog.
     */
    private fun showBackgroundImg(gameMoveDetail: GameMoveDetail) {
        backgroundImg?.visibility = View.VISIBLE
        backgroundImg?.apply {
            Glide.with(requireContext())
                .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                .load(Constants.getPosterUrl(gameMoveDetail.getBackgroundImageLink()))
                .override(requireContext().resources.displayMetrics.widthPixels,  requireContext().resources.displayMetrics.heightPixels)
                .fitCenter()
                .into(this)
        }
    }

    /**
     * Opens the bottom choice dialog for a node whose clip just ended. Picking an item starts the
     * chosen clip and the big-image hand-off.
     */
    private fun showGameMovieDialog(gameMoveDetail: GameMoveDetail) {
        nodeType = NODE_TYPE.NORMAL
        val gameMovieDialog = GameMovieDialog(nodeType, gameMoveDetail)
        gameMovieDialog.dialog?.window?.setGravity(Gravity.BOTTOM)
        gameMovieDialog.setOnClickListener(object : GameMovieDialog.OnClickListener {
            override fun onItemClick(
                lastGameMovieDetail: GameMoveDetail,
                gameMovieContent: GameMovieContent,
                itemPosition: Int
            ) {
                // nodeId is stored before the new clip starts, so the later ready event fetches
                // the right node.
                backgroundImg?.visibility = View.GONE
                val bundleId = gameMovieContent.getDetail()?.getBundleId()
                nodeId = gameMovieContent.getDetail()?.getId()
                val name = gameMovieContent.getDetail()?.getName()
                val hint = gameMovieContent.getHint()
                val link = gameMovieContent.getDetail()?.getPlayLink()
                if (this@GameMoviePlayerFragment.gameMovieContent?.getDetail() == null) {
                    Timber.tag(TAG).e("play game movie AigcSelectEnd gameMovieContent detail is null")
                } else {
                    this@GameMoviePlayerFragment.gameMovieContent?.let { it ->
                        it.getDetail()?.let { detail ->
                            this@GameMoviePlayerFragment.gameMovieContent?.let {
                                var log = AigcSelectEnd(
                                    "${itemPosition+1}",
                                    detail.getId(),
                                    detail.getId(),
                                    detail.getName()
                                )
                                IdeoApp.LogFireHoseEvent(log)
                            }
                        }
                    }
                }
                gameMovieDialog.dismiss()
                isShowDialog = false
                Timber.tag(TAG).i(
                    "bundleId=$bundleId ,nodeId=$nodeId ,name=$name ,hint=$hint ,link=$link ,state=$playerReadyState")
                // Set to 0 before the new clip starts, so its ready event moves the state to 1 if
                // the zoom is still running.
                playerReadyState = 0
                if (link != null) {
                    playerManager?.playNext(link)
                    playerEndType = PLAY_TYPE.AIGC
                }
                // The chosen content replaces the current one here, so hideBigImage and later end
                // handling use the new node.
                this@GameMoviePlayerFragment.gameMovieContent = gameMovieContent
                showBigImage(gameMovieContent)
            }
        })
        if (DebugSwitchs.debugFlag()) {
            Timber.tag(TAG).i("isAdded = ${gameMovieDialog.isAdded} ,isShowDialog = $isShowDialog")
        }
        // isShowDialog is what blocks a repeat, because each call builds a new dialog whose
        // isAdded starts false.
        if (!gameMovieDialog.isAdded && !isShowDialog) {
            gameMovieDialog.show(childFragmentManager, "GameMovieDialog")
            isShowDialog = true
            IdeoApp.LogFireHoseEvent(
                AigcSelectStart("",
                    gameMoveDetail.getId(),
                    gameMoveDetail.getId(),
                    gameMoveDetail.getName()))
        }
    }

    /**
     * Shows the chosen node's background full screen, growing from half size and half opacity to
     * full over 300 ms. At the end, playerReadyState decides whether to fade it now (clip already
     * ready) or to wait for ready or the countdown.
     */
    private fun showBigImage(gameMovieContent: GameMovieContent) {
        val backgroundImgLink = gameMovieContent.getDetail()?.getBackgroundImageLink()

        Timber.tag(TAG).i("showBigImage ivBigImage is null = ${ivBigImage == null}")
        ivBigImage?.visibility = View.VISIBLE
        ivBigImage?.requestFocus()
        ivBigImage?.apply {
            Glide.with(requireContext())
                .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                .load(Constants.getPosterUrl(backgroundImgLink))
                .override(requireContext().resources.displayMetrics.widthPixels, requireContext().resources.displayMetrics.heightPixels)
                .fitCenter()
                .into(this)

            val animatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, 0.5F, 1F)
            val animatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0.5F, 1F)
            val alphaAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 0.5F, 1F)
            val animatorSet = AnimatorSet().apply {
                playTogether(animatorX, animatorY, alphaAnimator)
                duration = 300
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {
                    }
                    override fun onAnimationEnd(p0: Animator) {
                        if (playerReadyState == 1) {
                            playerReadyState = -1
                           hideBigImage()
                        } else {
                            playerReadyState = 2
                            startCountdown()
                        }
                    }
                    override fun onAnimationCancel(p0: Animator) {
                    }

                    override fun onAnimationRepeat(p0: Animator) {
                    }
                })
            }
            animatorSet.start()
        }
    }

    /**
     * Fades the big image over 2,000 ms. Only when the fade ends is the node logged as started,
     * registered on the path, played and asked for its introductions.
     */
    private fun hideBigImage() {
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(ivBigImage, View.ALPHA, 1f, 0f)
        animator.duration = 2000
        animator.start()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                ivBigImage!!.visibility = View.GONE
                ivBigImage!!.alpha = 1f
                if (gameMovieContent?.getDetail() == null) {
                    Timber.tag(TAG).e("play link AigcStart gameMovieContent detail is null")
                } else {
                    gameMovieContent?.getDetail()?.let {
                        Timber.tag(TAG).i(
                            "hideBigImage() bundleId=${it.getBundleId()} ,nodeId=${it.getId()} ,name=${it.getName()}")

                        var log = AigcStart(
                            "",
                            it.getId(),
                            it.getBundleId(),
                            it.getName()
                        )
                        IdeoApp.LogFireHoseEvent(log)

                        val repeatNodeObject = RepeatNodeObject()
                        repeatNodeObject.nodeId = it.getId()
                        // Registers the node with the manager's path list, which
                        // getContentForRepeatPlay walks when replaying.
                        gameMovieManager?.addNodeList(repeatNodeObject, ADD_NODE_LIST_REASON.CLICK_NODE)
                    }
                }

                // A later ready event will then fetch this node's content by nodeId.
                isNeedGetGameMovieContent = true

                playerManager?.getPlayer()?.play()
                gameMovieManager?.getIntroductionByNodeId(gameMovieContent?.getDetail()?.getId())

            }
        })
    }

    /**
     * Posted 5,000 ms after a manual avatar appears. It hides the avatar and logs an exit if the
     * avatar is still shown.
     */
    private var avatarImageRunnable = Runnable {
        hideAvatarImage()
    }

    /**
     * Stops position tracking. If the avatar timeout is still pending, it runs it at once and
     * removes it, so the avatar does not stay up across the pause.
     */
    override fun onPause() {
        super.onPause()
        isResumed = false

        removePlayerListener()

        cancelTimer(CANCEL_POSTION_TIMER_REASON.FRAGMENT_PAUSE)

        avatarImage?.clearFocus()
        // Handler.hasCallbacks is public only from API 29; below that it is looked up by
        // reflection, and any failure is rethrown.
        val hasCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            handler?.hasCallbacks(avatarImageRunnable)
        } else {
            val mainHandler = handler!!
            try {
                val hasCallback: Method = Handler::class.java.getMethod("hasCallbacks", Runnable::class.java)
                hasCallback.invoke(mainHandler, avatarImageRunnable) as Boolean
            } catch (e: InvocationTargetException) {
                // Unwraps the exception thrown inside hasCallbacks so the original error surfaces;
                // a checked cause is wrapped in RuntimeException.
                when (val cause = e.cause) {
                    is RuntimeException -> {
                        throw cause
                    }
                    is Error -> throw cause
                    else -> throw RuntimeException(cause)
                }
            } catch (e: IllegalAccessException) {
                throw UnsupportedOperationException("Failed to call Handler.hasCallbacks(), but there is no safe failure mode for this method. Raising exception.", e)
            } catch (e: NoSuchMethodException) {
                throw UnsupportedOperationException("Failed to call Handler.hasCallbacks(), but there is no safe failure mode for this method. Raising exception.", e)
            } catch (e: NullPointerException) {
                throw UnsupportedOperationException("Failed to call Handler.hasCallbacks(), but there is no safe failure mode for this method. Raising exception.", e)
            }
        }
        if (hasCallback == true) {
            Timber.tag(TAG).i("remove avatarImageRunnable")

            // Running the runnable hides the avatar and logs the exit before the pending post is
            // removed.
            avatarImageRunnable.run()

            handler?.removeCallbacks(avatarImageRunnable)
        }
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        addPlayerListener()
        // Playback resumes before the listener is added, so the position timer starts here.
        if (playerManager?.getPlayer()?.isPlaying == true) {
            startGetPositionTimer(GameMovieManager.START_GET_POSTION_TIMER_REASON.PLAY_WHEN_READY)
        }
    }

    /**
     * Posted so playback starts from the main looper after the content callback has returned.
     */
    private fun initRepeatPlay() {
        handler?.post {
            startRepeatPlay()
        }
    }

    /**
     * Outside a repeat nothing happens, because after a choice the clip is already playing.
     */
    private fun startRepeatPlay() {
        Timber.tag(TAG).d("GameMoviePlayerFragment initRepeatPlay isRepeatPlaying = %s, gameMovieContent = %s",
            isRepeatPlaying, gameMovieContent)
        if (isRepeatPlaying) {
            gameMovieContent?.getDetail()?.let {
                val playLink = it.getPlayLink()
                if (playLink != null) {
                    backgroundImg?.visibility = View.GONE
                    playerManager?.playNext(playLink)
                    playerManager?.getPlayer()?.play()
                }
            }
        }
    }

    /**
     * Walks the path in order and fetches the first node not yet played this round, marking it
     * played and counting the play. Example: [n1 played, n2, n3] fetches n2. If every node is
     * played, nothing is fetched.
     */
    private fun getContentForRepeatPlay(repeatReason: REPEAT_PLAY_REASON) {
        isRepeatPlaying = true
        val nodeList = gameMovieManager?.nodeList
        Timber.tag(TAG).i("getContentForRepeatPlay reason = %s, nodeList.size() = %s", repeatReason, nodeList?.size)
        if (nodeList != null) {
            for ((index, repeatNodeObject) in nodeList.withIndex()) {
                Timber.tag(TAG).d("getContentForRepeatPlay index = %s, repeatNodeObject = %s", index, repeatNodeObject)
                if (!repeatNodeObject.isPlayed) {
                    repeatNodeObject.isPlayed = true
                    repeatNodeObject.playCounts = repeatNodeObject.playCounts+1

                    gameMovieManager?.getPlayNodesOneByNodeId(repeatNodeObject.nodeId)
                    break
                }
            }
        }
    }

    /**
     * Called on each timer tick with the player position. It converts the position to whole
     * seconds (12,950 ms gives 12) and acts on the first introduction whose timestamp equals that
     * second.
     */
    fun playIntroduction(currentPosMs: Long) {
        val position = currentPosMs / 1000
        introductionList?.forEachIndexed { index, introductionDetail ->
            if (position == lastGetPositionMs) {
                Timber.tag(TAG).i("playIntroduction skip same position position = %s", position)
                return
            }
            if (introductionDetail.getTimestamp() == position) {
                Timber.tag(TAG).d("playIntroduction index = %s, introductionDetail = %s, position = %s", index, introductionDetail, currentPosMs)

                // A fresh record for each matched introduction. The bundle and node ids are filled
                // in only when the current content has a bundle id.
                introVideoObject = IntroVideoObject()
                gameMovieContent?.getDetail()?.getBundleId()?.let {
                    introVideoObject!!.bundleId = it
                    introVideoObject!!.nodeId = introductionDetail.getId().toString()
                }
                // A null autoPlay counts as manual.
                if (introductionDetail.getAutoPlay() ?: false) {
                    autoPlayIntroduction(introductionDetail, currentPosMs)
                    introVideoObject!!.playType = "auto"
                    introVideoObject!!.isPlayed = "play"
                } else {
                    // Manual introduction: show the selected avatar with focus, switch between
                    // selected and unselected images as focus changes, and let a click play the
                    // introduction.
                    avatarImage?.visibility = View.VISIBLE
                    avatarImage?.apply {
                        Glide.with(requireContext())
                            .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                            .load(Constants.getPosterUrl(introductionDetail.getAvatarSelected()))
                            .fitCenter()
                            .into(this)
                    }
                    avatarImage?.requestFocus()
                    avatarImage?.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                        Timber.tag(TAG).d("playIntroduction setOnFocusChangeListener hasFocus = %s", hasFocus)
                        avatarImage?.apply {
                            Glide.with(requireContext())
                                .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                                .load(Constants.getPosterUrl(if (hasFocus) introductionDetail.getAvatarSelected() else introductionDetail.getAvatarUnselected()))
                                .fitCenter()
                                .into(this)
                        }
                    }
                    avatarImage?.setOnClickListener(View.OnClickListener {
                        onAvatarClick(this, introductionDetail, it)
                    })

                    // Removing the runnable first restarts the 5,000 ms timeout if an earlier
                    // avatar is still pending.
                    handler?.removeCallbacks(avatarImageRunnable)
                    handler?.postDelayed(avatarImageRunnable, 5000)

                    introVideoObject!!.playType = "manual"
                }
                // forEachIndexed is inline, so this return leaves playIntroduction itself, and
                // lastGetPositionMs is updated before it.
                lastGetPositionMs = position
                return
            }
        }

        // Recorded even when nothing matched, so the next tick in the same second is skipped.
        lastGetPositionMs = position
    }

    /**
     * Switches the player to an introduction clip after saving where the node clip was. Example:
     * at 12,345 ms the resume point is 13,345 ms. The current media item's URI is kept as a string
     * for playerStateEnded. Setting INTRODUCTION also keeps startGetPositionTimer from starting
     * while the introduction plays.
     */
    private fun autoPlayIntroduction(introductionDetail: IntroductionDetail, currentPosMs: Long) {
        playerEndType = PLAY_TYPE.INTRODUCTION


        val playObject = PlayObject()

        playObject.currentPlayTime = currentPosMs + 1000
        val link = (playerManager?.getPlayer() as ExoPlayer?)?.getCurrentMediaItem()?.localConfiguration?.uri
        playObject.currentPlayLink = link.toString()
        Timber.tag(TAG).d("autoPlayIntroduction setCurrent Play playObject = %s", playObject)

        gameMovieManager?.setCurrentPlayObject(playObject)

        val link1 = introductionDetail.getVideoUrl()
        playerManager?.playNext(link1)
        playerManager?.getPlayer()?.play()

    }

    /**
     * Logs an exit only if the avatar was still shown, then hides it and drops its focus. A call
     * while the avatar is already hidden logs nothing.
     */
    private fun hideAvatarImage() {
        if (avatarImage?.visibility == View.VISIBLE) {
            Timber.tag(TAG).i("avatarImage is visible ,will gone")

            introVideoObject?.isPlayed = "exit"
            introVideoObject?.isFinished = false
            introVideoObject?.let {
                var log = AigcIntrVideo(
                    it.isFinished.toString(),
                    it.playType,
                    it.nodeId,
                    "",
                    it.bundleId,
                    it.isPlayed
                )
                IdeoApp.LogFireHoseEvent(log)
            }
        }
        avatarImage?.visibility = View.GONE
        avatarImage?.clearFocus()
    }

    /**
     * Fallback for a slow clip: after 10 s the big image fades even if no ready event came.
     * Resetting to -1 first makes a later ready event leave the state alone.
     */
    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(countdownTime, countdownInterval) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {


                playerReadyState = -1
                hideBigImage()
                countDownTimer?.cancel()


            }
        }
        countDownTimer?.start()
    }

    /**
     * Replaces any running timer with one that ticks immediately and then every 900 ms. It does
     * not start while an introduction plays or when the node has no introductions. A null list,
     * meaning not yet loaded, does not stop it.
     */
    private fun startGetPositionTimer(
        reason: START_GET_POSTION_TIMER_REASON
    ) {
        Timber.tag(TAG).d("startGetPositionTimer reason = %s", reason)

        if (playerEndType == PLAY_TYPE.INTRODUCTION) {
            Timber.tag(TAG).i("playerEndType is INTRODUCTION， not start position timer")
            return
        }

        if (introductionList?.isEmpty() == true) {
            Timber.tag(TAG).i("introductionList is empty， not start position timer")
            return
        }

        positionTimer?.cancel()
        positionTimer = Timer()
        // The task runs on the Timer's own thread, so it posts to handler and reads the player
        // position on the main thread.
        positionTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Checked on every tick, because introductionList can be replaced with an empty
                // list after the timer started.
                if (introductionList?.isEmpty() == true) {

                    cancelTimer(CANCEL_POSTION_TIMER_REASON.INTRODUCE_EMPTY)
                    Timber.tag(TAG).i("introductionList is empty, retry cancel position timer")
                    return
                }
                handler?.post {
                    playerManager?.getPlayer()?.let {
                        val currentPosition = it.currentPosition
                        Timber.tag(TAG).d("initPlayerCallback TimerTask currentPosition = %s \n playerEndType = %s", currentPosition, playerEndType)
                        playIntroduction(currentPosition)
                    }
                }
            }
        }, 0, 900)

    }

    /**
     * Does nothing when no timer runs, so pause, buffering, end and the empty-list check can all
     * call it repeatedly.
     */
    private fun cancelTimer(reason: CANCEL_POSTION_TIMER_REASON) {
        Timber.tag(TAG).i("cancel get position timer reason = %s", reason)
        if (positionTimer != null) {
            positionTimer!!.cancel()
            positionTimer = null
        }
    }

    override fun getLayout(): Int {
        return R.layout.game_movie_player
    }

    /**
     * Views and arguments are read before the manager is created and the init methods run, because
     * initCallBack reads gameMovieContent and bundleId.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        //隐藏播放控件
        view?.findViewById<View>(R.id.ll_bottom) as RelativeLayout
        val exoRew: ImageButton = view!!.findViewById<View>(R.id.exo_rew) as ImageButton
        val exoFfwd: ImageButton = view!!.findViewById<View>(R.id.exo_ffwd) as ImageButton
        val scCC: SwitchCompat = view!!.findViewById<View>(R.id.sc_cc) as SwitchCompat
        backgroundImg = view!!.findViewById<View>(R.id.background_img) as AppCompatImageView
        avatarImage = view!!.findViewById<View>(R.id.avatar_img) as AppCompatImageView

        exoRew.visibility = View.GONE
        exoFfwd.visibility = View.GONE
        // Only key_program and key_game_movie_content are read here; the content arrives as JSON
        // and is parsed with Gson.
        arguments?.let { args ->
            program = args.getParcelable("key_program")
            val gameMovieContentString = args.getString("key_game_movie_content")
            if (gameMovieContentString != null) {
                gameMovieContent =
                    Gson().fromJson(gameMovieContentString, GameMovieContent::class.java)
            }
            bundleId = program?.bundleId
            Timber.tag(TAG).d("game movie bundleId = %s, nodeId = %s, gameMovieContentString = %s, \n gameMovieContent = %s",
                bundleId, nodeId, gameMovieContentString, gameMovieContent)
        }
        gameMovieManager = GameMovieManager()
        initPlayerCallback()
        initCallBack()
        initBackPressed()
        // Each new view starts outside repeat mode.
        isRepeatPlaying = false
        return view
    }

    companion object {
        private const val TAG: String = "GameMoviePlayerFragment"

        @JvmStatic
        fun onAvatarClick(fragment: GameMoviePlayerFragment, introductionDetail: IntroductionDetail, view: View) = with(fragment) {
                        Timber.tag(TAG).i("avatarImage onClick")

                        val position = playerManager?.getPlayer()?.currentPosition
                        autoPlayIntroduction(introductionDetail, position!!)
                        avatarImage?.visibility = View.GONE
                        introVideoObject!!.isPlayed = "play"
        }

        /**
         * Packs the arguments. The content JSON may be null, in which case initCallBack looks the
         * content up by the program's bundle id.
         */
        fun newInstance(
            data: Program, watchSeconds: Int, positionInfo: String?,
            watchable: Drm?, gameMovieContentString: String?
        ): GameMoviePlayerFragment {
            val fragment = GameMoviePlayerFragment()
            val bundle = Bundle()
            bundle.putParcelable("key_program", data)
            bundle.putParcelable("Key_drm", watchable)
            bundle.putInt("key_playing_type", watchSeconds)
            bundle.putString("key_game_movie_content", gameMovieContentString)
            if (positionInfo != null) {
                bundle.putString("key_program_indexinfo", positionInfo)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initShowNextFilmFragment() {

    }

    override fun isDisablePlayMaxView(): Boolean {
        return true
    }

    /**
     * Used by the evaluation-result dialog. Continuing clears the node type and replays the path
     * from its first node with KEY_END; finishing closes the activity.
     */
    private var dialogCallback: GameMovieDialog.DialogCallback =
        object : GameMovieDialog.DialogCallback {
            override fun onEvaluationResult() {
                Timber.tag(TAG).i("onEvaluationResult nodeType = %s", nodeType)

                nodeType = NODE_TYPE.NONE
                resetRepeatingPlayStatus()
                getContentForRepeatPlay(REPEAT_PLAY_REASON.KEY_END)
            }

            override fun onFinish() {
                Timber.tag(TAG).d("onEvaluationResult onFinish")

                requireActivity().finish()
            }
        }

    /**
     * Needs gameMovieContent with a detail, since the detail is asserted non-null. The callback is
     * attached right after show is requested.
     */
    fun showEvaluationResultDialog() {
        evaluationResultDialog = GameMovieDialog(nodeType, gameMovieContent?.getDetail()!!)
        evaluationResultDialog?.dialog?.window?.setGravity(Gravity.BOTTOM)
        if (evaluationResultDialog != null && !evaluationResultDialog!!.isAdded)
            evaluationResultDialog!!.show(childFragmentManager, "EvaluationResultDialog")
        evaluationResultDialog?.setDialogCallback(dialogCallback)
    }

    /**
     * Stops the countdown so its onFinish cannot act on the view after it is gone. It also clears
     * the path so a new view starts with an empty one.
     */
    override fun onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        gameMovieManager?.clearNodeList()
        super.onDestroyView()
    }
}
