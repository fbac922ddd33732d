/*
 * Runs one step of a three-step sign-up flow. The step comes from the "key_type" extra: 0 collects
 * an email address, 1 a password and 2 a birth date, all in the same register_input field; any
 * other value binds nothing. On Continue, each step validates its input and, on failure, shows a
 * message through setSignUpErrorState. On success it saves the value with IdeoApp.writeString,
 * starts AccountSignUpActivity with "key_register" set to the same step number, and finishes.
 * Values saved earlier are read back in onCreate to prefill the field. The companion functions
 * hold the listener logic and reach into the activity's private fields, so onCreate must bind
 * those fields before any listener fires.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity
import java.util.regex.Pattern
import timber.log.Timber

/**
 * Each instance binds only one of mEmailAddress, mPasswordInput and mDatePick, all to the same
 * view; only onCreate assigns them, so the other two stay null for the life of the activity.
 */
class AddressSignUpActivity : AbsAccountActivity() {
    /**
     * Tag handed to Timber in onCreate.
     */
    private var TAG = "AddressSignUpActivity"
    private var mPasswordInput: EditText? = null
    private var mEmailAddress: EditText? = null
    private var llContinue: TextView? = null
    private var term: TextView? = null
    private var privacy: TextView? = null
    private var mDatePick: EditText? = null
    private var mSignUpErrorTextView: TextView? = null

    /**
     * Last error message shown. setSignUpErrorState compares it with resource strings to decide
     * which field to mark, so it must be set before that method is called with true.
     */
    private var mErrorTextMsg: String = ""

    /**
     * 判断是否是邮箱
     */
    private fun emailFormat(email: String): Boolean {
        val regEx1 = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
        val pattern = Pattern.compile(regEx1)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }


    /**
     * Reached from Continue and from the PickDateListener callback in step 2. Both times are
     * converted to Int and subtracted, and a difference of 180000 or more passes. For example,
     * 500000 and 320000 pass, while 500000 and 320001 show IsEighteenYearDialog and leave this
     * screen open.
     */
    fun birthInputDone(intentPswStr: String?) {
        // Drops characters at or below ' ' from both ends. For "  ab ", start moves to 2, end
        // moves from 4 to 3 and stops on 'b', giving "ab". An all-blank string pushes start past
        // end and gives "".
        fun String.trimEdge(): String {
            if (isEmpty()) return this
            var start = 0
            var end = length - 1
            var padStart = true
            while (start <= end) {
                val match = (if (padStart) this[start] else this[end]) <= ' '
                if (padStart) {
                    if (!match) padStart = false else start++
                } else {
                    if (!match) break else end--
                }
            }
            return subSequence(start, end + 1).toString()
        }
        //验证是否大于18岁
        if (Utils.getCurrentTime().toInt() - Constants.selectTime.toInt() >= 180000) {
            // The trimmed date is saved under the key that onCreate reads for prefill, so
            // returning to this step shows it.
            val datePick: String = mDatePick?.text.toString().trimEdge()
            IdeoApp.writeString("register_American", datePick)
            val intent = Intent(this, AccountSignUpActivity::class.java)
            intent.putExtra("key_register", 2)
            // The password is forwarded only when non-empty; in step 2 it comes from the
            // "key_password" extra.
            if (intentPswStr != null && intentPswStr.isNotEmpty()) {
                intent.putExtra("key_password", intentPswStr)
            }
            // With CLEAR_TOP, if an AccountSignUpActivity is already in the task, the activities
            // above it are closed and it receives this intent instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        } else {
            val dialog = IsEighteenYearDialog(this)
            dialog.show()
        }
    }

