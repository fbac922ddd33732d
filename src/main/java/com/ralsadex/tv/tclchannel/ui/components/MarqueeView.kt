/*
 * Scrolls one text message leftward across the view in a loop. A background coroutine moves two x
 * positions by speed pixels every duration milliseconds and queues each pair. onDraw takes one
 * queued pair per frame and draws the message at both positions, so a second copy trails the
 * first. Rolling begins with startWithContent, stops on detach and resumes on reattach.
 */
package com.ralsadex.tv.tclchannel.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

class MarqueeView(context: Context) : View(context) {
    private lateinit var task: Job
    private var msg = ""
    /**
     * Carries position pairs from the background coroutine to onDraw on the UI thread; detaching
     * clears it so stale pairs are not drawn later.
     */
    private val workList = ConcurrentLinkedQueue<Pair<Float, Float>>()
    private val dataList by lazy {
        ArrayList<String>()
    }
    private val paint by lazy {
        TextPaint().also {
            it.apply {
                isAntiAlias = true
                textSize = 43F * scale
                color = Color.WHITE
                alpha = 0xCC
            }
        }
    }
    private var textWidth = 0
    private var textHeight = 0
    private var showList = false

    private val scale by lazy {
        context.resources.displayMetrics.density
    }
    private val space by lazy {
        (120 * scale).toInt()
    }
    private val speed = 10
    private val rect by lazy {
        Rect()
    }


    private var xPos = 0F
    /**
     * Set while textWidth is still 0, so the second copy starts space pixels to the right.
     */
    private var xPos1 = space + textWidth + 0F
    private var dataPos = 0
    /**
     * With speed 10 and 200 ms steps, the text moves 50 pixels per second.
     */
    private var duration = 200L

    override fun isFocused() = false
    override fun onDraw(canvas: Canvas) {
        if (workList.isEmpty()) return
        workList.poll().also {
            // The baseline sits half the text height below the vertical center, which roughly
            // centers the glyphs.
            canvas?.drawText(msg, it.first, height / 2F + getTextHeight() / 2, paint)
            canvas?.drawText(msg, it.second, height / 2F + getTextHeight() / 2, paint)
        }
    }

    private fun getTextHeight() = if (msg.isNotEmpty()) {
        paint.getTextBounds(msg, 0, msg.length, rect)
        rect.height()
    } else {
        0
    }

    private fun getTextWidth() = if (msg.isNotEmpty()) {
        paint.getTextBounds(msg, 0, msg.length, rect)
        rect.width()
    } else {
        0
    }

    /**
     * While the first copy is on screen, the second is placed textWidth plus space behind it; for
     * example, textWidth 200, space 120 and xPos -10 give xPos1 310.
     */
    private fun updateXPosition() {
        if (xPos < -textWidth) {
            xPos = xPos1 + textWidth + space
        }
        xPos1 = when {
            xPos > -textWidth
                    && xPos < width - textWidth -> {
                xPos + space + textWidth
            }
            else -> xPos1 - speed
        }
    }

    private fun startRoll() {
        // Launches only if no loop exists or the previous one has ended, so repeated calls never
        // run two loops at once.
        if (!this::task.isInitialized || !task.isActive) {
            task = CoroutineScope(Dispatchers.Default).launch {
                while (coroutineContext[Job]?.isActive != false) {
                    // Failures of a single step are swallowed so the marquee keeps rolling
                    runCatching {
                        delay(duration)
                        xPos -= speed
                        updateXPosition()
                        updateMsg()
                        workList.offer(Pair(xPos, xPos1))
                        // postInvalidate is needed because this runs off the UI thread.
                        postInvalidate()
                    }
                }
            }
        }
    }

    private fun updateMsg() {
        // Moves to the next list entry, wrapping by modulo, when the first copy is near the right
        // edge.
        if (showList && dataList.isNotEmpty() && xPos > width - speed) {
            msg = dataList[dataPos++ % dataList.size]
        }
    }

    fun startWithContent(msg: String): MarqueeView {
        if (msg.isEmpty()) return this
        this.msg = msg
        // Measured before rolling starts, so position updates use the new width.
        textWidth = getTextWidth()
        textHeight = getTextHeight()
        startRoll()
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes only if startWithContent ran earlier, because detaching cancels the loop.
        if (this::task.isInitialized) startRoll()
    }

    override fun onDetachedFromWindow() {
        if (this::task.isInitialized) task.cancel()
        workList.clear()
        super.onDetachedFromWindow()
    }


}
