/*
 * Decides how the app starts and runs the login retry flow on the policy screen. onCreate finishes
 * at once when the flavor needs no normal start, or when `Utils.is51MDevice()` is true and the app
 * has already launched. If the "key_argeement" preference is set, it forwards straight to
 * SplashActivity2; otherwise it hosts an AgreementFragment. createUser logs in on the IO
 * dispatcher and reports through the registered LoginListener. A thrown failure reaches
 * coroutineExceptionHandler, whose dialog calls createUser again.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.isInactive
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.splash.SplashActivity2
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PolicyActivity : FragmentActivity() {
    enum class DEEPLINK_DESTINATION {
        LIVETV,
        YOURTV_PLUS,
        VOD_DETAIL,
        LIVETV_DETAIL
    }

    private lateinit var fragment_container: FrameLayout
    private lateinit var fragment: AgreementFragment
    private var loginListener: LoginListener? = null
    private var networkExceptionNoticed = false
    /**
     * If the agreement fragment's web view has no page to go back to, the container is first reset
     * to the agreement fragment, and then default back handling runs.
     */
    override fun onBackPressed() {
        val webViewFragment = fragment.webViewFragment
        webViewFragment?.getWebView()?.let { webview ->
            if (!webview.canGoBack()) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_container, fragment)
                transaction.commit()
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A Timber tag applies only to the next log call, so it must come directly before the
        // Timber.i below.
        Timber.tag("parseDeepLink")
        Timber.i(buildString {
            append("parseDeepLink policy: ")
            val uri = this@PolicyActivity.intent.data
            append(Utils.getStartAppDataPathString(uri?.pathSegments))
            append(", action:")
            append(this@PolicyActivity.intent.action)
            append("  extra:")
            append(this@PolicyActivity.intent.getStringExtra("icon"))
        })

        // A second launch on such devices, or a flavor that skips the normal start, ends here with
        // RESULT_CANCELED and builds no UI.
        if (!FlavorConstants.needNormalStart() || (Utils.is51MDevice() && Constants.isAppAlreadyLaunched)) {
            Timber.i("Has stared ...  finish self")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Set before any UI is built, so a later launch on an is51MDevice device takes the early
        // finish above.
        Constants.isAppAlreadyLaunched = true
        setContentView(R.layout.activity_policy)
        if (Utils.getPrefValue(this, "key_argeement")) {
            gotoNextActivity()
        } else {
            fragment_container = findViewById(R.id.fragment_container)
            fragment = AgreementFragment.newInstance(intent.data)
            val restored = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (savedInstanceState != null && restored is AgreementFragment) {
                fragment = restored
            } else {
                val fragmentManager = supportFragmentManager.beginTransaction()
                fragmentManager.add(R.id.fragment_container, fragment, null)
                fragmentManager.commit()
            }
        }
    }

    /**
     * The incoming data, action and "icon" extra are forwarded so the splash screen sees the same
     * deep link. Calling overridePendingTransition both before and after finish suppresses the
     * open and the close animations.
     */
    fun gotoNextActivity(isAgree: Boolean = false) {
        val intent = Intent(this, SplashActivity2::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = this@PolicyActivity.intent.data
            action = this@PolicyActivity.intent.action
            val icon = this@PolicyActivity.intent.getStringExtra("icon")
            if (icon != null) {
                putExtra("icon", icon)
            }
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()
    }

    /**
     * On a failed login coroutine, it does nothing more once the activity is inactive. Otherwise
     * it reports onConnectError and shows a dialog. The first failure shows notice_network_error,
     * and later ones show network_error_check_network_status, because networkExceptionNoticed is
     * set after the first dialog. The dialog's action dismisses it and calls createUser again, so
     * retries repeat until login succeeds.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val activity = this@PolicyActivity
                Timber.e("coroutine job failed： ${exception.message}")
                exception.printStackTrace()

                if (activity.isInactive()) {
                    Timber.e("activity or fragmentManager is destroyed")
                    return
                }

                loginListener?.onConnectError()

                val dialog = CommDialog(false)
                val noticeMsg = if (networkExceptionNoticed)
                    getString(R.string.network_error_check_network_status)
                else
                    getString(R.string.notice_network_error)
                dialog.setMessage(noticeMsg)
                dialog.setRunnable(Runnable {
                    dialog.dismiss()
                    createUser()
                })
                UIUtils.noExceptionShowDialog(
                    activity.supportFragmentManager, dialog, "network_err"
                )
                activity.networkExceptionNoticed = true
            }
        }

    /**
     * Each call launches a new coroutine on IO with the exception handler. A false login result
     * becomes an exception, so it ends in the retry dialog. A true result with Constants.USER set
     * calls onCompete(true) on the main thread, and a null user calls only onConnectError, with no
     * dialog.
     */
    fun createUser() {
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            loginListener?.connect()
            val result = IdeoApp.step1_initUserLogin(needCreateUser = true)
            if (!result) {
                throw Exception("Login failed, please retry.")
            }
            if (null != Constants.USER) {
                withContext(Dispatchers.Main) {
                    loginListener?.onCompete(true)
                }
            } else {
                withContext(Dispatchers.Main) {
                    Timber.e("create user, but user is null.")
                    loginListener?.onConnectError()
                }
            }
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setLoginListener(loginListener: LoginListener) {
        this.loginListener = loginListener
    }
}
