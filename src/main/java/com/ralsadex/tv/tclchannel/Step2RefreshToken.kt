package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.utils.Cost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Refresh token
 */
suspend fun CoroutineScope.step2RefreshToken() {
    // This also fetches the update config, and all three requests run at the same time on IO
    // threads.
    val refreshUserToken = async(Dispatchers.IO) {
        Cost.start("step2b_get_Cognito_db")
        IdeoApp.step3_getCognitoToken()
        Cost.end("step2b_get_Cognito_db")
    }

    val getCountry = async(Dispatchers.IO) {
        Cost.start("step2b_get_cn")
        IdeoApp.step3_getCountryInfo()
        Cost.end("step2b_get_cn")
    }

    val getConfiguration = async(Dispatchers.IO) {
        Cost.start("step3_get_update")
        ConfigManger.getConfigManger()?.getUpdateConfig(true)
        Cost.end("step3_get_update")
    }

    // This returns only after all three finish, and the await order does not change how long that
    // takes.
    getConfiguration.await()
    refreshUserToken.await()
    getCountry.await()

}
