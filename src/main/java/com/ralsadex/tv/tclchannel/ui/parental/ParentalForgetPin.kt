/*
 * Lets a user recover a parental PIN by having a reset PIN emailed and then typing it on an
 * on-screen keypad. On creation it makes a random six-digit code, derives a four-digit reset PIN
 * from that code's hash, and asks the user service to email the PIN. Keypad clicks feed digits
 * into a PasswordEditText. When the field is full, the hash of the entry is compared with the hash
 * of the derived PIN, and a match stores the hash and opens MainActivity. Resending disables the
 * button for sixty seconds while a Timer counts down on the UI thread, and network results come
 * back to the main looper through RegisterHandler as toasts.
 */
package com.ralsadex.tv.tclchannel.ui.parental

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.SendTempPinRequest
import com.ralsadex.tv.tclchannel.network.model.user.SignErrorResponse
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.components.CustomNavigationMenu
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager

import com.google.gson.Gson

import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask

import kotlin.random.asKotlinRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ParentalForgetPin : Activity(), View.OnClickListener,
    PasswordEditText.PasswordFullListener {

    private var TAG = "ParentalForgetPin"
    private var mKeyBoardView: LinearLayout? = null
    var mPasswordConfirmEditText: PasswordEditText? = null
    private var mResendView: TextView? = null
    private var timerTask: TimerTask? = null
    private var countTimer: Timer? = null
    var resetPinBinding: String? = null
    var confirmPassword: String? = null
    var mErrorTap: TextView? = null
    var mCountDownTime: TextView? = null
    private var mErrorTextMsg = ""
    private var delay60Handler: Handler? = null
    private var performFocus: TextView? = null
    private var tv: TextView? = null
    private var randomPassword: String? = null

    private var sh: SharedHelper? = null

    /**
     * Turns a background send result into a toast on the looper it was built with, so msg.obj must
     * be a Boolean. Success shows fixed text and failure shows the message captured by
     * requestSendPin. A failure with no captured message returns early and shows nothing.
     */
    inner class RegisterHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val isSuccess = msg.obj as Boolean
            val str = if (isSuccess) {
                "PIN code send success"
            } else if (mErrorTextMsg.isNotEmpty()) {
                mErrorTextMsg
            } else {
                return
            }
            Utils.showToast(str!!)
        }
    }

    /**
     * Cancels any earlier task and timer before scheduling a new one, so repeated resends don't
     * stack countdowns. The task first fires after one second and then every second, each tick
     * posting to the UI thread. Starting from 61, the first tick shows "60 s". Once the count
     * drops below zero, the label is hidden, this timer is cancelled, and the count is set back to
     * 60.
     */
    private fun countDownTimer() {
        var time = 61
        timerTask?.cancel()
        countTimer?.cancel()
        val timer = Timer()
        countTimer = timer
        timerTask = object : TimerTask() {
            @SuppressLint("SetTextI18n")
            override fun run() = runOnUiThread {
                time--
                if (time < 0) {
                    mCountDownTime?.visibility = View.INVISIBLE
                    timer.cancel()
                    time = 60
                }
                mCountDownTime?.text = "$time s"
            }
        }
        timer.schedule(timerTask, 1000, 1000)
    }


    /**
     * Stops the countdown and drops the pending sixty-second re-enable, so neither runs against
     * views after the activity is gone.
     */
    public override fun onDestroy() {
        super.onDestroy()
        timerTask?.cancel()
        countTimer?.cancel()
        delay60Handler?.removeCallbacksAndMessages(null)
    }

    public override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()

    }

    /**
     * Must run after setContentView, because every view is found by id. The reset PIN is derived
     * before requestSendPin so the first request already carries it, and the keypad and completion
     * listeners are attached afterwards.
     */
    private fun initBoard() {
        mKeyBoardView = findViewById(R.id.left_input_forget)
        mPasswordConfirmEditText = findViewById(R.id.edit_box)
        sideMenu = findViewById(R.id.nav_fragment)
        favIcon = sideMenu?.findViewById(R.id.favorite_layout)
        mResendView = findViewById(R.id.resend_new_pin)
        mErrorTap = findViewById(R.id.error_tap)
        mCountDownTime = findViewById(R.id.countDownTime)
        mPasswordConfirmEditText?.setPasswordFullListener(this)
        setItemClickListener(mKeyBoardView!!)
        performFocus = findViewById(R.id.num5)
        tv = findViewById(R.id.color_text)

        val str1 = this.resources.getString(R.string.resend_new_number)
        val str2 = this.resources.getString(R.string.temporary_pin_code)
        val s = getRandomCode()
        // Only this MD5 of the code is kept, not the six digits themselves; the PIN that is
        // emailed and checked comes from this hash.
        randomPassword = Md5Encoder.getMD5(s)

        var emailAddressStr = IdeoApp.getStringData("sign_email_address")
        // A missing or empty stored address falls back to a fixed placeholder, and
        // Utils.getSecurityEmail masks it before it is shown in the prompt text.
        if (emailAddressStr == null || TextUtils.isEmpty(emailAddressStr)) {
            emailAddressStr = "username@gmail.com"
        }
        tv?.text = Html.fromHtml(
            StringBuilder(str1)
                .append(
                    String.format(
                        getString(R.string.forget_pin_number_random), Utils.getSecurityEmail(
                            emailAddressStr
                        )
                    ) + str2
                )
                .toString()
        )

        // The reset PIN is the first four digits of the reversed MD5 of the
        // first six characters of the reversed hashed random code.
        var loginResetPinEmail = randomPassword?.let {
            StringBuilder(
                it
            ).reverse()
        }?.toString()?.substring(0, 6)
        loginResetPinEmail = Md5Encoder.getMD5(loginResetPinEmail!!)
        loginResetPinEmail = loginResetPinEmail?.let { StringBuilder(it).reverse().toString() }
        if (loginResetPinEmail != null) {
            val numberBuilder = StringBuilder()
            // Keeps only the digit characters of the reversed hash, in order. For example, a
            // reversed hash beginning "a3f9c0e72" yields "39072…", so the PIN becomes "3907".
            for (i in loginResetPinEmail) {
                if (i.isDigit()) {
                    numberBuilder.append(i)
                }
            }
            loginResetPinEmail = numberBuilder.toString()
            // Needs at least four digits in the 32-character hex hash; with fewer, substring
            // throws StringIndexOutOfBoundsException.
            loginResetPinEmail = loginResetPinEmail.substring(0, 4)
        }
        resetPinBinding = loginResetPinEmail

        sh =
            SharedHelper()
        performFocus?.requestFocus()
        requestSendPin()
        initOnClick()
        inputComplete()
        refreshMenu()
        mPasswordConfirmEditText?.enableFocusBorder(true)

        oneViewFocusChanged()
    }

    private var sideMenu: CustomNavigationMenu? = null
    private var favIcon: LinearLayoutCompat? = null
    /**
     * Hides the favorites entry of the side menu in kids mode and shows it otherwise; does nothing
     * if the menu has no such layout.
     */
    private fun refreshMenu() {
        if (favIcon == null) return
        favIcon!!.visibility = if (DeviceProfile.kidsMode) View.GONE else View.VISIBLE
    }

    /**
     * Tells the edit field whether the keypad's delete key holds focus, by switching its delete
     * mode on when focus arrives and off when it leaves.
     */
    private fun oneViewFocusChanged() {
        val backSpace =
            mKeyBoardView?.findViewById<View>(com.ralsadex.tv.plus.R.id.delete)
        backSpace?.setOnFocusChangeListener { v, hasFocus ->
            Timber.d("setOnFocus lister:  hasFocus: $hasFocus")
            if (hasFocus) {
                mPasswordConfirmEditText?.updateDeleteMode(true)
            } else {
                mPasswordConfirmEditText?.updateDeleteMode(false)
            }
        }
    }

    private fun initOnClick() {
        // Shows the countdown, blocks further taps, and re-enables them after 60000 ms through one
        // lazily created main-looper handler. It then restarts the countdown and sends the request
        // again. The same resetPinBinding is resent; no new code is generated.
        mResendView?.setOnClickListener {
            mCountDownTime?.visibility = View.VISIBLE
            mResendView!!.isClickable = false
            if(delay60Handler == null){
                delay60Handler = Handler(Looper.getMainLooper())
            }
            delay60Handler?.postDelayed({
                enableResendClick()
            }, 60000)
            countDownTimer()
            requestSendPin()
        }
    }

    private fun enableResendClick() {
        mResendView!!.isClickable = true
    }

    /**
     * A match writes the hash under "md5_password" and opens MainActivity as single-top with
     * "key_account" set to "true". A mismatch shows the error, colours the line, clears the entry,
     * and restores the line colour after one second.
     */
    private fun inputComplete() {
        mPasswordConfirmEditText?.setPasswordFullListener(object :
            PasswordEditText.PasswordFullListener {
            override fun passwordFull(str: String?) {
                // A null string leaves confirmPassword at its previous value, so the comparison
                // below then uses the last full entry.
                str?.let { confirmPassword = Md5Encoder.getMD5(it) }
                if (confirmPassword == Md5Encoder.getMD5(resetPinBinding!!)) {
                    Utils.writeToAWS("md5_password", confirmPassword!!)
                    val mainActivity = Intent(IdeoApp.getContext(), MainActivity()::class.java)
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                    mainActivity.putExtra(
                        "key_account",
                        "true"
                    )
                    startActivity(mainActivity)
                    Utils.showToast(getString(R.string.reset_success_pin))
                } else {
                    mErrorTap?.visibility = View.VISIBLE
                    mPasswordConfirmEditText?.setLineColor()
                    Handler(
                        android.os.Looper.getMainLooper()
                    ).postDelayed({
                        resetPasswordLine()
                    }, 1000)
                    mPasswordConfirmEditText!!.clearPassword()
                }
            }
        })
    }

    private fun restorePasswordMode() {
        mPasswordConfirmEditText?.setPasswordMode(true)
        mPasswordConfirmEditText?.invalidate()
    }

    private fun resetPasswordLine() {
        mPasswordConfirmEditText?.resetLineColor()
    }

    /**
     * Runs on the IO dispatcher and requires a stored sign-in email, since !! throws when it is
     * absent. The same address fills both email slots of the request. On an error response, the
     * JSON body is parsed with Gson for its errorMessage, falling back to the HTTP status message.
     * That text is set before the result message is sent, so RegisterHandler sees it.
     */
    private fun requestSendPin() {
        CoroutineScope(Dispatchers.IO + IdeoApp.getCoroutineExceptionHandler()).launch {
            val emailAddress = IdeoApp.getStringData("sign_email_address")!!
            val emailRequest = SendTempPinRequest(
                emailAddress,
                resetPinBinding.toString(),
                emailAddress
            )

            val service = NetworkUtils.ideoUserService
            val response = service.requestSendPinToEmail(request = emailRequest)

            if (!response.isSuccessful) {
                val errorString = response.errorBody()?.string()
                val signErrorResponse = Gson().fromJson(
                    errorString,
                    SignErrorResponse::class.java
                ) as? SignErrorResponse
                mErrorTextMsg = signErrorResponse?.errorMessage ?: response.message()
            }
            val msg = Message.obtain()
            msg.obj = response.isSuccessful
            // The result is shown on the main thread
            RegisterHandler(mainLooper).sendMessage(msg)
        }
    }

    /**
     * Walks the whole view tree. Every view gets the key listener for press feedback, but only
     * leaf views get this activity as click listener, so container layouts never act as keys.
     */
    private fun setItemClickListener(view: View) {
        view.setOnKeyListener { v, keyCode, event -> onItemKey(v, keyCode, event) }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val childAt: View = view.getChildAt(i)
                setItemClickListener(childAt)
            }
        } else {
            view.setOnClickListener(this)
        }
    }

    @SuppressLint("ResourceAsColor")
    override fun onClick(v: View) {
        Timber.tag(TAG)
        Timber.i("onClick: is click%s", mPasswordConfirmEditText?.getInputContent())
        if (v is TextView) {
            val replace: String = v.text.toString().trim { it <= ' ' }
            mPasswordConfirmEditText!!.addPassword(replace)
        }
        if (v is ImageView) {
            mPasswordConfirmEditText?.setDeleteMode(true)
            mPasswordConfirmEditText!!.deletePassword()
        }
        Handler(Looper.getMainLooper()).postDelayed(
            {
                restorePasswordMode()
            },
            500
        )
        mPasswordConfirmEditText?.let {
            val limit = if (it.isDeleteMode()) 4 else 3
            if (it.text.length <= limit) {
                mPasswordConfirmEditText?.enableFocusBorder(true)
            } else {
                mPasswordConfirmEditText?.enableFocusBorder(true)
            }
        }
    }

    /**
     * Swaps the key's background to the pressed drawable on DPAD_CENTER down and back on up. It
     * always returns false, so the event keeps its default handling and the key's click still
     * fires.
     */
    fun onItemKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                return false
            }
            Timber.tag(TAG)
            Timber.i("onClick: is event.action%s", keyEvent.action)
            view.background = resources.getDrawable(R.drawable.button_press_state)
        } else if (keyEvent.action != KeyEvent.ACTION_UP) {
            return false
        } else {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                return false
            }
            Timber.tag(TAG)
            Timber.i("onClick: is ACTION_UP%s", keyEvent.action)
            view.background = resources.getDrawable(R.drawable.button_background)
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.parental_forget_pin)
        initBoard()

    }

    override fun passwordFull(str: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Builds six independent digits from 0 to 9 using SecureRandom. Because the result is a
     * string, leading zeros are kept, e.g. "042917".
     */
    private fun getRandomCode() = buildString {
        val random = SecureRandom().asKotlinRandom()
        repeat(6) { append((0..9).random(random)) }
    }
}
