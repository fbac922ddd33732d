/*
 * Shows one switch bound to the current user's dnt flag and sends each toggle to the server on a
 * background coroutine. onViewCreated keeps the root view and wires the switch; its listener logs
 * an analytics event and calls saveAdTracking, which picks an endpoint by the new value. On
 * success the shared Constants.USER object is updated and persisted; on failure the switch is set
 * back on the main thread without firing the listener again.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.UserClickEvent
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.user.UserInfo
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LimitFragment : BaseRightFragment() {
    private lateinit var root: View
    private lateinit var swAdTracking: SwitchCompat

    /**
     * Does nothing when no user is loaded; otherwise the switch starts from user.dnt.
     */
    private fun initAdTracking() {
        Constants.USER?.let { user ->
            swAdTracking = root.findViewById(R.id.sw_ad_tracking)
            swAdTracking.isChecked = user.dnt

            val listener = object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
                    if (checked){
                        IdeoApp.LogFireBaseEvent(UserClickEvent.OnDNT)
                    }else{
                        IdeoApp.LogFireBaseEvent(UserClickEvent.OffDNT)
                    }
                    // The listener passes itself along so a failed save can reattach it after
                    // reverting the switch.
                    saveAdTracking(checked, this)
                }
            }
            swAdTracking.setOnCheckedChangeListener(listener)
        }
    }

    private fun saveAdTracking(
        newValue: Boolean, listener: CompoundButton.OnCheckedChangeListener
    ) {
        val exceptionHandler = object : CoroutineExceptionHandler,
            AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Log.e("IdeoApp", "coroutine job failed： " + exception.message)
                exception.printStackTrace()
            }
        }
        // Each toggle starts its own scope on the IO dispatcher; exceptions other than IOException
        // end up in the handler above, which only logs them.
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            val newDNT = newValue
            // Constants.USER is read again inside the coroutine; if it is null by now, nothing is
            // sent and the switch keeps the toggled state.
            val user = Constants.USER ?: return@launch
            Timber.i("update  user dnt with new:${newDNT}, ${user.dnt}")
            val userInfo = UserInfo(user.userId, user.displayName, newDNT)
            // Stays null when an IOException is caught, and null counts as failure below.
            var updateUserOk: Boolean? = null
            try {
                updateUserOk = if (newDNT) {
                    // enabling the limit goes through the dedicated ad-tracking endpoint
                    val result = NetworkUtils.ideoUserService.setEnableLimitedAdTracking(
                        username = user.userId,
                        userId = user.userId
                    )
                    val resultData = result?.body()
                    val resultInfo = "updateAdSettingsOk:${result?.isSuccessful == true} , ${resultData?.message}"
                    Timber.i(resultInfo)
                    // A null response yields null here, which is also treated as failure.
                    result?.isSuccessful
                } else {
                    // Turning the limit off instead sends the whole UserInfo with dnt set to
                    // false.
                    val result = NetworkUtils.ideoUserService.setUserInfo(
                        info = userInfo
                    )
                    result?.isSuccessful
                }
            } catch (e: IOException) {
                Timber.e("io exception for set user dnt: $e, ${user.dnt} , ${userInfo.available}")
            }

            if (updateUserOk == true) {
                // Preferences are written only when the stored value actually changes.
                if (user.dnt != newDNT) {
                    user.dnt = newDNT
                    Utils.saveEncryptedUserPrefValue(IdeoApp.appContext, "user", user)
                }
                Timber.i("set ad limit ok, ${user.dnt}")
            } else {
                Timber.i("set ad limit fail, ${user.dnt}")
                // The switch and toast must be touched on the main thread.
                withContext(Dispatchers.Main) {
                    setAdTrackingFailResetUi(user.dnt, listener)
                }
            }
        }
    }

    private fun setAdTrackingFailResetUi(
        oldValue: Boolean, listener: CompoundButton.OnCheckedChangeListener
    ) {
        // When the fragment has no context, nothing is shown or reset.
        context?.apply {
            Toast.makeText(this, R.string.limit_fragment_set_tracking_fail, Toast.LENGTH_SHORT)
                .show()
            // The listener is removed first so that setting isChecked does not fire
            // onCheckedChanged, log another event and start another save. For example, if turning
            // the limit on fails while user.dnt is still false, the switch silently goes back to
            // off.
            swAdTracking.setOnCheckedChangeListener(null)
            swAdTracking.isChecked = oldValue
            swAdTracking.setOnCheckedChangeListener(listener)
        }
    }

    override fun getTitle(): String {
        return IdeoApp.context.getString(R.string.limit_ad_tracking_title)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.limit_ad_tracking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // root must be set before initAdTracking, which finds the switch through it.
        root = view
        initAdTracking()
    }
}
