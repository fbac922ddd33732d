/*
 * Overlays a timed banner on an anchor view inside a ConstraintLayout, then fades it out and
 * removes it. addGuide waits until the anchor has a non-zero size. addGuideViewToRoot then builds
 * a background image with right-aligned HTML text and inserts this view into the anchor's parent.
 * Once the image loads, fails, or no path is set, imageHasReady posts a delayed runnable on the
 * parent's handler, which runs a fade ending in removeGuideView. The handler, runnable, weak
 * parent and lifecycle are shared state that release clears, and release also runs on lifecycle
 * destroy.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import timber.log.Timber
import java.lang.ref.WeakReference

class GuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver {
    /**
     * Default HTML, kept unless setup passes non-empty text.
     */
    var htmlTxt =
        "By using the <b>BACK</b> button, you can quickly return to<br> the recommended channel bar for browsing."
    /**
     * Seconds before the fade starts; imageHasReady turns the default 5 into 5 * 1000 + 200 = 5200
     * ms.
     */
    var duration = 5L // seconds
    var imageMode = true
    /**
     * When null or empty, the default drawable is used and the timer starts right after the view
     * is attached, with no image load.
     */
    var imagePath: String? = null
    /**
     * Set by imageHasReady and nulled by release; removeGuideView treats null as not showing and
     * returns early.
     */
    var goneSelftTask: Runnable? = null
    var parentHandler: Handler? = null
    var lifecycle: Lifecycle? = null
    var guideListener: IGuideListener? = null

    /**
     * onNeedShowGuide is asked once the content is ready, and false removes the guide at once;
     * onRemove fires when removeGuideView detaches it.
     */
    interface IGuideListener {
        fun onNeedShowGuide(): Boolean
        fun onRemove()
    }


    /**
     * Weak so this view does not keep the parent layout alive; runImageReadyTask skips the fade
     * once it is cleared.
     */
    var parentWeak: WeakReference<ViewGroup>? = null
    /**
     * The anchor's parent must be a ConstraintLayout and its layoutParams
     * ConstraintLayout.LayoutParams, otherwise the casts throw.
     */
    private fun addGuideViewToRoot(
        anchor: View,
        root: ConstraintLayout,
        guideListener: IGuideListener,

        ) {
        Timber.i("add guide view. duration: $duration")
        this.guideListener = guideListener
        // Falls back to a main-looper handler when the parent has no handler yet, for example when
        // it is not attached.
        parentHandler = (anchor.parent as ConstraintLayout).handler ?: Handler(Looper.getMainLooper())
        // Expands the anchor's vertical bounds by 1 px on each side, and height is read from
        // these; anchor top 100 and bottom 300 give top 99, bottom 301, height 202.
        top = anchor.top - 1
        bottom = anchor.bottom + 1
        left = 0
        right = 0
        setPadding(0, 0, 0, 0)


        // add self to ConstraintLayout.
        val selfLP = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, height).apply {
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            leftMargin = 0
            rightMargin = 0
            // Copies the anchor's vertical constraints and uses the expanded top as the margin, so
            // the banner lines up over the anchor across the full width.
            topMargin = top
            anchor.layoutParams.let {
                it as ConstraintLayout.LayoutParams
                topToTop = it.topToTop
                bottomToTop = it.bottomToTop
                bottomToBottom = it.bottomToBottom
            }
        }

        // One tenth of the height; a height of 202 gives 20.2, which setTextSize treats as sp.
        val textSize: Float = height * 1.0f / 10f
        Timber.i("text size: $textSize,  view: $width,  height: $height")
        val backImage = ImageView(context).apply {
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        val rightPanel = TextView(context)
        val imageParam = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            leftMargin = 0
            rightMargin = 0
        }

        // Both listener callbacks call imageHasReady, so the timer starts whether the image
        // arrives or fails.
        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(IdeoApp.appContext)
                .load(imagePath)
                .placeholder(R.drawable.guide_recommend_row_bg)
                .override(1830, 184)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true stops Glide from handling the failure, so the fallback
                        // drawable is set by hand.
                        backImage.setImageResource(R.drawable.guide_recommend_row_bg)
                        Timber.i("on load failed....")
                        imageHasReady(rightPanel)
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Timber.tag("GuideView")
                        Timber.i("onResourceReady  $isFirstResource")
                        imageHasReady(rightPanel)
                        // Returning false lets Glide put the drawable into backImage itself.
                        return false
                    }
                })
                .into(backImage)
            Timber.i("load image path.$imagePath")
        } else {
            Timber.i("load Image with default ")
            backImage.setImageResource(R.drawable.guide_recommend_row_bg)
        }
        rightPanel.apply {
            setTextColor(Color.WHITE)
            setTextSize(textSize)
            gravity = (Gravity.RIGHT or Gravity.CENTER_VERTICAL)
        }

        Timber.i("show guide view.")

        val rightPanelParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, height
        ).apply {
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            rightMargin = IdeoApp.context.resources
                .getDimensionPixelSize(R.dimen.guide_view_right_margin)
        }

        // Children are added before this view joins the parent, so the banner appears complete.
        parentWeak = WeakReference(anchor.parent as ConstraintLayout)
        addView(backImage, imageParam)
        addView(rightPanel, rightPanelParams)
        (anchor.parent as ConstraintLayout).addView(this, selfLP)
        Timber.i("add view in root" + (anchor.parent as ConstraintLayout).id)
        // No async load to wait for, so the text and timer start right away.
        if (TextUtils.isEmpty(imagePath)) {
            imageHasReady(rightPanel)
        }
    }

    /**
     * Skips the fade if release has already cleared the lifecycle, the parent or the runnable, for
     * example after destroy.
     */
    private fun runImageReadyTask(guide: GuideView) {
        Timber.i("start run task")
        if (guide.lifecycle == null ||
            guide.parentWeak?.get() == null ||
            goneSelftTask == null) {
            Timber.i("screen is invalid, ignore")
            return
        }
        Timber.i("start alpha   guide view")
        // Fades over 1500 ms, and removal happens only in the end callback, so the view stays
        // attached during the fade.
        val objectAnimator: ObjectAnimator = ObjectAnimator.ofFloat(guide, "alpha", 1.0f, 0.0f).apply {
            duration = 1500L
            addListener(object : SimpleAnimatListener() {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                    super.onAnimationEnd(animation, isReverse)
                    Timber.i("remove  guide view")
                    guide.removeGuideView()
                }
            })
        }
        val animSet = AnimatorSet().apply {
            play(objectAnimator)
        }
        animSet.start()
    }

    /**
     * With no listener, nothing is shown: no text, no timer and no preference write.
     */
    private fun imageHasReady(rightPanel: TextView) {
        if (guideListener == null) {
            return
        }
        rightPanel.text = Html.fromHtml(htmlTxt)
        goneSelftTask = Runnable {
            runImageReadyTask(this@GuideView)
        }
        parentHandler?.postDelayed(goneSelftTask!!, duration * 1000 + 200)
        // Marks the guide as shown before asking the listener, so the flag is cleared even when
        // onNeedShowGuide returns false.
        Utils.savePrefValue(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND, false)
        Timber.i("img ready,send delay gone. ")
        if (guideListener?.onNeedShowGuide() == false) {
            Timber.i("no need show guide  remove it.")
            removeGuideView()
        }
    }

    /**
     * Cancels the pending fade and drops the shared references; it neither detaches the view nor
     * calls onRemove.
     */
    private fun release() {
        lifecycle?.removeObserver(this)
        if (goneSelftTask != null) {
            Timber.i("try remove   gone self task.")
            if (parentHandler != null) {
                Timber.i("remove   gone self task.")
                parentHandler!!.removeCallbacks(goneSelftTask!!)
            }
        }
        Timber.i("release guide view.")
        goneSelftTask = null
        parentWeak = null
        lifecycle = null
        parentHandler = null
    }

    /**
     * Observes the lifecycle first, so onDestroy can still release if the target never lays out.
     */
    fun addGuide(lifecycle: Lifecycle, target: View, root: ConstraintLayout, listener: IGuideListener) {
        this.lifecycle = lifecycle
        lifecycle.addObserver(this@GuideView)
        // 防止宽度未测量的时候触发　gone动作.
        if (target.width <= 0 || target.height <= 0) {
            target.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener stays until the target has a positive size, then removes itself
                    // so the guide is added only once.
                    if (target.width > 0 && target.height > 0) {
                        target.removeOnLayoutChangeListener(this)
                        addGuideViewToRoot(v!!, root, listener)
                    }
                }
            })
        } else {
            addGuideViewToRoot(target, root, listener)
        }
    }


    /**
     * Cancels the timer and drops the listener, but leaves the view attached to its parent.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        release()
        guideListener = null
    }

    /**
     * A second call finds goneSelftTask null after release and returns, so onRemove fires at most
     * once per show.
     */
    fun removeGuideView() {
        Timber.i("try remove guide view.")
        if (goneSelftTask == null) {
            Timber.i("guide view not added or not showing, ignore")
            return
        }
        val tmpParent = parentWeak?.get()
        if (tmpParent != null) {
            tmpParent.removeView(this)
            Timber.i("removed guide view.")
        }
        parentWeak = null
        val tmpListener: IGuideListener? = guideListener
        tmpListener?.onRemove()
        guideListener = null
        release()
    }


    /**
     * A null or empty path or text, or a null or non-positive duration, keeps the current value.
     */
    fun setup(path: String?, htmlTxt: String?, duration: Int?, imageMode: Boolean) {
        if (!TextUtils.isEmpty(path)) {
            imagePath = path
        }
        if (!TextUtils.isEmpty(htmlTxt)) {
            this.htmlTxt = htmlTxt!!
        }
        if (duration != null && duration > 0) {
            this.duration = duration.toLong()
        }
        this.imageMode = imageMode
        Timber.i("mode: $imageMode,path: $imagePath, duration:$duration txt:$htmlTxt")
    }
}
