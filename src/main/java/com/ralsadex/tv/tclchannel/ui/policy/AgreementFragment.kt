/*
 * A consent screen for the policy flow: it shows terms and privacy links that swap a
 * WebViewFragment into R.id.fragment_container, plus an agree button and an exit button. The agree
 * button has two phases, read from its label: while it says "agree", a click turns on Firebase
 * Analytics and Crashlytics collection and asks PolicyActivity to create a user. Callbacks on the
 * LoginListener registered with PolicyActivity reveal the ad section and relabel the button
 * "enter". Pressing "enter" saves the agreement and moves on. focusItem remembers the last focused
 * control so onCreateView and onResume can restore focus.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.PopWindowAction
import com.ralsadex.tv.tclchannel.analytics.events.PopWindowName
import com.ralsadex.tv.tclchannel.network.apiservice.IDEOUserApiService
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AgreementFragment : Fragment() {
    private var terms: TextView? = null
    private var privacy: TextView? = null
    var argee: Button? = null
        private set
    private var option_out_ad: TextView? = null
    private var ad_title: TextView? = null
    private var exit: Button? = null
    var progress: ProgressBar? = null
        private set
    private var split_line: View? = null
    var webViewFragment: WebViewFragment? = null
        private set
    private var policyActivity: PolicyActivity? = null
    private var agree_dialog: LinearLayout? = null
    /**
     * Whether the ad section and the "enter" label are showing; onResume reapplies this state to
     * the current views.
     */
    private var showDialogBelow: Boolean = false
    /**
     * Set when the privacy page is opened, so focus events fired while leaving the view do not
     * overwrite focusItem. It is reset each time the view is built.
     */
    private var jumpToWeb = false

    /**
     * Toggles the split line, opt-out text and ad title together. It also switches the button
     * label between "enter" and "agree"; agreeClick and the exit handler read that label as the
     * screen's phase.
     */
    internal fun dialogBelowViewShow(show: Boolean) {
        if (show) {
            split_line?.visibility = View.VISIBLE
            option_out_ad?.visibility = View.VISIBLE
            ad_title?.visibility = View.VISIBLE
            showDialogBelow = true
            if (argee != null) {
                argee?.setText(getString(R.string.enter))
            }
        } else {
            split_line?.visibility = View.GONE
            option_out_ad?.visibility = View.GONE
            ad_title?.visibility = View.GONE
            showDialogBelow = false
            if (argee != null) {
                argee?.setText(getString(R.string.agree))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_agreement, container, false)
        jumpToWeb = false
        terms = view.findViewById(R.id.terms)
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing is
        // switched back on by the next call.
        terms?.paint?.setFlags(Paint.UNDERLINE_TEXT_FLAG)
        terms?.paint?.setAntiAlias(true)
        terms?.setOnClickListener {
            val fragmentManager = activity?.supportFragmentManager
            val fragmentTransaction = fragmentManager?.beginTransaction()
            val url =
                "https://policy-cdn.example/policy/terms_of_use.html"
            webViewFragment = WebViewFragment.newInstance(url)
            // The web page replaces this fragment in the shared container, which tears down this
            // fragment's view; focus is rebuilt from focusItem when the view is recreated.
            fragmentTransaction?.replace(R.id.fragment_container, webViewFragment!!)
            fragmentTransaction?.commit()
        }
        terms?.setOnFocusChangeListener { v, hasFocus -> onTermsFocusChange(this, v, hasFocus) }
        // Safe cast: under any other host activity this is null, and createUser, gotoNextActivity
        // and listener registration are silently skipped.
        policyActivity = activity as? PolicyActivity?
        privacy = view.findViewById(R.id.privacy)
        privacy?.paint?.setFlags(Paint.UNDERLINE_TEXT_FLAG)
        privacy?.paint?.setAntiAlias(true)
        privacy?.setOnClickListener {
            val fragmentManager = activity?.supportFragmentManager
            val fragmentTransaction = fragmentManager?.beginTransaction()
            val url =
                "https://policy-cdn.example/policy/personal_information.html"
            webViewFragment = WebViewFragment.newInstance(url)
            fragmentTransaction?.replace(R.id.fragment_container, webViewFragment!!)
            jumpToWeb = true
            fragmentTransaction?.commit()
        }
        privacy?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !jumpToWeb) {
                focusItem = FOCUS_ITEM.PRIVACY_LINK
            }
        }
        split_line = view.findViewById(R.id.split_line)
        progress = view.findViewById(R.id.progress)
        option_out_ad = view.findViewById(R.id.option_out_ad)
        ad_title = view.findViewById(R.id.ad_title)
        argee = view.findViewById(R.id.argee)
        argee?.setOnClickListener { onAgreeClick(this, it) }
        argee?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                focusItem = FOCUS_ITEM.AGREE_BTN
            }
        }
        exit = view.findViewById(R.id.exit)
        exit?.setOnClickListener {
            // The exit is logged as a popWin2Select choice only in the "enter" phase; in the
            // "agree" phase the activity just finishes.
            val isEnter = (argee != null && argee?.getText() != null && argee?.getText()!!.equals(getText(R.string.enter)))
            if (isEnter) {
                IDEOUserApiService.logPopWindow(PopWindowName.popWin2Select, PopWindowAction.exit)
            }
            activity?.finish()
        }
        exit?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                focusItem = FOCUS_ITEM.EXIT_BTN
            }
        }
        // focusItem is a field of the fragment, not the view, so a rebuilt view gets focus back on
        // the control the user last had.
        when (focusItem) {
            FOCUS_ITEM.AGREE_BTN -> {
                argee?.requestFocus()
            }
            FOCUS_ITEM.TERMS_LINK -> {
                terms?.requestFocus()
            }
            FOCUS_ITEM.PRIVACY_LINK -> {
                privacy?.requestFocus()
            }
            FOCUS_ITEM.EXIT_BTN -> {
                exit?.requestFocus()
            }
        }
        agree_dialog = view.findViewById(R.id.agree_dialog)
        // The listener is registered again on every view creation, so callbacks reach the views
        // created most recently.
        policyActivity?.setLoginListener(loginListener)
        return view
    }

    // The click and focus handlers of argee and terms, reached through the companion.
    private fun agreeClick() {
            // The branch is chosen by comparing the button text with string resources. "agree"
            // starts user creation; "enter" finishes the flow; any other text does nothing.
            val isAgree =
                argee != null && argee?.getText() != null && argee?.getText()!!
                    .equals(getText(R.string.agree))
            if (isAgree) {
                FirebaseAnalytics.getInstance(requireActivity()).setAnalyticsCollectionEnabled(true)
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
                Timber.i("start ... create ")
                IDEOUserApiService.logPopWindow(PopWindowName.popWin1)
                policyActivity?.createUser()
            } else {
                val isEnter = (argee != null && argee?.getText() != null && argee?.getText()!!.equals(getText(R.string.enter)))
                if (isEnter) {
                    IDEOUserApiService.logPopWindow(PopWindowName.popWin2Select, PopWindowAction.enter)
                    agree_dialog?.visibility = View.GONE
                    // Stores true under "key_argeement" before asking PolicyActivity to go on to
                    // the next activity.
                    Utils.savePrefValue(requireContext(), "key_argeement", true)
                    policyActivity?.gotoNextActivity(true)
                }
            }
    }

    private fun termsFocusChange(hasFocus: Boolean) {
            if (hasFocus && !jumpToWeb) {
                focusItem = FOCUS_ITEM.TERMS_LINK
            }
    }

    /**
     * Progress and ad-section updates driven by PolicyActivity's network callbacks; connect shows
     * the spinner, and every other callback hides it.
     */
    private val loginListener = object: LoginListener {

        override fun onCompete(success: Boolean) {
            // A detached fragment has no activity for getString or runOnUiThread, so the event is
            // only logged.
            if (this@AgreementFragment.activity == null) {
                Timber.i("on complete. ip info success: $success")
                return
            }
            Timber.i("on complete. ip info success: $success")
            // Only the progress change is posted to the UI thread; the visibility toggles and
            // requestFocus run on whatever thread delivered the callback.
            dialogBelowViewShow(true)
            IDEOUserApiService.logPopWindow(PopWindowName.popWin2Show)
            argee?.requestFocus()
            activity?.runOnUiThread {
                progress?.visibility = View.GONE
            }
        }

        // Same as onCompete except that no popWin2Show event is logged, so the screen still moves
        // to the "enter" phase when the country lookup fails.
        override fun onGetCountryInfoFail(success: Boolean) {
            if (this@AgreementFragment.activity == null) {
                Timber.e("get country info fail.success:$success")
                return
            }
            Timber.i("on onGetCountryInfoFail. country info success: $success")
            dialogBelowViewShow(true)
            argee?.requestFocus()
            activity?.runOnUiThread {
                progress?.visibility = View.GONE
            }
        }

        override fun onConnectError() {
            Timber.i("on ConnectError ")
            activity?.runOnUiThread {
                progress?.visibility = View.GONE
            }
        }

        override fun connect() {
            activity?.runOnUiThread {
                progress?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reapplies the ad-section state and focus before calling super.
     */
    override fun onResume() {
        if (showDialogBelow) {
            dialogBelowViewShow(true)
        } else {
            dialogBelowViewShow(false)
        }
        when (focusItem) {
            FOCUS_ITEM.AGREE_BTN -> {
                argee?.requestFocus()
            }
            FOCUS_ITEM.TERMS_LINK -> {
                terms?.requestFocus()
            }
            FOCUS_ITEM.PRIVACY_LINK -> {
                privacy?.requestFocus()
            }
            FOCUS_ITEM.EXIT_BTN -> {
                exit?.requestFocus()
            }
        }
        super.onResume()
    }

    /**
     * Logs a failed coroutine and finishes the hosting activity. Timber.tag sets the tag only for
     * the log call that follows it.
     */
    private val exitCoroutineExceptionHandler = object: CoroutineExceptionHandler, AbstractCoroutineContextElement(
        CoroutineExceptionHandler.Key) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.tag(TAG)
            Timber.e("coroutine job failed\uff1a ${exception.message}")
            exception.printStackTrace()
            activity?.finish()
        }
    }

    // 定义一个枚举类，用于表示要获取焦点的元素
    enum class FOCUS_ITEM {
        AGREE_BTN,
        TERMS_LINK,
        PRIVACY_LINK,
        EXIT_BTN,
    }

    /**
     * Starts on the agree button; updated by the focus listeners and read whenever focus is
     * restored.
     */
    private var focusItem: FOCUS_ITEM = FOCUS_ITEM.AGREE_BTN


    companion object {
        /**
         * Static entry points that forward a click or focus change to the instance's private
         * handlers; the View argument is ignored.
         */
        @JvmStatic
        fun onAgreeClick(f: AgreementFragment, v: View) = f.agreeClick()

        @JvmStatic
        fun onTermsFocusChange(f: AgreementFragment, v: View, hasFocus: Boolean) = f.termsFocusChange(hasFocus)

        private val TAG = "AgreementFragment"

        /**
         * 创建一个新的 AgreementFragment 实例
         * 如果 uri 不为 null，则将 uri 的字符串形式以 key_deeplink_uri 存入参数
         *
         * @param deeplinkUri 深度链接 Uri，可为 null
         * @return 返回一个新的 AgreementFragment 实例
         */
        fun newInstance(deeplinkUri: Uri?): AgreementFragment =
            AgreementFragment().apply {
                // An arguments bundle is always attached, but it holds key_deeplink_uri only when
                // a non-null Uri was given.
                arguments = Bundle().apply {
                    deeplinkUri?.let { putString("key_deeplink_uri", it.toString()) }
                }
            }
    }
}
