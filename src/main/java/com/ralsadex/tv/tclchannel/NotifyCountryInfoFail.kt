package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.policy.LoginListener

/**
 * Failure is reported through onGetCountryInfoFail, which always receives false here.
 */
suspend fun notifyCountryInfoFail(listener: LoginListener) {
    listener.onGetCountryInfoFail(false)
}
