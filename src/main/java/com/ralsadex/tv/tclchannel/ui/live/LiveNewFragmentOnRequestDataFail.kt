/*
 * Handles a failed data request by calling the app's step3_getCountryInfo.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.IdeoApp

internal suspend fun LiveNewFragment.onRequestDataFail() {
    IdeoApp.step3_getCountryInfo()
}
