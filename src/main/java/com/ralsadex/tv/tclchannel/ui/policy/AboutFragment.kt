/*
 * Shows the app build and server label in an about panel, adding device and user rows when a flag
 * or debug switches allow. Each render rebuilds the whole text in initDeviceInfo, which writes
 * into the view saved in onViewCreated. The shared Constants.SHOW_DID flag is observed so that
 * changes re-render with device rows shown or hidden. onStop clears that flag, and the companion
 * method lets outside code drive the same observer directly.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs

class AboutFragment : BaseRightFragment() {
  /**
   * Set in onViewCreated, so initDeviceInfo must not run before the view exists.
   */
  private lateinit var root: View

  private fun initDeviceInfo(showDid: Boolean = false) {
    val infos = root.findViewById<TextView>(R.id.tv_device_info)
    var headBuilder = StringBuilder()
    // Any server type other than DEV or PROD is labelled TestServ.
    var serverName = when (Constants.SERVER_TYPE) {
      Constants.Companion.Server.DEV -> "DevServ"
      Constants.Companion.Server.PROD -> "ProdServ"
      else -> "TestServ"
    }
    headBuilder = headBuilder.append("Build  ")
      .append(DeviceProfile.appVersion)
      .append(" ")
      .append(serverName)
      .append(" \n")
    // Device rows appear if either the passed flag or the debug switch is on, so a false flag
    // cannot hide them while the switch is set.
    if (showDid || DebugSwitchs.showDeviceId()) {
      headBuilder = headBuilder.append("Device Id =  ")
        .append(IdeoApp.deviceId)
        .append(" \n")
        .append("Device Type =  ")
        .append(DeviceProfile.deviceType)
        .append(" \n")
        .append("Device Model =  ")
        .append(DeviceProfile.deviceModel)
        .append(" \n")
    }
    // User rows depend only on the debug switch; the defaults US and unknown fill in missing
    // stored values.
    if (DebugSwitchs.showUserId()) {
      headBuilder = headBuilder.append("User Id =  ")
        .append(Constants.USER?.userId).append(" \n")
        .append("Country =  ")
        .append(IdeoApp.getStringData("countryCode", "US"))
        .append('\n').append("Region =  ")
        .append(IdeoApp.getStringData("region_code", "unknown")).append(" \n")
    }
    // Replaces the whole text each time, so rows from an earlier call do not remain.
    infos.text = headBuilder.toString()
  }

  // Refreshes the info text whenever the device id display flag changes
  private val showDidObserver = Observer<Boolean> {
    initDeviceInfo(it)
  }

  override fun getTitle(): String {
    return IdeoApp.context.getString(R.string.about_title)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_about, container, false)

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    root = view
    Constants.SHOW_DID.observe(viewLifecycleOwner, showDidObserver)
    // Draws the default view with device rows hidden; the observer redraws later with the flag's
    // value.
    initDeviceInfo()
  }

  override fun onStop() {
    super.onStop()
    // Clears the shared flag so that the next visit starts with device rows hidden, unless the
    // debug switch is on.
    Constants.SHOW_DID.value = false
  }

  override fun onDestroy() {
    super.onDestroy()
    Constants.SHOW_DID.removeObserver(showDidObserver)
  }

  companion object {
    /**
     * Lets callers from Java invoke this without going through the Companion instance.
     */
    @JvmStatic
    fun onShowDidChanged(f: AboutFragment, show: Boolean) = f.showDidObserver.onChanged(show)
  }

}
