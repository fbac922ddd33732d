/*
 * Runs the account sign-out screen: it shows the masked user email and a sign-out row that is
 * hidden in kids mode. Tapping the row opens a confirm dialog, and confirming runs signOutAccount.
 * That method clears four saved keys, then does the sign-out work on an IO coroutine while a
 * blocking progress dialog is shown. On success it returns to MainActivity; on any exception it
 * shows an error dialog whose retry button runs the whole sequence again.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.components.CommDoingDialog
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SignOutFragment : Fragment() {

    private val TAG = "SignInFragment"

    /**
     * Created once by showDoingDialog and reused. It is dismissed on both the success path and the
     * failure path.
     */
    private var doingDialog: CommDoingDialog? = null
    /**
     * Set in onViewCreated before initSignOut runs; initSignOut reads it through lateinit, so it
     * must stay in that order.
     */
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            R.layout.account_sign_out, container, false
        )
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        initSignOut()
    }

    private fun initSignOut() {
        //hide sign out when kids mode
        val ll_sign_out = root.findViewById<LinearLayoutCompat>(R.id.ll_sign_out)
        // Hiding the row also leaves the click listener below unreachable in kids mode.
        ll_sign_out.visibility = if (DeviceProfile.kidsMode) View.GONE else View.VISIBLE
        val email = root.findViewById<TextView>(R.id.user_sign_email)
        val userId = Constants.USER?.userId
        // A null or empty userId falls back to a fixed placeholder address before masking.
        var userEmail = if (userId == null || TextUtils.isEmpty(userId)) "username@gmail.com" else userId
        email.text = Utils.getSecurityEmail(userEmail)

        // Confirm dismisses the dialog and signs out; cancel only dismisses.
        ll_sign_out.setOnClickListener {
            val dialog = context?.let { CommNoticeDialog(it) }
            dialog?.let {
                it.setCancelable(false)
                it.setTitle(getString(R.string.account_signout_tip_title))
                it.setNoticeContent(getString(R.string.account_signout_tip_content))
                val btnText = getString(R.string.account_signout_tip_confirm)
                it.setBtnView(btnText, R.id.btn_okay) { signOutClick ->
                    dialog?.dismiss()
                    signOutAccount()
                }
                val btnText2 = getString(R.string.account_signout_tip_cancel)
                it.setBtnView(btnText2, R.id.btn_resent) { dialog?.dismiss() }

                it.show()
            }
        }
    }

    private fun signOutAccount() {
        // Every key lives in the "parental_password" preferences file. A retry repeats these calls
        // without harm, because removePreference skips keys that are already gone.
        removePreference(requireActivity(), "parental_password", "register_Email")
        removePreference(requireActivity(), "parental_password", "countryCode")
        removePreference(requireActivity(), "parental_password", "sign_email_address")
        removePreference(requireActivity(), "parental_password", "region_code")

        // This scope is not tied to the fragment lifecycle, so the work keeps running after
        // detach. UI steps hop back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.Main) {
                    showDoingDialog()
                }
                //关闭数据同步线程
                Timber.tag("AWSTCL")
                Timber.i("sign out account#start ")
                // A failure here is logged and swallowed so sign-out continues. Later exceptions
                // reach the outer catch.
                try {
                    IdeoApp.suspendSyncDataSet()
                } catch (e: Exception) {
                    Timber.e("suspendSyncDataSet meet error.")
                }
                Timber.tag("AWSTCL")
                Timber.i("sign out account#end ")
                IdeoApp.step1_initUserLogin(true)
                // Kids mode ends up true only when login is by email and the stored value parses
                // as "true", ignoring case; any other value gives false.
                DeviceProfile.kidsMode =
                    (Utils.isLoginByEmail() && Utils.readFromAWS("kids_mode")
                        .toBoolean())

                // Invalidate the program guide data
                ProgramGuideManager.getInstance().invalidData()
                // Reload the history
                HistoryManager.getInstance().loadHistory()
                withContext(Dispatchers.Main) {
                    doingDialog?.dismiss()
                    // Back to main activity.
                    val intent = Intent(activity, MainActivity::class.java)
                    // SINGLE_TOP reuses an existing MainActivity at the top of the stack. The
                    // "key_account" extra is passed as the string "false", not a Boolean.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("key_account", "false")
                    startActivity(intent)
                }
            } catch (e: java.lang.Exception) {
                Timber.e("logout ex: $e, activity:${activity?.toString()}, ${if (isAdded) parentFragmentManager.toString() else null}, ${fragmentManager?.toString()}")
                withContext(Dispatchers.Main) {
                    doingDialog?.dismiss()
                    // If the fragment is already detached, context is null and no error dialog
                    // appears.
                    context?.let {
                        val dialog = CommNoticeDialog(it)
                        dialog.let { dia ->
                            dia.setCancelable(false)
                            dia.setTitle(getString(R.string.sign_out_textview))
                            dia.setNoticeContent(getString(R.string.notice_network_error_later_try))
                            val btnText = getString(R.string.network_error_retry)
                            dia.setBtnView(btnText, R.id.btn_okay) {
                                Timber.d("signout error dialog click.")
                                dia.dismiss()
                                // Retry starts the full sign-out again, including the preference
                                // removals and the progress dialog.
                                signOutAccount()
                            }
                            // Hides the second button so retry is the only way out of this
                            // non-cancelable dialog.
                            dia.findViewById<View>(R.id.btn_resent).visibility = View.GONE

                            dia.show()
                            Timber.d("show notice error dialog.")
                        }
                    }
                }
            }
        }
    }

    fun showDoingDialog() {
        // The title is set only when the dialog is first built. Later calls reuse the same
        // instance.
        if (doingDialog == null) {
            context?.let { context ->
                doingDialog = CommDoingDialog(context)
                doingDialog?.setTitle(R.string.sign_out_textview)
            }
        }
        // Set on every call, so the progress dialog can never be dismissed by the user.
        doingDialog?.setCancelable(false)
        doingDialog?.show()
    }

    private fun removePreference(
        context: Context,
        file_name: String?,
        key: String?
    ) {
        val prefs = context.getSharedPreferences(file_name, Context.MODE_PRIVATE)
        // Skips opening an editor when the key is absent. apply writes to disk asynchronously.
        if (prefs.contains(key)) {
            val editor = prefs.edit()
            editor.remove(key)
            editor.apply()
        }
    }
}
