/*
 * Supplies the shared TCLChannelApiService from NetworkUtils as a no-argument function object, so
 * it can be passed wherever a provider lambda is expected.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService

internal object ProgramGuideManagerTclChannelApis : () -> TCLChannelApiService {
    override fun invoke(): TCLChannelApiService {
        return NetworkUtils.tclChannelApiService
    }

}
