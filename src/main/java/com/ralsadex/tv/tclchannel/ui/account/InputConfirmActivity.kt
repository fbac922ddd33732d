/*
 * Collects either an email address or a password on one input screen, chosen by the integer
 * "key_type" extra, checks it and forwards it to EmailInputActivity. In forget-password mode it
 * sends a password-reset request instead. onCreate binds the single EditText to mEmailAddress or
 * to mPasswordInput, so for a given launch the other field stays null. Click handlers set
 * mErrorTextMsg and then call setSignUpErrorState, which picks the field to highlight by matching
 * that message. doForgetpassword makes the network call on an IO coroutine and switches to Main
 * before it touches views or dialogs.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.CommErrorResp
import com.ralsadex.tv.tclchannel.network.model.user.RecoverPasswordRequest
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity
import com.google.gson.Gson
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

class InputConfirmActivity : Activity() {

 private var mEmailAddress: EditText? = null

 private var mPasswordInput: EditText? = null

 private var mSignInErrorTextView: TextView? = null
 private var privacy:TextView? = null
 private var term: TextView? = null

 // Log tag
 private var TAG = "ConfirmActivity"

 /**
  * Must be assigned before setSignUpErrorState(true), because that method chooses which field to
  * highlight by comparing this text with string resources.
  */
 var mErrorTextMsg = ""

 private var addressText: String? = ""

 // 发密码邮件后点击重新发邮件弹窗
 internal fun showNoticieDialog(
  ctx: CharSequence? = null,
  needCountdownRsend: Boolean = false,
  setCanceledOnTouchOutside: Boolean = false
 ) {
  // The reset result can arrive from the coroutine after the activity has closed, and showing a
  // dialog on a finishing or destroyed activity fails.
  if (isFinishing || isDestroyed) return
  val noticeDialog = CommNoticeDialog(this)
  // The third parameter is passed to setCancelable, so it controls whether the back key can close
  // the dialog, not only outside touches.
  noticeDialog.setCancelable(setCanceledOnTouchOutside)
  noticeDialog.setContentView(R.layout.active_code_dialog)

  // Re-send dismisses the dialog and repeats the reset request with whatever the email field holds
  // now.
  noticeDialog.setBtnView(getString(R.string.re_send_it), R.id.btn_resent) {
   noticeDialog.dismiss()
   doForgetpassword()
  }
  // CLEAR_TOP with SINGLE_TOP reuses an EmailInputActivity already on the back stack and drops the
  // activities above it, and then this screen finishes.
  noticeDialog.setBtnView(getString(R.string.sign_confirmation_okay), R.id.btn_okay) {
   noticeDialog.dismiss()
   EmailInputActivity()
   val intent = Intent(this, EmailInputActivity::class.java)
   intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
   startActivity(intent)
   finish()
  }
  if (ctx != null) {
   noticeDialog.setNoticeContent(ctx)
  }
  noticeDialog.setTitle(getString(R.string.re_send_it_title_recover))
  // doForgetpassword passes true here only when the server returns error code 407.
  if (needCountdownRsend) {
   noticeDialog.startCountDownForForgetPassword()
  }
  noticeDialog.show()
 }

 @SuppressLint("CutPasteId")
 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  setContentView(R.layout.sign_confirm_password)
  mSignInErrorTextView = findViewById<TextView>(R.id.sign_in_confirm_error_textview)

  val continueTV = findViewById<TextView>(R.id.continue_textview_confirm)
  term = findViewById<TextView>(R.id.tv_term_of_use)
  privacy = findViewById<TextView>(R.id.tv_privacy_button)
  privacy?.setOnClickListener { v -> onPrivacyPolicyClick(this, v) }
  term?.setOnClickListener {
   val intent = Intent(this, WebViewActivity::class.java)
   intent.putExtra("key_type", "https://policy.example/terms_of_use.html")
   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
   startActivity(intent)
  }

  // Mirrors focus into the selected state so that D-pad focus can be shown by the layout's
  // selector.
  continueTV.setOnFocusChangeListener { view, b ->
   view.isSelected = b
  }

  //读取存取的用户名密码
  val registerEmail = IdeoApp.getStringData("register_Email")
  val registerPassword = IdeoApp.getStringData("register_Password")
  val intent = intent
  // Defaults to TYPE_EMAIL when the extra is absent. A value other than 0, 1 or 3 matches no
  // branch, which leaves the input and the continue button without listeners.
  val typeFrom = intent.getIntExtra("key_type", TYPE_EMAIL)

  //邮箱登录方式
  if (typeFrom == TYPE_EMAIL || typeFrom == TYPE_FORGET_PASSWORD) {
   mEmailAddress = findViewById<EditText>(R.id.confirm_password_input)
   (mEmailAddress as EditText).setOnKeyListener { v, keyCode, event -> onEmailKeyAction(this, v, keyCode, event) }
   mEmailAddress?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

   if (registerEmail != null && !TextUtils.isEmpty(registerEmail)) {
    mEmailAddress?.setText(registerEmail)
   }

   // IME_ACTION_NEXT routes through continueTV.performClick, so submitting from the keyboard runs
   // the same validation as the button.
   mEmailAddress?.setOnEditorActionListener { v, actionId, event ->
    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NONE) {
     hideSoftWare(this, v)
    }
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
     continueTV.performClick()
     hideSoftWare(this, v)
     return@setOnEditorActionListener true
    }
          false
   }

   if (typeFrom == TYPE_FORGET_PASSWORD) {
    continueTV.setText(R.string.comm_send)
   }

   continueTV.setOnClickListener {
    addressText = mEmailAddress?.text.toString().trim()
    if (addressText != "" && !TextUtils.isEmpty(addressText)) {
     // 邮箱格式正确且长度不超过31个字符
     if (emailFormat(addressText!!) && addressText?.length!! <= 31) {
      if (typeFrom == TYPE_FORGET_PASSWORD) {
       // In this mode the request is sent only when Utils.isFastDoubleClick() returns true;
       // otherwise the click ends with no effect.
       if (Utils.isFastDoubleClick()) {
        doForgetpassword()
       }
       return@setOnClickListener
      }
      val intent = Intent(this, EmailInputActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      // The address is stored under two keys before navigating, whereas the password below travels
      // only as an intent extra.
      IdeoApp.writeString("register_Email", addressText)
      IdeoApp.writeString("sign_email_address", addressText)
      intent.putExtra("key_login", typeFrom)
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
      return@setOnClickListener
     }
     mErrorTextMsg = resources.getString(R.string.msg_user_authenticate_please_provide_a_valid_email_address)
    } else {
     mErrorTextMsg = resources.getString(R.string.msg_user_authenticate_input_username_can_not_be_null)
    }
    setSignUpErrorState(true)
   }

  } else if (typeFrom == TYPE_PASSWORD) {
   //密码登录方式
   mPasswordInput = findViewById<EditText>(R.id.confirm_password_input)
   (mPasswordInput as EditText).setOnKeyListener { v, keyCode, event -> onPasswordKeyAction(this, v, keyCode, event) }
   mPasswordInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

   mPasswordInput?.transformationMethod = PasswordTransformationMethod.getInstance()
   mPasswordInput?.hint = "Password"
   if (registerPassword != null && !TextUtils.isEmpty(registerPassword)) {
    mPasswordInput?.setText(registerPassword)
   }

   mPasswordInput?.setOnEditorActionListener { v, actionId, event ->
    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NONE) {
     hideSoftWare(this, v)
    }
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
     continueTV.performClick()
     hideSoftWare(this, v)
     return@setOnEditorActionListener true
    }
          false
   }
   continueTV.setOnClickListener {
    val password = mPasswordInput?.text.toString().trim()
    if (password != "" && !TextUtils.isEmpty(password)) {
     // The 8 to 20 bound is also enforced inside validatePassword's pattern.
     if (password.length >= 8 && password.length <= 20 && validatePassword(password)) {
      val intent = Intent(this, EmailInputActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      intent.putExtra("register_Password", password)
      intent.putExtra("key_login", TYPE_PASSWORD)
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
      return@setOnClickListener
     }
     mErrorTextMsg = resources.getString(R.string.msg_user_authenticate_password_format_error)
    } else {
     mErrorTextMsg = resources.getString(R.string.msg_user_authenticate_input_password_can_not_be_null)
    }
    setSignUpErrorState(true)
   }
  }
 }

 override fun onResume() {
  super.onResume()
  TalkBackManager.resetTalkBackStatus()
 }

 /**
  * These static helpers take the activity explicitly; with(a) makes its members the receiver.
  */
 companion object {
        @JvmStatic
        fun onPrivacyPolicyClick(a: InputConfirmActivity, v: View) {
            with(a) {
   val intent = Intent(this, WebViewActivity::class.java)
   intent.putExtra("key_type", "https://policy.example/privacy.html")
   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
   startActivity(intent)
            }
        }
        @JvmStatic
        fun onEmailKeyAction(a: InputConfirmActivity, v: View, keyCode: Int, event: KeyEvent?): Boolean =
            with(a) {
    // Returning false leaves the key unconsumed, so the EditText and IME still handle center and
    // enter after the error is cleared.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
     setSignUpErrorState(false)
    }
    false
            }
        @JvmStatic
        fun onPasswordKeyAction(a: InputConfirmActivity, v: View, keyCode: Int, event: KeyEvent?): Boolean =
            with(a) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
     setSignUpErrorState(false)
    }
    false
            }
  val TYPE_EMAIL = 0
  val TYPE_PASSWORD = 1
  val TYPE_FORGET_PASSWORD = 3

 }

 private fun doForgetpassword(){
  // Reads the field on the calling thread before launching, since views must not be read from the
  // IO dispatcher.
  val emailString = mEmailAddress?.text?.toString()?.trim() ?: ""
  CoroutineScope(Dispatchers.IO).launch {
   try {
    // The request carries the current time in milliseconds alongside the email.
    val request = RecoverPasswordRequest(emailString, System.currentTimeMillis())
    val response = NetworkUtils.ideoUserService.resetPasswordEmail(recoverPasswordRequest = request)
    // On success the notice shows the email in a coloured span, with no countdown, and cannot be
    // closed with back.
    if (response != null && response.isSuccessful){
     withContext(Dispatchers.Main){
      showNoticieDialog(UIUtils.getEmailSpannaleString(emailString, getString(R.string.notice_dialog_resetpassword_content_part1),
       getString(R.string.notice_dialog_resetpassword_content_part2), getColor(R.color.verify_email_color)),false)
     }

    }else{
     val stringError = response!!.errorBody()?.string()
     // The error body is parsed as CommErrorResp JSON, whose code and message decide which UI is
     // shown.
     val commErrorResp = Gson().fromJson(stringError, CommErrorResp::class.java)
     Timber.tag("forgot")
     Timber.d( "stringError:" + stringError + ",  " + commErrorResp.errorMessage)
     withContext(Dispatchers.Main){
      // The mapping works like this: code 407 opens a countdown dialog. A message not starting
      // with "Reset failed." combined with a code other than 400 (say 404) becomes the inline
      // not-registered error. Everything else opens a dialog with the server message.
      if (commErrorResp.errorCode == 407) {
       showNoticieDialog(commErrorResp.errorMessage, true, true)
      } else if (!commErrorResp.errorMessage.startsWith("Reset failed.") && commErrorResp.errorCode != 400) {
       mErrorTextMsg = resources.getString(R.string.msg_user_email_not_belong_to_any_user)
       setSignUpErrorState(true)
      } else {
       showNoticieDialog(commErrorResp.errorMessage, false, true)
      }
     }
    }
   } catch (e: Exception) {
    Timber.e("forget p fail. e: $e")
    withContext(Dispatchers.Main){
     showNoticieDialog(getString(R.string.re_send_password_fail_unknown_error), false, false)
    }
   }
  }
 }


 //邮箱格式验证的正则表达式
 private fun emailFormat(email: String) : Boolean {
  val pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")
  val matcher = pattern.matcher(email)
  return matcher.matches()
 }

 /**
  * 外部隐藏软键盘
  */
 private fun hideSoftWare(context: Context, v: View) {
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly by the user.
  imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
 }

 // 验证密码
 private fun validatePassword(password: String): Boolean {
  // The lookaheads reject strings made only of lowercase letters, only uppercase letters, only
  // digits, or only symbols and underscores. The length must also be 8 to 20, so "abcdefgh" fails
  // and "abcd1234" passes.
  val pattern = "^(?![a-z]+\$)(?![A-Z]+\$)(?![0-9]+\$)(?![\\W_]+\$)[a-zA-Z0-9\\W_]{8,20}\$"
  return Pattern.matches(pattern, password)
 }

 // 页面错误状态设置
 internal fun setSignUpErrorState(isError: Boolean) {
  if (isError) {  // true -> 输错
   // Matching is by exact resource text, so any other message still appears in the error view but
   // highlights no field.
   val colorTarget = when (mErrorTextMsg) {
    // Email格式错误
    getString(R.string.msg_user_authenticate_input_username_can_not_be_null),
    getString(R.string.msg_user_authenticate_please_provide_a_valid_email_address) -> {
     (mEmailAddress as EditText).setBackgroundResource(R.drawable.sign_edittext_error_shape)
     this@InputConfirmActivity.mEmailAddress
    }
    getString(R.string.msg_user_authenticate_password_format_error),
    getString(R.string.msg_user_authenticate_input_password_can_not_be_null) -> {
     (mSignInErrorTextView as TextView).gravity = if (mErrorTextMsg == getString(R.string.msg_user_register_password_format_error)) Gravity.LEFT else Gravity.CENTER
     (mPasswordInput as EditText).setBackgroundResource(R.drawable.sign_edittext_error_shape)
     this@InputConfirmActivity.mPasswordInput
    }
    getString(R.string.msg_user_email_not_belong_to_any_user) ->{
     (mEmailAddress as EditText).setBackgroundResource(R.drawable.sign_edittext_error_shape)
     this@InputConfirmActivity.mEmailAddress
    }
    else -> null
   }
   // Only the chosen field's text turns to the error colour; the background was changed in the
   // branch above.
   colorTarget?.setTextColor(resources.getColor(R.color.sign_error_textview_color))
   mSignInErrorTextView?.visibility = View.VISIBLE
   mSignInErrorTextView?.text = mErrorTextMsg
  } else { // false -> 输对
   // ?. skips whichever field this mode left null while restoring the normal look of the other.
   mEmailAddress?.apply {
    setBackgroundResource(R.drawable.sign_edittext_shape)
    setTextColor(this@InputConfirmActivity.resources.getColor(R.color.sign_normal_textview_color))
   }
   mPasswordInput?.apply {
    setBackgroundResource(R.drawable.sign_edittext_shape)
    setTextColor(this@InputConfirmActivity.resources.getColor(R.color.sign_normal_textview_color))
   }
   mSignInErrorTextView?.visibility = View.GONE
  }
 }
}
