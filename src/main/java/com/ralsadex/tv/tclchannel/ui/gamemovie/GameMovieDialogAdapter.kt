/*
 * Shows a dialog's list of next story choices, each bound in one of three looks: a like/dislike
 * pair, a thumbnail with a hint and an auto-select countdown, or a conclusion text.
 * onBindViewHolder picks the look from layoutType and nodeType, and a tap on a choice reports it
 * through OnItemClickListener with lastGameMovieDetail. The nested timer runs on a GlobalScope
 * coroutine and posts each tick and the finish to the main looper. The adapter keeps one shared
 * timer, which the focused thumbnail restarts and which clicks, finish and onDestroy clear; the
 * host should forward onPause and onResume to it.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie

import imageloader.GlideUtils
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber
import com.bumptech.glide.Glide
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMoveDetail
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.coroutines.Job
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every row binds from nextList, and every callback passes lastGameMovieDetail with the row's
 * content and position; a layoutType of 0 selects the choice looks and any other value the
 * conclusion look.
 */
class GameMovieDialogAdapter(
    private val context: Context,
    private var nodeType: GameMovieManager.NODE_TYPE,
    private val lastGameMovieDetail: GameMoveDetail,
    private val nextList: ArrayList<GameMovieContent>,
    private val layoutType: Int,
) : RecyclerView.Adapter<GameMovieDialogAdapter.ItemHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    /**
     * These pixel defaults are replaced in init by dimension resources and are then used as the
     * Glide size and corner radius.
     */
    private var radius = 6
    private var width = 426
    private var height = 240
    /**
     * Only one timer exists for the whole adapter, so focusing a new row stops the countdown of
     * the previous row.
     */
    var customCountDownTimer: CustomCountDownTimer? = null

    /**
     * The total is 20 s with 1 s ticks, and the progress bar shows only during the last 10 s.
     */
    private val countdownTime = 20000L
    private val countdownInterval = 1000L
    private val countdownTimeDelay = 10000L

    private var TAG = "GameMovieDialogAdapter"

    init {
        // getDimension returns pixels for the device density, and toInt drops the fraction.
        radius = context.resources.getDimension(R.dimen.dimens_3dp).toInt()
        width = context.resources.getDimension(R.dimen.dimens_213dp).toInt()
        height = context.resources.getDimension(R.dimen.dimens_120dp).toInt()
    }

    /**
     * Hides the thumbnail, hint and conclusion views so a reused holder shows only the evaluation
     * image.
     */
    private fun showEvaluation(
        gameMovieContent: GameMovieContent,
        holder: ItemHolder,
        position: Int
    ) {
        holder.flSmallImage.visibility = View.GONE
        holder.tvContent.visibility = View.GONE
        holder.flConclusion.visibility = View.GONE
        holder.evaluationImage.visibility = View.VISIBLE
        showEvaluationImage(holder.evaluationImage, false, position)
        // Reports the choice first, then stops and clears the timer so no auto-select follows.
        holder.evaluationImage.setOnClickListener {
            itemClickListener?.onItemClick(lastGameMovieDetail, gameMovieContent, position)
            customCountDownTimer?.cancel()
            customCountDownTimer = null
        }
        holder.evaluationImage.setOnFocusChangeListener { view, hasFocus ->
            showEvaluationImage(
                view,
                hasFocus,
                position
            )
        }
    }

    /**
     * Any view that is not a RoundedImageView is skipped, and positions other than 0 or 1 keep
     * their current drawable.
     */
    private fun showEvaluationImage(view: View, hasFocus: Boolean, position: Int) {
        if (view !is RoundedImageView) return

        /**
         * Position 0 shows the like image, position 1 the dislike image.
         */
        when (position) {
            0 -> view.setImageResource(R.drawable.like_ending_selector)
            1 -> view.setImageResource(R.drawable.dislike_ending_selector)
        }
    }

    /**
     * Shows the thumbnail with its mask, and the hint and countdown appear only while the frame
     * has focus.
     */
    private fun showNormal(
        gameMovieContent: GameMovieContent,
        holder: ItemHolder,
        position: Int
    ) {
        holder.flSmallImage.visibility = View.VISIBLE
        holder.rivMask.visibility = View.VISIBLE
        holder.flConclusion.visibility = View.GONE

        val gameImagePath = gameMovieContent.choiceImageLink

        // Loads the poster at the configured width and height, shows a placeholder while loading
        // and an error drawable on failure, and rounds the corners by radius.
        Glide.with(context)
            .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
            .load(Constants.getPosterUrl(gameImagePath))
            .override(width, height)
            .centerCrop()
            .placeholder(R.drawable.placeholder_h)
            .error(R.drawable.placeholder_error_h)
            .transform(RoundedCorners(radius))
            .into(holder.ivSmallImage)

        holder.flSmallImage.setOnClickListener {
            itemClickListener?.onItemClick(lastGameMovieDetail, gameMovieContent, position)
            customCountDownTimer?.cancel()
            customCountDownTimer = null
        }

        // Losing focus does not cancel the timer; it ends on a click, on finish, on onDestroy, or
        // when another row gains focus.
        holder.flSmallImage.setOnFocusChangeListener { _, hasFocus ->

            holder.pbMask.visibility = View.GONE
            holder.pbMask.progress = 0
            if (hasFocus) {
                holder.tvContent.visibility = View.VISIBLE
                holder.tvContent.text = gameMovieContent.hint
                holder.rivMask.visibility = View.GONE
                startCountdown(gameMovieContent, holder.pbMask, position)
            } else {
                Timber.tag(TAG)
                Timber.i("hasFocus false")
                holder.tvContent.visibility = View.INVISIBLE
                // The mask is put back only for NORMAL nodes.
                if (nodeType == GameMovieManager.NODE_TYPE.NORMAL) {
                    holder.rivMask.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Nothing is started for EVALUATION nodes, and any running timer is cancelled first, which
     * also drops its pending posted ticks.
     */
    private fun startCountdown(gameMovieContent: GameMovieContent, pbMask: ProgressBar, position: Int) {
        if (nodeType == GameMovieManager.NODE_TYPE.EVALUATION) return
        if (customCountDownTimer != null) {
            Timber.tag(TAG)
            Timber.i("CustomCountDownTimer reset")
            customCountDownTimer?.cancel()
            customCountDownTimer = null
        }
        customCountDownTimer = CustomCountDownTimer(countdownTime, countdownInterval, object : CustomCountDownTimer.CountdownCallback {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 9000 ms left gives 9 s, which is below 10, so the progress becomes
                // 10 - 9 = 1; at 0 ms it reaches 10.
                val remainingSeconds = millisUntilFinished / 1000
                if (remainingSeconds < countdownTimeDelay / 1000) {
                    val percentCompleted = ((countdownTime - countdownTimeDelay) / 1000 - remainingSeconds).toInt()
                    pbMask.visibility = View.VISIBLE
                    pbMask.progress = percentCompleted
                    Timber.tag(TAG)
                    Timber.d("Remaining Time: $percentCompleted seconds")
                }
            }

            // When time runs out, the row's choice is reported just as a click would report it.
            override fun onFinish() {
                Timber.tag(TAG)
                Timber.i("Countdown finished")
                itemClickListener?.onItemClick(lastGameMovieDetail, gameMovieContent, position)
                customCountDownTimer?.cancel()
                customCountDownTimer = null
            }
        })
        customCountDownTimer?.start()
    }

    /**
     * Both branches give the list size, so an empty list yields 0.
     */
    override fun getItemCount(): Int {
        return if (nextList.isEmpty()) 0 else nextList.size
    }

    /**
     * For layoutType 0, the node type picks between the evaluation and normal looks, and any other
     * layoutType shows the conclusion look.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val gameMovieContent = nextList[position]
        if (layoutType == 0) {
            if (nodeType == GameMovieManager.NODE_TYPE.EVALUATION) {
                showEvaluation(gameMovieContent, holder, position)
            } else {
                showNormal(gameMovieContent, holder, position)
            }
        } else {
            // Shows the choice's hint as conclusion text with the thumbnail and hint views hidden.
            holder.flSmallImage.visibility = View.GONE
            holder.tvContent.visibility = View.GONE
            holder.flConclusion.visibility = View.VISIBLE
            holder.tvConclusion.text = gameMovieContent.hint
        }
    }

    /**
     * A single layout holds the views for all three looks, and binding only switches their
     * visibility.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val mInflater = LayoutInflater.from(context)
        val mView: View = mInflater.inflate(R.layout.item_game_movie, parent, false)
        return ItemHolder(mView)
    }


    /**
     * Cancelling also removes the pending tick and finish posts, so the listener is not called
     * after this.
     */
    fun onDestroy() {
        if (customCountDownTimer != null) {
            Timber.tag(TAG)
            Timber.i("customCountDownTimer onDestroy")
            customCountDownTimer?.cancel()
            customCountDownTimer = null
        }
    }

    /**
     * Pausing only stops the countdown; its coroutine keeps looping until resume.
     */
    fun onPause() {
        if (customCountDownTimer != null) {
            Timber.tag(TAG)
            Timber.i("customCountDownTimer pause")
            customCountDownTimer?.pause()
        }
    }

    fun onResume() {
        if (customCountDownTimer != null) {
            Timber.tag(TAG)
            Timber.i("customCountDownTimer resume")
            customCountDownTimer?.resume()
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    /**
     * i is the bound adapter position of the chosen item.
     */
    interface OnItemClickListener {
        fun onItemClick(detail: GameMoveDetail, gameMovieContent: GameMovieContent, i: Int)
    }

    /**
     * The holder looks up every view once so rebinding does not search the view tree again.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val flSmallImage: FrameLayout = itemView.findViewById(R.id.fl_small_image)
        val ivSmallImage: RoundedImageView = itemView.findViewById(R.id.iv_small_image)
        val rivMask: RoundedImageView = itemView.findViewById(R.id.riv_mask)
        val tvContent: MarqueeTextView = itemView.findViewById(R.id.tv_content)
        val pbMask: ProgressBar = itemView.findViewById(R.id.pb_mask)
        val flConclusion: FrameLayout = itemView.findViewById(R.id.fl_conclusion)
        val tvConclusion: android.widget.TextView = itemView.findViewById(R.id.tv_conclusion)
        val evaluationImage: RoundedImageView = itemView.findViewById(R.id.iv_evaluation_image)
    }

    /**
     * Counts down from totalTime in steps of countdownInterval, calling onTick on the main thread
     * after each step and onFinish 500 ms after reaching zero.
     */
    class CustomCountDownTimer(private val totalTime: Long, countdownInterval: Long, callback: CountdownCallback) {

        /**
         * This value is reset to totalTime by cancel and only lowered while isRunning is true.
         */
        private var remainingTime: Long = totalTime
        private val countdownInterval: Long = countdownInterval
        private var isRunning: Boolean = false
        private val callback: CountdownCallback = callback
        private var job: Job? = null
        val timerHandler = Handler(Looper.getMainLooper())

        /**
         * A second call while running does nothing.
         */
        fun start() {
            if (!isRunning) {
                isRunning = true
                // The first tick comes one interval after start, and with 20000 and 1000 there are
                // 20 ticks, the last one reporting 0.
                job = GlobalScope.launch {
                    if (remainingTime > 0) {
                        delay(countdownInterval)
                        while (true) {
                            // While paused, the loop keeps waiting one interval at a time without
                            // lowering the time, so resume continues from where the pause stopped.
                            if (isRunning) {
                                remainingTime -= countdownInterval
                                timerHandler.post {
                                    callback.onTick(remainingTime)
                                }
                            }
                            if (remainingTime <= 0) {
                                break
                            }
                            delay(countdownInterval)
                        }
                    }
                    // Runs after the loop ends, or at once when remainingTime is not positive.
                    timerHandler.postDelayed({callback.onFinish()}, 500)
                }
            }
        }

        /**
         * Resets the timer so a later start counts the full time again.
         */
        fun cancel() {
            job?.cancel()
            job = null
            timerHandler.removeCallbacksAndMessages(null)
            remainingTime = totalTime
            isRunning = false
        }

        fun pause() {
            isRunning = false
        }

        fun resume() {
            isRunning = true
        }

        interface CountdownCallback {
            fun onTick(millisUntilFinished: Long)
            fun onFinish()
        }
    }
}
