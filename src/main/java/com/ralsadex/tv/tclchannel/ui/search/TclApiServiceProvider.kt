/*
 * Exposes NetworkUtils.tclChannelApiService as a no-argument function, reading the property again
 * on each invoke.
 */
package com.ralsadex.tv.tclchannel.ui.search

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService

internal object TclApiServiceProvider : Function0<TCLChannelApiService> {
    override fun invoke(): TCLChannelApiService = NetworkUtils.tclChannelApiService
}