    /**
     * Uses the view's window token, so the view must be attached. HIDE_NOT_ALWAYS leaves the
     * keyboard up if it was shown explicitly.
     */
    private fun hideSoftWare(context: Context, view: View) {
        val manager: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(
                view.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    private fun setSignUpErrorState(isError: Boolean) {
        if (isError) {
            // The field is chosen by comparing message text. A message other than these four shows
            // the text but marks no field.
            if (mErrorTextMsg == resources.getString(R.string.msg_user_register_input_username_can_not_be_null) || mErrorTextMsg == resources.getString(
                            R.string.msg_user_register_please_provide_a_valid_email_address
                    )
            ) {
                // Only onEmailNextClick sets the email messages, and it is wired only in step 0,
                // where mEmailAddress is bound.
                mEmailAddress!!.setBackgroundResource(R.drawable.sign_edittext_error_shape)
                mEmailAddress!!.setTextColor(resources.getColor(R.color.sign_error_textview_color))
            } else if (mErrorTextMsg == resources.getString(R.string.msg_user_register_input_password_can_not_be_null) || mErrorTextMsg == resources.getString(R.string.msg_user_register_password_format_error)) {
                // The format message is left-aligned and the empty-password message centred. The
                // clear branch below leaves gravity unchanged.
                mSignUpErrorTextView!!.gravity = if (mErrorTextMsg == resources.getString(R.string.msg_user_register_password_format_error)) Gravity.LEFT else Gravity.CENTER
                mPasswordInput!!.setBackgroundResource(R.drawable.sign_edittext_error_shape)
                mPasswordInput!!.setTextColor(resources.getColor(R.color.sign_error_textview_color))
            }
            mSignUpErrorTextView?.visibility = View.VISIBLE
            mSignUpErrorTextView?.text = mErrorTextMsg
        } else {
            // The null checks matter because the key listeners call this in a step where the other
            // field was never bound.
            if (mEmailAddress != null) {
                mEmailAddress!!.setBackgroundResource(R.drawable.sign_edittext_shape)
                mEmailAddress!!.setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            }
            if (mPasswordInput != null) {
                mPasswordInput!!.setBackgroundResource(R.drawable.sign_edittext_shape)
                mPasswordInput!!.setTextColor(resources.getColor(R.color.sign_normal_textview_color))
            }
            mSignUpErrorTextView?.visibility = View.GONE
        }
    }

    //验证密码格式是否正确
    private fun validatePassword(string: String): Boolean {
        // The lookaheads reject strings made only of lowercase letters, only uppercase, only
        // digits or only symbols; the class then allows 8 to 20 characters. "abcdefgh" fails,
        // "Abcdefg1" passes and "Abc1" fails on length.
        val reg = "^(?![a-z]+$)(?![A-Z]+$)(?![0-9]+$)(?![\\W_]+$)[a-zA-Z0-9\\W_]{8,20}$"
        return Pattern.matches(reg, string)
    }

    @SuppressLint("MissingInflatedId", "SimpleDateFormat", "SetTextI18n", "CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One layout serves all three steps; the when below decides what register_input becomes.
        setContentView(R.layout.register_jump)
        mSignUpErrorTextView =
                findViewById(R.id.sign_up_jump_error_textview)
        // A Timber tag set this way applies only to the next log call.
        val logger = Timber.Forest
        logger.tag(TAG)
        logger.i(
                "onCreate:intent %s", intent.getIntExtra(
                "key_type",
                0
        )
        )
        llContinue = findViewById(R.id.continue_textview_register)
        // The selected state follows focus, so Continue looks selected while focused.
        llContinue?.setOnFocusChangeListener { view, hasFocus -> onContinueFocusChange(view, hasFocus) }
        term = findViewById(R.id.tv_term_of_use)
        privacy = findViewById(R.id.tv_privacy_button)
        privacy?.setOnClickListener { view -> onPrivacyClick(this, view) }
        term?.setOnClickListener { view -> onTermsClick(this, view) }
        val mail = IdeoApp.getStringData("register_Email")
        // These are the keys the Continue handlers write, so each step is prefilled with the last
        // accepted value.
        val pass = IdeoApp.getStringData("register_Password")
        val birth = IdeoApp.getStringData("register_American")
        when (intent.getIntExtra(
                "key_type",
                0
        )) {
            0 -> {
                mEmailAddress = findViewById(R.id.register_input)
                // Pressing centre or Enter clears any error styling before the key is handled as
                // usual.
                mEmailAddress!!.setOnKeyListener { v, keyCode, event -> onEmailKey(this, v, keyCode, event) }
                mEmailAddress?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                if (mail != null && !TextUtils.isEmpty(mail)) {
                    mEmailAddress?.setText(mail)
                }
                // UNSPECIFIED and NONE only hide the keyboard and return false, leaving default
                // handling in place.
                mEmailAddress?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                    if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NONE) {
                        hideSoftWare(this, v)
                    }
                    // NEXT runs the same path as pressing Continue. Returning true consumes the
                    // action, so the default NEXT handling does not run.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        llContinue?.performClick()
                        hideSoftWare(this, v)
                        return@setOnEditorActionListener true
                    }
                    false
                }
                llContinue?.setOnClickListener { view -> onEmailNextClick(this, view) }
            }

            1 -> {
                mPasswordInput = findViewById(R.id.register_input)
                mPasswordInput!!.setOnKeyListener { v, keyCode, event -> onPasswordKey(this, v, keyCode, event) }
                mPasswordInput?.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                mPasswordInput?.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                mPasswordInput?.hint = "Password"
                // Read here and only passed on: onPasswordNextClick forwards it to the next screen
                // when non-empty.
                val intentBirth = intent.getStringExtra("key_birth")
                if (pass != null && !TextUtils.isEmpty(pass)) {
                    mPasswordInput?.setText(pass)
                }
                mPasswordInput?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                    if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NONE) {
                        hideSoftWare(this, v)
                    }
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        llContinue?.performClick()
                        hideSoftWare(this, v)
                        return@setOnEditorActionListener true
                    }
                    false
                }
                // Continue validates the password and forwards the birth extra.
                llContinue?.setOnClickListener { view -> onPasswordNextClick(this, intentBirth, view) }
            }

            2 -> {
                mDatePick = findViewById(R.id.register_input)
                mDatePick?.inputType = InputType.TYPE_DATETIME_VARIATION_DATE
                // The keyboard stays hidden for this step; input goes through the click handler
                // below.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                mDatePick?.hint = "Birth"

                val password =
                        intent.getStringExtra("key_password")
                // Logged after the tag from above has been used, so this line goes out without it.
                logger.i("use birth: $birth")
                if (birth != null && !TextUtils.isEmpty(birth)) {
                    mDatePick?.setText(birth)
                }
                // The first click runs onBirthPickSetup, which replaces this listener with a
                // PickDateListener.
                mDatePick?.setOnClickListener { view ->
                    onBirthPickSetup(
                            this,
                            password,
                            view
                    )
                }
                // This click swaps the listener at once, and onBirthPickSetup then clicks again.
                // As a result, PickDateListener handles a click as soon as the screen opens,
                // without user input.
                mDatePick?.performClick()
                // Continue runs the same age check as the PickDateListener callback.
                llContinue?.setOnClickListener { view -> onBirthContinueClick(this, password, view) }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including after WebViewActivity closes.
        TalkBackManager.resetTalkBackStatus()
    }

    companion object {
        @JvmStatic fun onEmailNextClick(activity: AddressSignUpActivity, view: View) {
            // Same edge trim as trimEdge, applied to the email text.
            val trimmed: String = activity.mEmailAddress?.text.toString().let { src ->
                if (src.isEmpty()) return@let src
                var start = 0
                var end = src.length - 1
                var padStart = true
                while (start <= end) {
                    val match = (if (padStart) src[start] else src[end]) <= ' '
                    if (padStart) {
                        if (!match) padStart = false else start++
                    } else {
                        if (!match) break else end--
                    }
                }
                src.subSequence(start, end + 1).toString()
            }

            // A blank entry gets the "can not be null" message, which setSignUpErrorState maps to
            // the email field.
            if (trimmed == "" || TextUtils.isEmpty(trimmed)) {
                activity.mErrorTextMsg =
                        activity.resources.getString(R.string.msg_user_register_input_username_can_not_be_null)
                activity.setSignUpErrorState(true)
                return
            }

            // The length limit applies after trimming. A 32-character address that fits the
            // pattern still gets the invalid-email message.
            if (activity.emailFormat(trimmed) && trimmed.length <= 31) {
                val intent = Intent(activity, AccountSignUpActivity::class.java)
                // Saved under two keys; onCreate reads back only "register_Email" for prefill.
                IdeoApp.writeString("register_Email", trimmed)
                IdeoApp.writeString("sign_email_address", trimmed)
                intent.putExtra("key_register", 0)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
                activity.finish()
            } else {
                activity.mErrorTextMsg =
                        activity.resources.getString(R.string.msg_user_register_please_provide_a_valid_email_address)
                activity.setSignUpErrorState(true)
            }
        }

        /**
         * Passes the page address under "key_type" and does not finish, so Back returns to this
         * step with its input intact.
         */
        private fun onTermsClick(activity: AddressSignUpActivity, view: View) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(
                    "key_type",
                    "https://policy-cdn.example/_policy/Terms+of+Use+Serivces.html"
            )
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }

        private fun onPrivacyClick(activity: AddressSignUpActivity, view: View) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(
                    "key_type",
                    "https://policy-cdn.example/_policy/Personal+Information+We+Collect+About+You.html"
            )
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }

        @JvmStatic fun onContinueFocusChange(view: View, hasFocus: Boolean) {
            // Mirrors focus into the selected state so the view's look follows focus.
            view.isSelected = hasFocus
        }

        /**
         * Checks run in order: empty first, then length and pattern. Only the first failure is
         * shown.
         */
        @JvmStatic fun onPasswordNextClick(activity: AddressSignUpActivity, intentBirth: String?, view: View) {
            val trimmed: String = activity.mPasswordInput?.text.toString().let { src ->
                if (src.isEmpty()) return@let src
                var start = 0
                var end = src.length - 1
                var padStart = true
                while (start <= end) {
                    val match = (if (padStart) src[start] else src[end]) <= ' '
                    if (padStart) {
                        if (!match) padStart = false else start++
                    } else {
                        if (!match) break else end--
                    }
                }
                src.subSequence(start, end + 1).toString()
            }

            if (trimmed == "" || TextUtils.isEmpty(trimmed)) {
                activity.mErrorTextMsg =
                        activity.resources.getString(R.string.msg_user_register_input_password_can_not_be_null)
                activity.setSignUpErrorState(true)
                return
            }

            // Examples: "Abcdefg" fails on length, "abcdefgh" fails the pattern, and "Abcdefg1"
            // passes on to the next screen.
            if (trimmed.length < 8 ||
                trimmed.length > 20 ||
                !activity.validatePassword(trimmed)
            ) {
                activity.mErrorTextMsg =
                        activity.resources.getString(R.string.msg_user_register_password_format_error)
                activity.setSignUpErrorState(true)
                return
            }

            val intent = Intent(activity, AccountSignUpActivity::class.java)
            // The password travels as an extra and is also stored, for the sign-up retry after a
            // key refresh. Unlike mode 2, birth is forwarded only when non-empty.
            IdeoApp.writeString("register_Password", trimmed)
            intent.putExtra("register_Password", trimmed)
            // Step number 1 tells AccountSignUpActivity which value arrived.
            intent.putExtra("key_register", 1)
            if (intentBirth != null && intentBirth.isNotEmpty()) {
                intent.putExtra("key_birth", intentBirth)
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            activity.finish()
        }

        @JvmStatic fun onEmailKey(
                activity: AddressSignUpActivity,
                v: View,
                keyCode: Int,
                event: KeyEvent?
        ): Boolean {
            // Only the error styling is reset; the key still reaches the field's normal handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.setSignUpErrorState(false)
            }
            // Returning false leaves the key unconsumed.
            return false
        }

        @JvmStatic fun onPasswordKey(
                activity: AddressSignUpActivity,
                v: View,
                keyCode: Int,
                event: KeyEvent?
        ): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.setSignUpErrorState(false)
            }
            return false
        }

        /**
         * The password here is the "key_password" extra read in step 2.
         */
        private fun onBirthContinueClick(activity: AddressSignUpActivity, password: String?, view: View) {
            activity.birthInputDone(password)
        }

        private fun onBirthPickSetup(activity: AddressSignUpActivity, password: String?, view: View) {
            val callback: () -> Unit = { activity.birthInputDone(password) }
            // An empty or missing password is replaced by the literal "null" string before
            // reaching PickDateListener.
            if (password != null && password.length > 0) {
                activity.mDatePick?.setOnClickListener(
                        PickDateListener(activity, activity.mDatePick!!, password, callback)
                )
            } else {
                activity.mDatePick?.setOnClickListener(
                        PickDateListener(activity, activity.mDatePick!!, "null", callback)
                )
            }
            // Clicking again lets the newly installed PickDateListener handle the same tap that
            // set it up.
            activity.mDatePick?.performClick()
        }
    }
}
