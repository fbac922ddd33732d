/*
 * Shows a notice dialog whose title, body and buttons are filled in by callers, and can run a
 * seconds countdown that keeps the okay button disabled and the resend button hidden until it
 * reaches zero. A main-looper Handler drives the countdown: each message carries the remaining
 * seconds in arg1, and its callback redraws the counter and posts the next message one second
 * later with arg1 reduced by one. startCountDownForForgetPassword must run first, since it creates
 * the Handler and finds the counter views, and dismiss drops any queued tick.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import com.ralsadex.tv.plus.R

class CommNoticeDialog(context: Context) : Dialog(context) {
    private var title: TextView? = null
    private var content: TextView? = null
    private var btn_resent: TextView? = null
    private var btn_okay: TextView? = null

    private var countDownRoot: View? = null

    private var handler: Handler? = null

    private var countBtn: TextView? = null

    /**
     * Stays true until the width-pinning layout listener has been added, so it is added once per
     * dialog rather than on every tick.
     */
    private var isNotInitCountDownWidth = true

    init {
        // Inflating in init lets the setters below find their views before the dialog is shown.
        setContentView(R.layout.active_code_dialog)
    }

    /**
     * Counts down once per second, then shows the resend button again
     */
    private fun updateCountDownForForgetPassword(countDown: Int) {
        // Starting from 3, the counter shows 3, 2 and 1 a second apart, and the tick carrying 0
        // lands here; a start of zero or below ends at once.
        if (countDown <= 0) {
            countDownRoot?.visibility = View.GONE
            handler?.removeCallbacksAndMessages(null)
            btn_resent?.visibility = View.VISIBLE
            btn_okay?.isEnabled = true
            btn_okay?.isClickable = true
            btn_okay?.requestFocus()
        } else {
            countBtn?.text = countDown.toString()

            if (isNotInitCountDownWidth) {
                isNotInitCountDownWidth = false
                // On the counter's next layout this pins its width to the width measured then, so
                // a shorter number such as 9 after 10 keeps the same box; the listener then
                // removes itself.
                countBtn?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
                    override fun onLayoutChange(
                        view: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        countBtn?.let {
                            countBtn!!.width = countBtn!!.width
                        }
                        countBtn?.removeOnLayoutChangeListener(this)
                    }

                })
            }

            // Without a Handler the text is set but no further tick is posted.
            val msg = handler?.obtainMessage()
            msg?.arg1 = countDown - 1
            handler?.let {
                handler!!.sendMessageDelayed(msg!!, 1000)
            }

        }
    }

    override fun dismiss() {
        handler?.removeCallbacksAndMessages(null)
        super.dismiss()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        title = findViewById(R.id.active_code_dialog_title)
        content = findViewById(R.id.confirmation_content)
        btn_okay = findViewById(R.id.btn_okay)
    }

    /**
     * Finds any TextView in the layout by id, shows it with the text and listener; an id not in
     * the layout makes the call do nothing.
     */
    fun setBtnView(resetTxt: String, id: Int, callback: View.OnClickListener) {
        findViewById<TextView>(id)?.let { textView ->
            textView.text = resetTxt
            textView.visibility = View.VISIBLE
            textView.setOnClickListener(callback)

        }
    }


    fun setNoticeContent(ctx: CharSequence?) {
        // Looked up lazily because callers may set text before onAttachedToWindow runs.
        if (content == null) {
            content = findViewById<TextView?>(R.id.confirmation_content)
        }
        content?.text = ctx
    }

    /**
     * Writes into the layout's title view instead of calling Dialog's own setTitle.
     */
    override fun setTitle(ctx: CharSequence?) {
        if (title == null) {
            title = findViewById<TextView?>(R.id.active_code_dialog_title)
        }
        title?.text = ctx

    }

    /**
     * Hides the resend button and starts the count down
     */
    fun startCountDownForForgetPassword(countdown: Int = 60) {
        if (btn_resent == null) {
            btn_resent = findViewById(R.id.btn_resent)
        }
        btn_resent?.visibility = View.GONE
        if (btn_okay == null) {
            btn_okay = findViewById(R.id.btn_okay)
        }
        btn_okay?.isEnabled = false
        btn_okay?.isClickable = false
        btn_okay?.clearFocus()

        countDownRoot = findViewById(R.id.dialog_count_down_root)
        countDownRoot?.visibility = View.VISIBLE
        countBtn = findViewById(R.id.dialog_count_down_count)
        // Returning true marks each message handled.
        handler = Handler(Looper.getMainLooper()) {
            updateCountDownForForgetPassword(it.arg1)
            true
        }
        updateCountDownForForgetPassword(countdown)
    }

}
