/*
 * Shows a non-cancelable dialog offering to retry after a network error, and on retry refreshes
 * the user's access token. The refresh request runs on the IO dispatcher. Its result is passed on
 * through TokenRefreshListenerManager: true after a successful refresh, false when the user
 * cancels or no user is stored. A failed request or an empty response body does not end the
 * activity. Instead, the same dialog is shown again with a network-status message, so the user can
 * retry or cancel.
 */
package com.ralsadex.tv.tclchannel.ui.components

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils.Companion.ideoUserService
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListenerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber
import java.io.IOException

class RefreshTokenDialogActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        showDialog()
    }

    /**
     * Set by showDialog, which onCreate calls, so it exists before refreshToken or
     * showNetworkErrorDialog can use it.
     */
    private lateinit var alertDialog : AlertDialog

    private fun showDialog(){

        Timber.d("showDialog: first show")
        alertDialog = AlertDialog.Builder(this)
            .setTitle(this.getText(R.string.dialog_alert))
            .setMessage(this.getText(R.string.notice_network_error))
            .setPositiveButton(R.string.dialog_retry) { dialog, _ ->
                dialog.dismiss()
                // The dialog is only dismissed, not discarded, so a failed refresh can show the
                // same instance again.
                refreshToken()
            }
            .setNegativeButton(R.string.dialog_cancel) {
                    dialog, _ ->
                TokenRefreshListenerManager.triggerRefreshListener(false)
                dialog.dismiss()
                finish()
            }
            .setCancelable(false)
            .create()

        alertDialog.show()
    }

    /**
     * The parameter is used only to look up the string. The previously dismissed dialog is shown
     * again, keeping its Retry and Cancel buttons.
     */
    private fun showNetworkErrorDialog(activity: RefreshTokenDialogActivity) {
        val message = activity.getString(R.string.network_error_check_network_status)

        // Reuse the existing dialog with a network error message
        alertDialog.setMessage(message)

        alertDialog.show()
    }

    private fun refreshToken(){
        // With no stored user there is no refresh token to send, so failure is reported and the
        // activity closes without making a request.
        if(Constants.USER == null){
            Timber.w("refreshToken: FiX me want do refresh, but user is null.")
            TokenRefreshListenerManager.triggerRefreshListener(false)
            finish()
            return
        }
        // Dialog changes from this coroutine go through runOnUiThread, because dialogs must be
        // touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            Timber.d("refreshToken: before do refresh.")
            val user = Constants.USER!!
            // Only IOException is caught here. An HTTP error status still returns a Response and
            // is handled by the isSuccessful check below.
            val loginResponse: Response<LoginResponse> = try {
                ideoUserService.refreshTokenSuspend(refreshToken = user.refreshToken)
            } catch (e: IOException) {
                Timber.w(e, "refreshToken: refresh token request failed.")
                runOnUiThread{
                    showNetworkErrorDialog(this@RefreshTokenDialogActivity)
                }
                return@launch
            }
            if (loginResponse.isSuccessful) {
                val loginResponseBody = loginResponse.body()
                if(loginResponseBody != null){
                    Timber.d("refreshToken: success.")
                    IdeoApp.updateUserAccessToken(loginResponseBody, user.userId, user.dataId)
                    // Fetch a new Cognito token for the refreshed user
                    if(runCatching { IdeoApp.step3_getCognitoToken() }.getOrDefault(false) == false){
                        Timber.w("refreshToken: FIXME, refresh cognito token fail.")
                    }
                    TokenRefreshListenerManager.triggerRefreshListener(true)
                    finish()
                    Timber.d("refreshToken: after do refresh.")
                }else{
                    runOnUiThread{
                        showNetworkErrorDialog(this@RefreshTokenDialogActivity)
                    }

                    Timber.w("refreshToken: FIXME, refresh token fail. ${loginResponse.code()} : ${loginResponse.message()}")
                    Timber.d("refreshToken: after do refresh.")
                }
            } else {
                runOnUiThread{
                    showNetworkErrorDialog(this@RefreshTokenDialogActivity)
                }

                Timber.w("refreshToken: FIXME, refresh token fail. ${loginResponse.code()} : ${loginResponse.message()}")
                Timber.d("refreshToken: after do refresh.")
            }
        }
    }
}
