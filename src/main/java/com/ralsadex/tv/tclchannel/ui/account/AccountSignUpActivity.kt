/*
 * Runs the account sign-up screen. Three TextViews show the email, the masked password and the
 * birth value, taken from app storage and Constants.currentPassword; clicking one of them opens
 * AddressSignUpActivity with a key_type of 0, 1 or 2. Continue checks the three fields in order,
 * then on an IO coroutine encrypts the password with the RSA public key and sends a SignupRequest,
 * and on a 406 it refreshes the key and retries once. Every outcome first stores its text in
 * mErrorTextMsg and then posts a Boolean to RegisterHandler on the main looper, which opens
 * ResendEmailActivity or calls setSignUpErrorState. Child screens are started with request codes,
 * so onBackPressed and onActivityResult can close them along with this one.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.PublicKeyInfo
import com.ralsadex.tv.tclchannel.network.model.user.SignErrorResponse
import com.ralsadex.tv.tclchannel.network.model.user.SignupRequest
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Most click handling lives in companion functions that take the activity as a parameter and run
 * inside with or run blocks. Those functions reach this instance's fields and methods through the
 * receiver.
 */
class AccountSignUpActivity : AbsAccountActivity() {
    private var mEmailAddress: TextView? = null
    private var mPasswordInput: TextView? = null
    private var mDatePick: TextView? = null
    private var llContinue: TextView? = null
    private var mSignUpErrorTextView: TextView? = null
    private var privacy: TextView? = null
    private var term: TextView? = null

    val TAG = "AccountSignUpActivity"

    /**
     * This field carries the text for the error line. Each failure path writes it before posting
     * false to RegisterHandler, and setSignUpErrorState reads it later on the main thread. On the
     * network path it is written from the IO coroutine.
     */
    var mErrorTextMsg = ""

    private fun initTextview() {
        // Clicking the email field calls openAddressSignUp, which sends key_type 0. The password
        // field calls openAddressSignUpWithBirthday (key_type 1), and the date field calls
        // openAddressSignUpWithPassword (key_type 2).
        mEmailAddress?.setOnClickListener { v -> openAddressSignUp(this, v) }

        mPasswordInput?.setOnClickListener { v -> openAddressSignUpWithBirthday(this, v) }

        mDatePick?.setOnClickListener { v -> openAddressSignUpWithPassword(this, v) }

        // Mirroring focus into the selected state lets the layout's selectors style whichever item
        // holds focus on the remote.
        llContinue?.setOnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }

        llContinue?.setOnClickListener { v -> validateAndRegister(this, v) }

