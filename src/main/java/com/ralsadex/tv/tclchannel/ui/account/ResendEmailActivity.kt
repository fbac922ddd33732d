/*
 * Shows a confirmation screen telling the user that an activation email was sent, with the address
 * set in bold and colour inside the message, plus links to the terms and privacy pages. onCreate
 * binds the views and then calls initResendContent, which builds the styled text and wires the
 * Okay and Resend buttons. Resend calls the user service on an IO coroutine. An "already
 * activated" error rewrites the message on the main thread and hides Resend. Every other outcome,
 * success included, posts a Boolean to RegisterHandler on the main looper, which shows a toast.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.ResendResponse
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.gson.Gson
import timber.log.Timber

/**
 * The views are looked up in onCreate and stay null until then, so every use goes through a safe
 * call.
 */
class ResendEmailActivity : AbsAccountActivity() {
    private var term: TextView? = null
    private var privacy: TextView? = null
    var mConfirmation: TextView? = null
    var mOkay: TextView? = null
    var mResend: TextView? = null
    val TAG = "ResendEmailActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.resend_email_dialog)
        term = findViewById(R.id.tv_term_of_use)
        privacy = findViewById(R.id.tv_privacy_button)
        mConfirmation = findViewById(R.id.confirmation_content)
        mOkay = findViewById(R.id.btn_okay)
        mResend = findViewById(R.id.btn_resent)
        privacy?.setOnClickListener { v -> onPrivacyClick(v) }
        term?.setOnClickListener { v -> onTermsClick(v) }
        initResendContent()
    }

    override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()
    }

    /**
     * Passes the page address to WebViewActivity under the "key_type" extra. With CLEAR_TOP, an
     * instance already in the task is brought forward and the activities above it are dropped.
     */
    private fun onTermsClick(v: View) {

        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(
            "key_type",
            "https://cdn.example/policy/terms-of-use.html"
        )
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun onPrivacyClick(v: View) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(
            "key_type",
            "https://cdn.example/policy/personal-information.html"
        )
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Returns to EmailInputActivity with CLEAR_TOP, then reports RESULT_OK and closes this screen.
     */
    fun onOkayClick(v: View) {
            val intent = Intent(IdeoApp.getContext(), EmailInputActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            Timber.i(" Send email for sign up " +
                        " Ok, finish self and parent.")
            setResult(RESULT_OK)
            finish()
    }

    private fun initResendContent() {
        val ka = (this.getResources().getString(R.string.sign_sign_confirmation_content1) + " ")!!
        val kb = (" " + this.getResources().getString(R.string.sign_sign_confirmation_content2))!!
        // Reads the address saved during sign-up. The placeholder below is used for display only
        // when nothing is stored.
        val email = IdeoApp.getStringData("sign_email_address")
        val em = if (!email.isNullOrEmpty()) email else "username@mail.com"
        // The message is the first resource string, the result of Utils.getSecurityEmail and the
        // second string, with single spaces added around the middle part.
        val kc = ka + Utils.getSecurityEmail(em) + kb
        val s = SpannableString(kc).also {
            val start = ka.length
            val end = ka.length + em!!.length
            it.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            it.setSpan(
                ForegroundColorSpan(getColor(R.color.verify_email_color)),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        mConfirmation?.text = s
        // Gives Okay the initial focus so it is the default action.
        mOkay?.requestFocus()
        mOkay?.setOnClickListener { v -> onOkayClick(v) }

        mResend?.setOnClickListener {
            // Runs the network call on the IO dispatcher. IdeoApp's exception handler receives
            // anything thrown inside.
            CoroutineScope(Dispatchers.IO + IdeoApp.coroutineExceptionHandler).launch {
                val response = NetworkUtils.ideoUserService
                    .resendEmailActiveLink(
                        username = email!!
                    )
                // On success the app returns to the email input screen and finishes here. It does
                // not return early, so the success toast still follows below.
                if (response.isSuccessful) {
                    val restart = Intent(IdeoApp.getContext(), EmailInputActivity::class.java)
                    restart.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(restart)
                    setResult(RESULT_OK)
                    finish()
                    Log.i(
                        TAG,
                        "initResendContent: success, finish" + response.raw().message
                    )
                } else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        // The error body can be read only once, so it is kept in errorJson for
                        // parsing.
                        val errorJson = errorBody.string()
                        val jsonData = errorJson ?: ""
                        val resendResponse: ResendResponse? =
                            Gson().fromJson(jsonData, ResendResponse::class.java)
                        val errorMessage = resendResponse?.errorMessage
                        // The account is already active: show the hint instead of resending
                        if (errorJson != null && errorMessage != null && errorMessage.contains("this user has activated")) {
                            Timber.i("resend activate ,but account is valid.")
                            // The views are changed here, so this block switches to the main
                            // thread.
                            withContext(Dispatchers.Main) {
                                val ka =
                                    (resources.getString(R.string.sign_sign_confirmation_error_active_part1) + " ")
                                val kb =
                                    (" " + resources.getString(R.string.sign_sign_confirmation_error_active_part2))
                                // Uses em directly rather than getSecurityEmail, so the bold range
                                // from ka.length to ka.length + em.length covers exactly the
                                // inserted address.
                                val SpannableString = SpannableString(ka + em + kb).also {
                                    val start = ka.length
                                    val end = ka.length + em.length
                                    it.setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        start,
                                        end,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    it.setSpan(
                                        ForegroundColorSpan(getColor(R.color.verify_email_color)),
                                        start,
                                        end,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                }
                                mConfirmation?.text = SpannableString
                                mOkay?.requestFocus()
                                // Hides Resend because the account is already active and another
                                // request has no purpose.
                                mResend?.visibility = View.GONE
                            }
                            // Leaves the coroutine early, so no toast is posted for this case.
                            return@launch
                        }
                    }
                    Log.i(TAG, "initResendContent: failure" + response.raw().message)
                }
                // Both success and other failures end up here. The result of response.isSuccessful is
                // carried as the message object, and the handler casts it back to Boolean.
                val result = Message.obtain()
                result.obj = response.isSuccessful
                // A new handler on the main looper is built for each click, so handleMessage runs
                // on the main thread, where the toast can be shown.
                val handler = RegisterHandler(this@ResendEmailActivity.mainLooper)
                handler.sendMessage(result)
            }
        }
    }

    /**
     * As an inner class, the handler can use the activity's TAG.
     */
    inner class RegisterHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val isSuccess = msg.obj
            Timber.tag(TAG)
            Timber.i("handleMessage:result %s", isSuccess)
            // Shows "successful" or "fail" depending on the Boolean that the coroutine put in
            // msg.obj.
            Utils.showToast(if (isSuccess as Boolean) "resend Email successful" else "resend Email fail")
        }
    }
}
