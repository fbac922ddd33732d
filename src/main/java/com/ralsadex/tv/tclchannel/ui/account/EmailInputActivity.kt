/*
 * Runs a TV sign-in screen that offers two paths to the same result: email and password, or
 * scanning a QR code. The email comes from IdeoApp storage and the password from an intent extra;
 * both are typed on InputConfirmActivity screens. onContinueClick checks the fields and logs in on
 * an IO coroutine. The outcome reaches the UI as a Boolean Message posted to CustomerHandler on
 * the main looper, and mErrorTextMsg must be set before a false result is posted. For the QR path,
 * QRLoginManager calls back through the IQRCallback overrides, and each one moves its work to the
 * UI thread with runOnUiThread. Both paths end with a 2000 ms success icon and then loginSuccess.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.ScanLogin
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.CommErrorResp
import com.ralsadex.tv.tclchannel.network.model.user.LoginRequest
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.model.user.SignErrorResponse
import com.ralsadex.tv.tclchannel.network.qrlogin.QRLoginManager
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Activity that hosts the email form and the QR panel; it is also the IQRCallback receiver handed
 * to every QRLoginManager it creates.
 */
class EmailInputActivity : AbsAccountActivity(), QRLoginManager.IQRCallback {
    val TAG = "EmailInputActivity"
    private var mEmailAddress: TextView? = null
    private var mPasswordInput: TextView? = null
    private var mSignInErrorTextView: TextView? = null
    /**
     * Error text shared between the login coroutine and the main thread. A sender writes it before
     * posting a false result, and setSignInErrorState reads it to choose the styling and the text
     * it shows.
     */
    var mErrorTextMsg = ""
    /**
     * Plaintext password taken from the "register_Password" extra. It is encrypted again before
     * each login request, so the 406 retry can use a refreshed key.
     */
    var currentPassword = ""
    var llContinue: TextView? = null
    private var term: TextView? = null
    private var privacy: TextView? = null
    private var imgQRScan: ImageView? = null
    private var imgQRScanView: LinearLayout? = null
    private var forgetPassword: View? = null
    /**
     * One-shot flag set by the login coroutine when the server asks for account activation.
     * CustomerHandler clears it and shows the activation dialog the next time it handles a result.
     */
    var isActiveAccount: Boolean = false

