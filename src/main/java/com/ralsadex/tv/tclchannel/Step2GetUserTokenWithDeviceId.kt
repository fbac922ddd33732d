package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.utils.Cost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

//get token with device Id
suspend fun CoroutineScope.step2GetUserTokenWithDeviceId() {
    // The token and country lookups run together on IO threads, and this returns only once both
    // have finished.
    val refreshUserToken = async(Dispatchers.IO) {
        Cost.start("step2a_get_Cognito_db")
        IdeoApp.step3_getCognitoToken()
        Cost.end("step2a_get_Cognito_db")
    }
    val getCountry = async(Dispatchers.IO) {
        Cost.start("step2a_get_cn")
        IdeoApp.step3_getCountryInfo()
        Cost.end("step2a_get_cn")
    }
    getCountry.await()
    refreshUserToken.await()
}
