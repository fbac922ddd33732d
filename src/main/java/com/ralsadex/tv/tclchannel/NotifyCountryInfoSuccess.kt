package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.ui.policy.LoginListener

/**
 * Country success is reported through onCompete(true), not a country-specific callback.
 */
suspend fun notifyCountryInfoSuccess(listener: LoginListener) {
    listener.onCompete(true)
}