    /**
     * Turns any uncaught exception in the login coroutine into an ordinary failed result. It sets
     * the network-error text and posts false, so the spinner gives way to the form and both fields
     * are styled as errors.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e("ver:3.3.5.649_android coroutine job failed\uff1a " + throwable.localizedMessage)
        throwable.printStackTrace()
        val result = Message.obtain()
        mErrorTextMsg = resources.getString(R.string.notice_network_error)
        result.obj = false
        CustomerHandler(mainLooper).sendMessage(result)
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_use_email)
        // Keeps the keyboard hidden, because text is entered on the separate confirm screens and
        // these views only act as buttons.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        mEmailAddress = findViewById(R.id.user_email_input)
        mPasswordInput = findViewById(R.id.user_password_input)
        mSignInErrorTextView = findViewById(R.id.sign_in_error_textview)
        forgetPassword = findViewById(R.id.sign_in_forget_password_btn)
        // Clears any error styling before leaving, so the form is clean when the user comes back.
        forgetPassword?.setOnClickListener {
            setSignInErrorState(false)
            val intent = Intent(this, InputConfirmActivity::class.java)
            intent.putExtra("key_type", InputConfirmActivity.TYPE_FORGET_PASSWORD)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        // login page
        mPasswordInput!!.transformationMethod = PasswordTransformationMethod.getInstance()
        term = findViewById(R.id.tv_term_of_use)
        privacy = findViewById(R.id.tv_privacy_button)
        llContinue = findViewById(R.id.continue_textview)
        imgQRScan = findViewById(R.id.QR_scan)
        imgQRScanView = findViewById(R.id.right_qr_scan)
        privacy?.setOnClickListener { v -> openPrivacyPage(this, v) }
        term?.setOnClickListener { v -> openTermsPage(this, v) }
        // The password arrives in the intent, while the email is read back from IdeoApp storage
        // under "register_Email".
        val stringExtra = intent.getStringExtra("register_Password")
        stringExtra?.let { currentPassword = it }
        Timber.tag(TAG).i("onCreate: flag%s", intent.getIntExtra("key_login", -1))
        // key_login says which confirm screen returned. After TYPE_EMAIL the password field gets
        // focus next; after TYPE_PASSWORD focus goes to Continue. Any other value, including the
        // -1 default, leaves both fields empty.
        when (intent.getIntExtra("key_login", -1)) {
            InputConfirmActivity.TYPE_EMAIL -> {
                mEmailAddress?.text = IdeoApp.getStringData("register_Email")
                mPasswordInput?.text = stringExtra
                mPasswordInput?.requestFocus()
            }

            InputConfirmActivity.TYPE_PASSWORD -> {
                mEmailAddress?.text = IdeoApp.getStringData("register_Email")
                mPasswordInput?.text = stringExtra
                llContinue?.requestFocus()
            }
        }
        // Must run after the fields are filled above, because the QR request depends on both being
        // empty; for example, a fresh launch without key_login shows the QR code.
        whenUseQRLogin()
        initInputEmail()
    }

    private fun whenUseQRLogin() {
        // The QR code is requested only when both the email and the password are empty; with any
        // text in either field, no request is made.
        if (mEmailAddress?.text?.isEmpty() == true && mPasswordInput?.text?.isEmpty() == true) {
            doGetQRCode()
        }
    }

    /**
     * Get QR server address
     */
    private fun doGetQRCode() {
        // Each call creates a new manager and registers it with this activity's lifecycle before
        // asking the server for the QR content. The result comes back through onGetQRAddressOk or
        // onGetQRAddressFail.
        var qrManager = QRLoginManager()
        lifecycle.addObserver(qrManager)
        qrManager.requestQRCodeFromServer(this)
    }

    /**
     * Swaps the form for the progress circle; CustomerHandler or a QR callback later hides the
     * circle again.
     */
    private fun loggingIn() {
        hideView()
        findViewById<LinearLayout>(R.id.login_in_circle)?.visibility = View.VISIBLE
    }

    /**
     * Leaves the screen after a successful login. If Constants.keyIdeo is set, the flag is cleared
     * and the user returns to the previous screen. Otherwise MainActivity opens with key_account
     * "true" when signRoute is false and "false" when it is true.
     */
    fun loginSuccess() {
        if (Constants.keyIdeo) {
            Constants.keyIdeo = false
            onBackPressed()
        } else {
            when (Constants.signRoute) {
                false -> {
                    val intent1 = Intent(IdeoApp.context, MainActivity::class.java)
                    intent1.putExtra("key_account", "true")
                    startActivity(intent1)
                }

                true -> {
                    val intent3 = Intent(IdeoApp.context, MainActivity::class.java)
                    intent3.putExtra("key_account", "false")
                    startActivity(intent3)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun initInputEmail() {
        mEmailAddress?.setOnClickListener { v -> openEmailConfirm(this, v) }
        mPasswordInput?.setOnClickListener { v -> openPasswordConfirm(this, v) }
        // Copies focus into the selected state so selector drawables highlight the D-pad target.
        llContinue?.setOnFocusChangeListener { view, b ->
            view.isSelected = b
        }
        val user_sign_up = findViewById<TextView>(R.id.user_sign_up)
        user_sign_up.setOnFocusChangeListener { view, b ->
            view.isSelected = b
        }
        llContinue?.setOnClickListener { v -> onContinueClick(this, v) }
        user_sign_up.setOnClickListener { v -> openSignUpActivity(this, v) }
    }

    /**
     * Restores the form after a failed login and puts focus on Continue. It does not bring back
     * the QR panel that hideView hid.
     */
    private fun showView() {
        mEmailAddress?.visibility = View.VISIBLE
        mPasswordInput?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.continue_textview)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.jumpToRegister)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_privacy_button).focusable = View.FOCUSABLE
        findViewById<TextView>(R.id.tv_term_of_use)?.focusable = View.FOCUSABLE
        findViewById<LinearLayout>(R.id.sign_in_forgot_password_root)?.visibility =
            View.VISIBLE
        llContinue?.requestFocus()
    }

    /**
     * Hides every input and the QR panel, and makes the privacy and terms links unfocusable so
     * D-pad focus cannot land on them while the progress or success state is showing. It also
     * clears the error styling.
     */
    private fun hideView() {
        mEmailAddress?.visibility = View.GONE
        mPasswordInput?.visibility = View.GONE
        findViewById<TextView>(R.id.continue_textview)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.jumpToRegister)?.visibility = View.GONE
        findViewById<TextView>(R.id.tv_privacy_button).focusable = View.NOT_FOCUSABLE
        findViewById<TextView>(R.id.tv_term_of_use)?.focusable = View.NOT_FOCUSABLE
        findViewById<LinearLayout>(R.id.sign_in_forgot_password_root)?.visibility = View.GONE
        imgQRScanView?.visibility = View.GONE
        setSignInErrorState(false)
    }