        val signInView = findViewById<TextView>(R.id.register_sign_in)
        signInView.setOnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }
        signInView.setOnClickListener { v -> openEmailInput(this, v) }

        // The IDs used here are the same ones onCreate bound to privacy and term. Because
        // initTextview runs after those bindings, the listeners set here are the ones that stay on
        // the views.
        val privacyView = findViewById<TextView>(R.id.tv_privacy_button)
        privacyView.setOnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }
        privacyView.setOnClickListener { v -> openPrivacyPolicy(this, v) }

        val termView = findViewById<TextView>(R.id.tv_term_of_use)
        termView.setOnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }
        termView.setOnClickListener { v -> openTermsOfUse(this, v) }
    }

    @SuppressLint("MissingInflatedId", "SetTextI18n", "SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_register_account)
        mEmailAddress = findViewById(R.id.register_email_input)
        // The keyboard is kept hidden because these fields are edited on AddressSignUpActivity,
        // not here.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        mPasswordInput = findViewById(R.id.register_password_input)
        (mPasswordInput as TextView).setTransformationMethod(PasswordTransformationMethod.getInstance())
        mDatePick = findViewById(R.id.register_date_pick)
        llContinue = findViewById(R.id.register_continue_textview)
        this.mSignUpErrorTextView = findViewById(R.id.sign_up_error_textview)
        this.term = findViewById(R.id.tv_term_of_use)
        this.privacy = findViewById(R.id.tv_privacy_button)
        this.privacy?.setOnClickListener { v -> openPrivacyPolicyFromCreate(this, v) }

        this.term?.setOnClickListener { v -> openTermsOfUseFromCreate(this, v) }

        initTextview()

        // The extra tells which child screen sent the user back here. The default of -1 means no
        // prefill in onCreate and focus on the email field.
        val signUpType: Int = intent.getIntExtra("key_register", -1)
        Timber.tag(TAG)
        Timber.i("onCreate:AccountSignUpActivity flag%s", signUpType)

        when (signUpType) {
            0 -> {
                // Case 0 fills all three fields from stored values, then moves focus to the
                // password field.
                mEmailAddress?.setText(IdeoApp.getStringData("register_Email"))

                mPasswordInput?.setText(Constants.currentPassword)
                mDatePick?.setText(IdeoApp.getStringData("register_American"))
            }

            1 -> {
                // When a password arrives as an extra, it becomes the shared current password. The
                // field below then shows it.
                val pwd = getIntent().getStringExtra("register_Password")
                if (pwd != null) {
                    Constants.currentPassword = pwd
                }

                var birth = intent.getStringExtra("key_birth")
                val birthKey = IdeoApp.getStringData("register_American")

                mEmailAddress?.setText(IdeoApp.getStringData("register_Email"))
                mPasswordInput?.setText(Constants.currentPassword)
                // The birth extra is shown only when the stored value exists but is empty and the
                // extra has text. For example, a stored "" with an extra "01/02/1990" shows the
                // extra; any non-empty stored value wins.
                if ((birthKey != null && birthKey.length == 0) && (birth != null && birth.length > 0)) {
                    mDatePick?.setText(birth)
                } else {
                    mDatePick?.setText(birthKey)
                }
            }

            2 -> {
                mEmailAddress?.setText(IdeoApp.getStringData("register_Email"))
                var password = intent.getStringExtra("key_password")
                // The password extra is used only when no current password is held yet. It is then
                // stored in Constants.currentPassword, so onResume and the request both see it.
                if (Constants.currentPassword.isNullOrEmpty() && (password != null && password.length > 0)) {
                    mPasswordInput?.setText(password)
                    Constants.currentPassword = password
                } else {
                    mPasswordInput?.setText(Constants.currentPassword)
                }
                mDatePick?.setText(IdeoApp.getStringData("register_American"))
            }
        }

        // Focus moves to the field after the one that was just edited: 0 goes to password, 1 to
        // date, 2 to Continue, and anything else to email.
        when (signUpType) {
            0 -> {
                mPasswordInput?.requestFocus()
            }

            2 -> llContinue?.requestFocus()
            1 -> {
                mDatePick?.requestFocus()
            }

            else -> {
                mEmailAddress?.requestFocus()
            }
        }
    }


    /**
     * onResume runs after onCreate and after each return from a child screen. It refills all three
     * fields from storage and Constants.currentPassword, so the text shown matches what those hold
     * at that moment.
     */
    override fun onResume() {
        super.onResume()
        // TalkBackManager's status is reset each time the screen becomes active again.
        TalkBackManager.resetTalkBackStatus()

        mEmailAddress?.setText(IdeoApp.getStringData("register_Email"))
        mPasswordInput?.setText(Constants.currentPassword)
        mDatePick?.setText(IdeoApp.getStringData("register_American"))
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * finishActivity closes any child still open under REQUEST_CODE_SIGINUP_INPUT, then this
     * screen finishes as well.
     */
    override fun onBackPressed() {
        finishActivity(Constants.REQUEST_CODE_SIGINUP_INPUT)
        finish()
    }

    /**
     * REQUEST_CODE_SIGIN_UP is the code RegisterHandler uses to start ResendEmailActivity. When
     * that screen returns, with any result code, the input child and this screen are both closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.i("onActivityResult : $requestCode $resultCode");
        when (requestCode) {
            Constants.REQUEST_CODE_SIGIN_UP -> {
                finishActivity(Constants.REQUEST_CODE_SIGINUP_INPUT)
                Timber.i(
                    "onActivityResult ....   finish "
                            + Constants.REQUEST_CODE_SIGINUP_INPUT + " "
                )
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The field to highlight is chosen by comparing mErrorTextMsg with exact resource strings.
     * Changing one of those strings, or setting a message not listed here, leaves only the error
     * text shown with no highlight. The empty-email message from the Continue check is matched
     * together with the missing-username message.
     */
    fun setSignUpErrorState(error: Boolean) {
        if (error) {
            Timber.tag(TAG)
            Timber.d("setSignInErrorState mErrorTextMsg::%s", mErrorTextMsg)
            val isEmailRegistered =
                mErrorTextMsg == resources.getString(R.string.msg_user_register_email_already_exist)
            val isDuplicateSystem =
                mErrorTextMsg == resources.getString(R.string.msg_user_register_duplicate_user)
            val isUsernameNull =
                mErrorTextMsg == resources.getString(R.string.msg_user_register_username_can_not_be_null) ||
                    mErrorTextMsg == resources.getString(R.string.msg_user_register_email_address_not_be_null)
            val isPassWordNull =
                mErrorTextMsg == resources.getString(R.string.msg_user_register_password_can_not_be_null)
            val isBirthdayNull =
                mErrorTextMsg == resources.getString(R.string.msg_user_register_birthday_can_not_be_null)
            // highlightError marks the email and password fields, and highlightBirthday marks the
            // date field. Every branch that sets highlightError also sets highlightBirthday. For
            // example, the password-null message while the password field holds "abc" matches no
            // branch, so only the text appears.
            var highlightError = false
            var highlightBirthday = false
            if (isEmailRegistered || isDuplicateSystem) {
                highlightError = true
                highlightBirthday = true
            } else if (isUsernameNull && TextUtils.isEmpty(mEmailAddress?.getText())) {
                highlightError = true
                highlightBirthday = true
            } else if (isPassWordNull && TextUtils.isEmpty(mPasswordInput?.getText())) {
                highlightError = true
                highlightBirthday = true
            } else if (isBirthdayNull) {
                highlightBirthday = true
            }

            if (highlightError) {
                (mEmailAddress as TextView).setBackgroundResource(R.drawable.sign_edittext_error_shape)
                (mEmailAddress as TextView).setTextColor(resources.getColor(R.color.sign_error_textview_color))
                (mPasswordInput as TextView).setBackgroundResource(R.drawable.sign_edittext_error_shape)
                (mPasswordInput as TextView).setTextColor(resources.getColor(R.color.sign_error_textview_color))
            }
            if (highlightBirthday) {
                (mDatePick as TextView).setBackgroundResource(R.drawable.sign_edittext_error_shape)
                (mDatePick as TextView).setTextColor(resources.getColor(R.color.sign_error_textview_color))
            }

            // The message is shown even when no field was highlighted.
            mSignUpErrorTextView?.visibility = View.VISIBLE
            mSignUpErrorTextView?.text = mErrorTextMsg
        } else {
            (mEmailAddress as TextView).setBackgroundResource(R.drawable.sign_edittext_shape)
            (mPasswordInput as TextView).setBackgroundResource(R.drawable.sign_edittext_shape)
            (mDatePick as TextView).setBackgroundResource(R.drawable.sign_edittext_shape)
            (mEmailAddress as TextView).setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            (mPasswordInput as TextView).setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            (mDatePick as TextView).setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            mSignUpErrorTextView?.visibility = View.GONE
        }
    }

    /**
     * This handler is built on the main looper, so results from the IO coroutine touch views on
     * the UI thread. A new instance is created for each post.
     */
    inner class RegisterHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            var obj = msg.obj
            Timber.tag(TAG)
            Timber.i("handleMessage:result %s", obj)
            // msg.obj must be a Boolean, because the cast fails on anything else. Every sender in
            // this class posts true or false.
            if ((obj as Boolean)) {
                val homeIntent = Intent(IdeoApp.getContext(), ResendEmailActivity::class.java)
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Starting with REQUEST_CODE_SIGIN_UP makes the return land in onActivityResult,
                // which then finishes this screen.
                startActivityIfNeeded(homeIntent, Constants.REQUEST_CODE_SIGIN_UP)
            } else {
                // The false path relies on mErrorTextMsg having been set before the message was
                // posted.
                setSignUpErrorState(true)
            }
        }
    }

    companion object {
        @JvmStatic
        fun openAddressSignUp(a: AccountSignUpActivity, v: View) {
            with(a) {
            setSignUpErrorState(false)
            val passwordIntent = Intent(this, AddressSignUpActivity::class.java)
            passwordIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // key_type tells AddressSignUpActivity which field to edit. The request code lets
            // onBackPressed and onActivityResult close that screen.
            passwordIntent.putExtra("key_type", 0)
            startActivityIfNeeded(
                passwordIntent,
                Constants.REQUEST_CODE_SIGINUP_INPUT
            )
            }
        }
        @JvmStatic
        fun openAddressSignUpWithBirthday(a: AccountSignUpActivity, v: View) {
            with(a) {
            setSignUpErrorState(false)
            val registerIntent = Intent(this, AddressSignUpActivity::class.java)
            registerIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            registerIntent.putExtra("key_type", 1)

            // The stored birth value is passed only when it has text, so the child screen can
            // start with it.
            var birth = IdeoApp.getStringData("register_American")
            if (birth != null && birth.length > 0) {
                registerIntent.putExtra("key_birth", birth)
            }
            startActivityIfNeeded(
                registerIntent,
                Constants.REQUEST_CODE_SIGINUP_INPUT
            )
            }
        }
        @JvmStatic
        fun openAddressSignUpWithPassword(a: AccountSignUpActivity, v: View) {
            with(a) {
            setSignUpErrorState(false)
            // true only when the date field exists and is still empty
            Constants.isSetData = mDatePick?.text?.isEmpty() == true

            val dateIntent = Intent(this, AddressSignUpActivity::class.java)
            dateIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            dateIntent.putExtra("key_type", 2)
            // The password is passed only when it is non-empty. onCreate case 2 then uses
            // key_password only if no current password is set.
            if (Constants.currentPassword.length > 0) {
                dateIntent.putExtra("key_password", Constants.currentPassword)
            }
            startActivityIfNeeded(
                dateIntent,
                Constants.REQUEST_CODE_SIGINUP_INPUT
            )
            }
        }
        @JvmStatic
        fun validateAndRegister(a: AccountSignUpActivity, v: View) {
            // The label lets each empty-field check return from the whole run block. The checks
            // run in order email, password, date, and the first empty field stops everything else.
            a.run setOnClickListener@{
            mEmailAddress?.let {
                if (TextUtils.isEmpty(it.getText())) {
                    mErrorTextMsg =
                        getResources()
                            .getString(R.string.msg_user_register_email_address_not_be_null)
                    val msg: Message = Message.obtain()
                    msg.obj = false
                    // Local validation failures go through the same handler path as network
                    // failures, so setSignUpErrorState handles both kinds the same way. The empty
                    // field then gets focus.
                    RegisterHandler(getMainLooper()).sendMessage(msg)
                    it.requestFocus()
                    return@setOnClickListener
                }
            }
            mPasswordInput?.let {
                if (TextUtils.isEmpty(it.getText())) {
                    mErrorTextMsg =
                        getResources()
                            .getString(R.string.msg_user_register_password_can_not_be_null)
                    val msg: Message = Message.obtain()
                    msg.obj = false
                    RegisterHandler(getMainLooper()).sendMessage(msg)
                    it.requestFocus()
                    return@setOnClickListener
                }
            }
            mDatePick?.let {
                if (TextUtils.isEmpty(it.getText())) {
                    mErrorTextMsg =
                        getResources()
                            .getString(R.string.msg_user_register_birthday_can_not_be_null)
                    val msg: Message = Message.obtain()
                    msg.obj = false
                    RegisterHandler(getMainLooper()).sendMessage(msg)
                    it.requestFocus()
                    return@setOnClickListener
                }
            }
            // The scope carries IdeoApp.coroutineExceptionHandler. An exception thrown inside,
            // such as one from a !! on a missing stored value, goes to that handler, and in that
            // case nothing is posted to RegisterHandler.
            CoroutineScope(Dispatchers.IO + IdeoApp.coroutineExceptionHandler).launch {
                // When the public key cannot be prepared, the request is never sent. The
                // server-error message is shown instead.
                val result = if (IdeoApp.checkAndInitPubKey()) {
                    val encryptedPassWord =
                        Utils.encryptByRSAPublicKey(Constants.currentPassword)
                    // The email and birthday in the request are read from storage under
                    // register_Email and register_Birthday. They are not read from the TextViews.
                    val mailName: String =
                        IdeoApp.getStringData("register_Email")!!
                    val birthdayName: String =
                        IdeoApp.getStringData("register_Birthday")!!
                    var defaultUsername = IdeoApp.defaultUsername
                    // The substring starts at the "@", so the "@" and everything after it are
                    // kept. For example, "tv@box" becomes "@box", and a name with no "@" is sent
                    // unchanged.
                    if (defaultUsername.contains("@")) {
                        defaultUsername =
                            defaultUsername.substring(defaultUsername.indexOf("@"))
                    }
                    val signupRequest = SignupRequest(
                        mailName, encryptedPassWord, birthdayName,
                        defaultUsername, IdeoApp.getusernameforlog()
                    )
                    var resultResponse = NetworkUtils.ideoUserService
                        .registerSuspend(Constants.header, signupRequest)
                    // a 406 means the public key is stale: refresh it and retry once
                    if (!resultResponse.isSuccessful && resultResponse.code() == 406) {
                        val pubResult = NetworkUtils.ideoUserService.getPubKey()
                        // If fetching the key fails, the original 406 response stays in
                        // resultResponse and falls through to the error branch below.
                        // Constants.PUB_KEY may be set to null when the body has no key.
                        if (pubResult.isSuccessful) {
                            val publicKeyInfo: PublicKeyInfo? =
                                pubResult.body() as PublicKeyInfo?
                            Constants.PUB_KEY = publicKeyInfo?.publicKey

                            // encrypt the password again with the new key
                            val encryptedPassWord1 =
                                Utils.encryptByRSAPublicKey(
                                    IdeoApp.getStringData(
                                        "register_Password"
                                    )!!
                                )
                            val mailName1: String =
                                IdeoApp.getStringData("register_Email")!!
                            val birthdayName1: String =
                                IdeoApp.getStringData("register_Birthday")!!
                            var defaultUsername1 = IdeoApp.defaultUsername
                            if (defaultUsername1.contains("@")) {
                                defaultUsername1 =
                                    defaultUsername1.substring(
                                        defaultUsername1.indexOf("@")
                                    )
                            }
                            val signupRequest1 = SignupRequest(
                                mailName1, encryptedPassWord1, birthdayName1,
                                defaultUsername1, IdeoApp.getusernameforlog()
                            )
                            resultResponse =
                                NetworkUtils.ideoUserService.registerSuspend(
                                    Constants.header, signupRequest1
                                )
                            Timber.d("account sign up pub key updated ,retry get")
                        }
                    }
                    // Either the first response or the retried one becomes result. Only one retry
                    // is ever made.
                    resultResponse
                } else {
                    val msg: Message =
                        Message.obtain()
                    mErrorTextMsg =
                        applicationContext.resources
                            .getString(R.string.msg_user_register_server_error)
                    Timber.tag(TAG)
                    Timber.e("sign up,get pub fail! ")
                    msg.obj = false
                    RegisterHandler(mainLooper)
                        .sendMessage(msg)
                    // This return leaves the launch block, which skips the shared result post at
                    // the end.
                    return@launch
                }

                if (result.isSuccessful) {
                    // After a successful sign-up, the held password and the stored
                    // register_American value are cleared, so later visits start blank.
                    Constants.currentPassword = ""
                    IdeoApp.writeString("register_American", "")
                    Timber.tag(TAG)
                    Timber.i("initTextview: signUp successful")
                } else {
                    var errorResponse: String = ""
                    result.errorBody()?.let {
                        // string() reads the error body. With no body, errorResponse stays empty;
                        // Gson then returns null for an empty string, and the generic server error
                        // is used.
                        errorResponse = it.string()
                    }
                    val loginErrorResponse: SignErrorResponse? =
                        Gson().fromJson(
                            errorResponse,
                            SignErrorResponse::class.java
                        )
                    val errorMsg = loginErrorResponse?.getErrorMessage()
                    if (TextUtils.isEmpty(errorMsg)) {
                        mErrorTextMsg =
                            applicationContext.resources
                                .getString(R.string.msg_user_register_server_error)
                    } else {
                        // A non-empty server message is mapped by AccountManager.getSignUpErrorMsg
                        // to the text shown to the user.
                        mErrorTextMsg =
                            AccountManager.getSignUpErrorMsg(
                                applicationContext,
                                errorMsg
                            )
                    }
                    Timber.tag(TAG)
                    Timber.i(
                        "loginErrorResponse, errorJson " + errorMsg + " , textMsg: "
                                + mErrorTextMsg
                    )
                }
                val msg: Message = Message.obtain()
                // One message carries both outcomes: true opens ResendEmailActivity, and false
                // shows the mErrorTextMsg set above.
                msg.obj = result.isSuccessful
                RegisterHandler(mainLooper)
                    .sendMessage(msg)
            }
            }
        }
        @JvmStatic
        fun openEmailInput(a: AccountSignUpActivity, v: View) {
            with(a) {
            // No request code is used here, so this screen stays in the stack and is not closed by
            // onActivityResult.
            val emailIntent = Intent(this, EmailInputActivity::class.java)
            emailIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(emailIntent)
            }
        }
        @JvmStatic
        fun openPrivacyPolicy(a: AccountSignUpActivity, v: View) {
            with(a) {
            // WebViewActivity receives the page address under the "key_type" extra.
            val mIntent = Intent(this, WebViewActivity::class.java)
            mIntent.putExtra(
                "key_type",
                "https://cdn.example/policy/Personal+Information+We+Collect+About+You.html"
            )
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent)
            }
        }
        @JvmStatic
        fun openTermsOfUse(a: AccountSignUpActivity, v: View) {
            with(a) {
            // This works the same way as openPrivacyPolicy but passes the terms-of-use page
            // address.
            val mIntent = Intent(this, WebViewActivity::class.java)
            mIntent.putExtra(
                "key_type",
                "https://cdn.example/policy/Terms+of+Use+Services.html"
            )
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent)
            }
        }
        @JvmStatic
        fun openPrivacyPolicyFromCreate(a: AccountSignUpActivity, v: View) {
            with(a) {
            // This matches openPrivacyPolicy step for step. onCreate binds it to the privacy view.
            val mIntent = Intent(this, WebViewActivity::class.java)
            mIntent.putExtra(
                "key_type",
                "https://cdn.example/policy/Personal+Information+We+Collect+About+You.html"
            )
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent)
            }
        }
        @JvmStatic
        fun openTermsOfUseFromCreate(a: AccountSignUpActivity, v: View) {
            with(a) {
            // This matches openTermsOfUse step for step. onCreate binds it to the terms view.
            val mIntent = Intent(this, WebViewActivity::class.java)
            mIntent.putExtra(
                "key_type",
                "https://cdn.example/policy/Terms+of+Use+Services.html"
            )
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent)
            }
        }
    }
}