    /**
     * Reports the outcome of resending the activation email as a toast; msg.obj must be a Boolean.
     */
    @SuppressLint("HandlerLeak")
    inner class RegisterHandler constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val result = msg.obj
            Timber.tag(TAG).i("handleMessage:result %s", result)
            if (result as Boolean) {
                Utils.showToast("Resend Email successful")
            } else {
                Utils.showToast("Resend Email fail")
            }
        }
    }

    @SuppressLint("HandlerLeak")
    inner class CustomerHandler constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Timber.tag("result").i("msg.obj%s", msg.obj)
            // Runs before the result branch, so the activation dialog appears on top of the
            // restored form when the server asked for activation.
            if (isActiveAccount) {
                isActiveAccount = false
                showDialog()
            }
            // On true it shows the success icon and calls loginSuccess after 2000 ms. On false it
            // hides the circle, brings the form back and shows mErrorTextMsg.
            if (msg.obj as Boolean) {
                hideView()
                findViewById<ImageView>(R.id.login_success_icon)?.let {
                    it.visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.login_in_circle)?.let {
                    it.visibility = View.GONE
                }
                mSignInErrorTextView?.visibility = View.GONE
                Handler(Looper.getMainLooper()).postDelayed({
                    loginSuccess()
                }, 2000)
            } else {
                findViewById<LinearLayout>(R.id.login_in_circle)?.let {
                    it.visibility = View.GONE
                }
                showView()
                setSignInErrorState(true)
            }
        }
    }

    /**
     * Only delegates; setIntent is not called, so the extras read in onCreate are not read again
     * and the fields keep their values.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * QR sign-in failed at a later stage. The dialog cannot be cancelled, and its only button
     * leaves through exitToPolicy.
     */
    override fun onFullLoginFail(errCode: Int, message: String?, t: Throwable?) {
        Timber.tag(TAG).i(t, "onFullLoginFail: %s", errCode)
        Timber.tag(TAG).i("onFullLoginFail: msg%s", message)
        runOnUiThread {
            findViewById<LinearLayout>(R.id.login_in_circle)?.visibility = View.GONE
            val dialog = CommNoticeDialog(this)
            dialog.setContentView(R.layout.dialog_common)
            dialog.setTitle(R.string.sign_age_alert)
            dialog.setNoticeContent(getString(R.string.scan_qr_login_sync_cognito_fail))
            dialog.setBtnView(getString(R.string.exit), R.id.btn_okay) { v -> exitToPolicy(this, v) }
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * Logs a ScanLogin event named after the top activity, or "Unknown" when there is none, then
     * plays the same success sequence as an email login.
     */
    override fun onFullLoginOk() {
        Timber.tag(TAG).i("onFullLoginOk: ")
        IdeoApp.LogFireHoseEvent(ScanLogin(Utils.getTopActivity() ?: "Unknown"))
        runOnUiThread { showLoginSuccessDelayed(this) }
    }

    /**
     * Only switches to the progress state here; onFullLoginOk and onFullLoginFail are the methods
     * that replace it.
     */
    override fun onWebQRLoginOk(username: String, response: LoginResponse) {
        Timber.tag(TAG).d("onWebQRLoginOk: $username")
        Timber.tag(TAG).d("onWebQRLoginOk: login")
        runOnUiThread {
            loggingIn()
        }
    }

    /**
     * Web QR sign-in failed. The dialog's OK button calls retryQRLogin, which requests a new code
     * if both fields are still empty.
     */
    override fun onWebQRLoginFail(errCode: Int, message: String?, t: Throwable?) {
        Timber.tag(TAG).i(t, "onWebQRLoginFail: %s", errCode)
        Timber.tag(TAG).i("onWebQRLoginFail: msg%s", message)
        runOnUiThread {
            findViewById<LinearLayout>(R.id.login_in_circle)?.visibility = View.GONE
            val dialog = CommNoticeDialog(this)
            dialog.setContentView(R.layout.dialog_common)
            dialog.setTitle(R.string.sign_age_alert)
            dialog.setNoticeContent(getString(R.string.notice_network_error_later_try))
            dialog.setBtnView(getString(R.string.sign_confirmation_okay), R.id.btn_okay) { v -> retryQRLogin(this, dialog, v) }
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * Encodes the QR content into a bitmap whose size comes from the 228dp and 236dp dimensions,
     * then shows the panel and focuses the image.
     */
    override fun onGetQRAddressOk(qrCode: String) {
        Timber.tag(TAG).i("onGetQRAddressOk: ")
        runOnUiThread {
            val bitmap = BarcodeEncoder().encodeBitmap(
                qrCode,
                BarcodeFormat.QR_CODE,
                resources.getDimensionPixelSize(R.dimen.dimens_228dp),
                resources.getDimensionPixelSize(R.dimen.dimens_236dp)
            )
            imgQRScan?.setImageBitmap(bitmap)
            imgQRScanView?.visibility = View.VISIBLE
            imgQRScan?.requestFocus()
        }
    }

    /**
     * Offers a retry or closing the QR panel, through showQRScanError.
     */
    override fun onGetQRAddressFail(errCode: Int, message: String?, t: Throwable?) {
        Timber.tag(TAG).i("onGetQRAddressFail: %s", message)
        runOnUiThread { showQRScanError(this) }
    }

    /**
     * show Dialog
     */
    @SuppressLint("MissingInflatedId")
    private fun showDialog() {
        // Builds the activation reminder dialog, which cannot be cancelled.
        val mEmailDialog = Dialog(this)
        mEmailDialog.setContentView(R.layout.active_code_dialog)
        mEmailDialog.setCancelable(false)
        val mConfirmation =
            mEmailDialog.findViewById<View>(R.id.confirmation_content) as TextView
        val resend_content_dialog1 =
            IdeoApp
                .context
                .resources
                .getString(R.string.sign_sign_confirmation_content1)
        val resend_content_dialog2 =
            IdeoApp
                .context
                .resources
                .getString(R.string.sign_sign_confirmation_content2)
        // The address saved under "sign_email_address" is written by a successful login. When it
        // is missing or empty, a placeholder address is shown instead.
        var resendEmail = IdeoApp.getStringData("sign_email_address")
        var email =
            if (resendEmail != null && !TextUtils.isEmpty(resendEmail)) resendEmail else "username@gmail.com"
        val mSPString =
            SpannableString(
                resend_content_dialog1 + Utils.getSecurityEmail(email) + resend_content_dialog2
            )

        // The highlight starts right after the first part and covers email.length characters. For
        // example, with a 40-character first part and a 17-character email, the highlight runs
        // from 40 to 57.
        val emailStart = (resend_content_dialog1.length + 0)
        val emailEnd = (emailStart + email.length)
        mSPString.setSpan(
            StyleSpan(Typeface.BOLD),
            emailStart,
            emailEnd,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE,
        )
        mSPString.setSpan(
            ForegroundColorSpan(this.getColor(R.color.verify_email_color)),
            emailStart,
            emailEnd,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        mConfirmation.text = mSPString
        val mResend = mEmailDialog.findViewById<View>(R.id.btn_resent) as TextView
        val mOkay = mEmailDialog.findViewById<View>(R.id.btn_okay) as TextView
        mOkay.requestFocus()
        mOkay.setOnClickListener { mEmailDialog.dismiss() }
        val activity = this
        //  Resent mEmail
        mResend.setOnClickListener {
            CoroutineScope(Dispatchers.IO + IdeoApp.coroutineExceptionHandler).launch {
                val result = NetworkUtils.ideoUserService.resendEmailActiveLink(
                    username = resendEmail!!
                )
                if (result.isSuccessful) {
                    mEmailDialog.dismiss()
                    Timber.tag(activity.TAG).i("initResendContent: success%s", result.message())
                } else {
                    val errorBody = result.errorBody()
                    if (errorBody != null) {
                        val errorResult = errorBody.string()
                        val serverErrorResp =
                            Gson().fromJson(errorResult ?: "", CommErrorResp::class.java)
                        val errorMessage = serverErrorResp?.errorMessage
                        if (errorResult != null && errorMessage != null
                            && errorMessage.contains("this user has activated")
                        ) {
                            Timber.i("resend activate ,but account is valid.")
                            withContext(Dispatchers.Main) {
                                val part1 = activity.resources
                                    .getString(R.string.sign_sign_confirmation_error_active_part1) + " "
                                val part2 = " " + activity.resources
                                    .getString(R.string.sign_sign_confirmation_error_active_part2)
                                val spannableString = SpannableString(part1 + email + part2)
                                // part1 ends with a space and part2 starts with one, so the range
                                // is exactly the email. For example, with a 30-character part1 and
                                // a 15-character email, it runs from 30 to 45.
                                val activeStart = part1.length
                                val activeEnd = email.length + activeStart
                                spannableString.setSpan(
                                    StyleSpan(Typeface.BOLD), activeStart, activeEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                spannableString.setSpan(
                                    ForegroundColorSpan(activity.getColor(R.color.verify_email_color)),
                                    activeStart, activeEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                mConfirmation.text = spannableString
                                mOkay.requestFocus()
                                mResend.visibility = View.GONE
                            }
                            return@launch
                        }
                        // In this resend context, 407 means the resend limit was reached. Closing
                        // the notice also closes the activation dialog under it.
                        if (serverErrorResp.errorCode == 407) {
                            withContext(Dispatchers.Main) {
                                var signDialog = CommNoticeDialog(activity)
                                signDialog.setTitle(R.string.sign_age_alert)
                                signDialog.setNoticeContent(
                                    activity.getString(R.string.error_resend_active_email_link_retry_limit)
                                )
                                signDialog.setBtnView(
                                    activity.getString(R.string.sign_confirmation_okay),
                                    R.id.btn_okay,

                                    object : View.OnClickListener {
                                        override fun onClick(view: View?) {
                                            mEmailDialog.dismiss()
                                            signDialog.dismiss()
                                        }
                                    }
                                )
                                // The notice layout has a Resend button that does not apply here,
                                // so it is hidden.
                                signDialog.findViewById<View>(R.id.btn_resent).visibility = View.GONE
                                signDialog.setCancelable(true)
                                signDialog.show()
                            }
                            return@launch
                        }
                    }
                    Log.i(activity.TAG, "initResendContent: failure" + result.message())
                }
                // Reached after a success or after any failure the branches above did not return
                // from; the toast reports which.
                val message = Message.obtain()
                message.obj = result.isSuccessful
                activity
                    .RegisterHandler(
                        activity
                            .mainLooper
                    )
                    .sendMessage(message)
            }
        }

        mEmailDialog.show()
    }

    /**
     * show Dialog
     */
    fun showUserLockedDialog(lockedTime: Int) {
        val lockedHintDialog = Dialog(this)
        lockedHintDialog.setContentView(R.layout.show_birth_dialog)
        val contentView = lockedHintDialog.findViewById<TextView>(R.id.content)
        val notice: String =
            resources.getString(R.string.account_locked_tip_content, lockedTime)
        contentView.text = notice
        val okayView =
            lockedHintDialog.findViewById<TextView>(R.id.btn_age_okay)
        okayView.setOnClickListener { lockedHintDialog.dismiss() }
        lockedHintDialog.setCancelable(false)
        lockedHintDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Resets the shared TalkBack state each time the screen comes back to the front.
        TalkBackManager.resetTalkBackStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * With isError true, the fields are outlined red only when mErrorTextMsg matches one of six
     * known messages. Two of those, the "can not be null" messages, count only while their own
     * field is empty. For example, an empty email with the username message outlines both fields,
     * while a server-error text only shows the message line. Uses !! on the fields, so call it
     * only after onCreate has bound the views.
     */
    fun setSignInErrorState(isError: Boolean) {
        if (isError) {
            var isUserError = false
            var isPasswordError = false
            if (mErrorTextMsg == resources.getString(
                    R.string.msg_user_authenticate_user_not_found
                ) || (mErrorTextMsg == resources.getString(R.string.msg_user_authenticate_username_can_not_be_null)
                        && TextUtils.isEmpty(mEmailAddress?.text)) || (mErrorTextMsg == resources.getString(
                    R.string.msg_user_authenticate_bad_credentials
                )) || (mErrorTextMsg == resources.getString(R.string.msg_user_authenticate_password_can_not_be_null) && TextUtils
                    .isEmpty(mPasswordInput?.text)) || (mErrorTextMsg == resources.getString(
                    R.string.msg_user_authenticate_account_locked
                )) || mErrorTextMsg == resources.getString(R.string.notice_network_error)
            ) {
                // Both flags are always set together, so the email and password fields are styled
                // as one.
                isUserError = true
                isPasswordError = true
            }
            if (isUserError) {
                mEmailAddress!!.setBackgroundResource(R.drawable.sign_edittext_error_shape)
                mEmailAddress!!.setTextColor(resources.getColor(R.color.sign_error_textview_color))
            }
            if (isPasswordError) {
                mPasswordInput!!.setBackgroundResource(R.drawable.sign_edittext_error_shape)
                mPasswordInput!!.setTextColor(resources.getColor(R.color.sign_error_textview_color))
            }

            mSignInErrorTextView?.visibility = View.VISIBLE
            mSignInErrorTextView?.text = mErrorTextMsg
        } else {
            // Resets both fields to their normal look and hides the message line.
            mEmailAddress!!.setBackgroundResource(R.drawable.sign_edittext_shape)
            mPasswordInput!!.setBackgroundResource(R.drawable.sign_edittext_shape)

            mEmailAddress!!.setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            mPasswordInput!!.setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            mSignInErrorTextView?.visibility = View.GONE
        }
    }

    /**
     * Click handlers take the activity as a parameter and run their body inside with(a), so they
     * reach its private members as if they were instance methods.
     */
    companion object {
        @JvmStatic
        fun openPrivacyPage(a: EmailInputActivity, v: View) {
            with(a) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("key_type", "https://cdn.example/policy/personal-information.html")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            }
        }
        @JvmStatic
        fun openTermsPage(a: EmailInputActivity, v: View) {
            with(a) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("key_type", "https://cdn.example/policy/terms-of-use.html")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            }
        }
        @JvmStatic
        fun openEmailConfirm(a: EmailInputActivity, v: View) {
            with(a) {
            setSignInErrorState(false)
            val intent = Intent(this, InputConfirmActivity::class.java)
            intent.putExtra("key_type", InputConfirmActivity.TYPE_EMAIL)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            }
        }
        @JvmStatic
        fun openPasswordConfirm(a: EmailInputActivity, v: View) {
            with(a) {
            setSignInErrorState(false)
            val intent = Intent(this, InputConfirmActivity::class.java)
            intent.putExtra("key_type", InputConfirmActivity.TYPE_PASSWORD)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            }
        }
        @JvmStatic
        fun onContinueClick(a: EmailInputActivity, v: View) {
            with(a) {
            setSignInErrorState(false)
            val emailInput = mEmailAddress
            val passwordInput = mPasswordInput
            if (emailInput != null && TextUtils.isEmpty(emailInput.text)) {
                mErrorTextMsg =
                    resources.getString(R.string.msg_user_authenticate_username_can_not_be_null)
                val message = Message.obtain()
                message.obj = false
                CustomerHandler(mainLooper).sendMessage(message)
                mEmailAddress?.requestFocus()
            } else if (passwordInput != null && TextUtils.isEmpty(passwordInput.text)) {
                mErrorTextMsg =
                    resources.getString(R.string.msg_user_authenticate_password_can_not_be_null)
                val message = Message.obtain()
                message.obj = false
                CustomerHandler(mainLooper).sendMessage(message)
                mPasswordInput?.requestFocus()
            } else {
                Timber.tag(TAG).i("loggingIn()")
                loggingIn()
                // Background login order: sync the dataset, read the email, make sure a public key
                // exists, send the encrypted login, retry once on 406, then either report the
                // failure or finish the session setup.
                CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                    try {
                        // A failed sync is only logged, and the login continues.
                        IdeoApp.suspendSyncDataSet()
                    } catch (e: Exception) {
                        Timber.e(" do sync dataset fail. " + e.localizedMessage)
                    }
                    val email = IdeoApp.getStringData("register_Email")
                    // The email comes from storage rather than from the view, so an empty stored
                    // value stops the login here with a toast.
                    if (email == null) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(a, "Email is empty", Toast.LENGTH_LONG).show()
                        }
                        return@launch
                    }
                    // Without a public key the password cannot be encrypted, so this reports a
                    // server error.
                    if (!IdeoApp.checkAndInitPubKey()) {
                        Timber.e("login  get pub fail.")
                        mErrorTextMsg = applicationContext.resources
                            .getString(R.string.msg_user_authenticate_server_error)
                        val message = Message.obtain()
                        message.obj = false
                        CustomerHandler(mainLooper).sendMessage(message)
                        return@launch
                    }
                    val encryptedPassword = Utils.encryptByRSAPublicKey(currentPassword)
                    val loginRequest = LoginRequest(email, encryptedPassword)
                    var loginResponse =
                        NetworkUtils.ideoUserService.loginSuspend(Constants.header, loginRequest)
                    // 406: the public key is outdated, refresh it and retry once
                    if (!loginResponse.isSuccessful && loginResponse.code() == 406) {
                        // Only one retry is made. If fetching the key fails, the original 406
                        // response is kept and treated as a failure below.
                        val pubKeyResponse = NetworkUtils.ideoUserService.getPubKey()
                        if (pubKeyResponse.isSuccessful) {
                            Constants.PUB_KEY = pubKeyResponse.body()?.publicKey
                            val retryPassword = Utils.encryptByRSAPublicKey(currentPassword)
                            val retryRequest = LoginRequest(email, retryPassword)
                            loginResponse = NetworkUtils.ideoUserService
                                .loginSuspend(Constants.header, retryRequest)
                            Timber.d("login pub key updated ,retry get")
                        }
                    }
                    // The failure text is the mapped server message, or the generic server error
                    // when the body has none. The activation tag sets isActiveAccount before false
                    // is posted, so the handler also shows the activation dialog.
                    if (!loginResponse.isSuccessful) {
                        val errorResult = loginResponse.errorBody()?.string()
                        val response =
                            Gson().fromJson(errorResult ?: "", SignErrorResponse::class.java)
                        val errorMessage = response?.errorMessage ?: ""
                        mErrorTextMsg = if (TextUtils.isEmpty(errorMessage)) {
                            applicationContext.resources
                                .getString(R.string.msg_user_authenticate_server_error)
                        } else {
                            AccountManager.getSignInErrorMsg(applicationContext, errorMessage)
                        }
                        val activateTag = applicationContext.resources
                            .getString(R.string.tag_user_authenticate_please_activate_your_account)
                        if (errorMessage.contains(activateTag)) {
                            isActiveAccount = true
                        }
                        val message = Message.obtain()
                        message.obj = loginResponse.isSuccessful
                        CustomerHandler(mainLooper).sendMessage(message)
                        // errorCode 407 on login means the account is locked. The minutes are
                        // taken from the error message and shown in the lock dialog after the
                        // result has been posted.
                        if (response?.errorCode?.toInt() == 407) {
                            Timber.e("the password is wrong 5 times, the account will be locked for 10 minutes")
                            val endMinutes = Utils.getAccountLockedEndMinutes(response.errorMessage)
                            withContext(Dispatchers.Main) {
                                showUserLockedDialog(endMinutes)
                            }
                        }
                        return@launch
                    }
                    // Success path. Continue is disabled against a second login. The user is
                    // reset, the email is saved under the key that showDialog reads,
                    // "register_Email" is cleared and the token is stored. True is posted only
                    // from the Cognito callback below.
                    llContinue?.isClickable = false
                    Timber.i("login ok reset default user.")
                    IdeoApp.resetUser()
                    IdeoApp.writeString("sign_email_address", email)
                    IdeoApp.writeString("register_Email", "")
                    IdeoApp.updateUserAccessToken(email, loginResponse)
                    IdeoApp.step3_getUserInfo()
                    IdeoApp.step3_getCognitoToken(object : ICallback {
                        // Hides the progress circle and shows a restart notice; the form stays
                        // hidden, because loggingIn has already hidden it.
                        override fun onFail(e: Exception?, code: Int) {
                            findViewById<LinearLayout>(R.id.login_in_circle)?.visibility = View.GONE
                            Utils.showDialog(a, "AWS Sync Error , please restart the app")
                        }

                        override fun onSuccess() {
                            // Kids mode is on only for an email login whose stored value reads
                            // "true", ignoring case.
                            DeviceProfile.kidsMode =
                                Utils.isLoginByEmail() && Utils.readFromAWS("kids_mode").toBoolean()
                            // Reloads history and clears the cached program guide so they follow
                            // the newly signed-in user.
                            HistoryManager.getInstance().loadHistory()
                            ProgramGuideManager.getInstance().invalidData()
                            val message = Message.obtain()
                            message.obj = loginResponse.isSuccessful
                            CustomerHandler(mainLooper).sendMessage(message)
                        }
                    })
                }
            }
            }
        }
        @JvmStatic
        fun openSignUpActivity(a: EmailInputActivity, v: View) {
            with(a) {
            val intent = Intent(this, AccountSignUpActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            }
        }
        @JvmStatic
        fun exitToPolicy(a: EmailInputActivity, v: View) {
            with(a) {
                Timber.i("will start app.... ")
                val intent = Intent(baseContext, PolicyActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
        @JvmStatic
        fun retryQRLogin(a: EmailInputActivity, dialog: CommNoticeDialog, v: View) {
            with(a) {
                whenUseQRLogin()
                dialog.dismiss()
            }
        }
        @JvmStatic
        fun showQRScanError(a: EmailInputActivity) {
            with(a) {
            Utils.showDialog(
                this,
                getString(R.string.scan_qr_link_fail),
                { _, _ -> doGetQRCode() },
                { _, _ -> imgQRScanView?.visibility = View.GONE },
                positiveBtnName = getString(R.string.go_to_setting_ok)
            )
            }
        }
        @JvmStatic
        fun runLoginSuccess(a: EmailInputActivity) {
            with(a) {
                loginSuccess()
            }
        }
        @JvmStatic
        fun showLoginSuccessDelayed(a: EmailInputActivity) {
            with(a) {
            hideView()
            findViewById<ImageView>(R.id.login_success_icon)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.login_in_circle)?.visibility = View.GONE
            mSignInErrorTextView?.visibility = View.GONE
            Handler(Looper.getMainLooper()).postDelayed({ runLoginSuccess(this) }, 2000)
            }
        }
    }
}
