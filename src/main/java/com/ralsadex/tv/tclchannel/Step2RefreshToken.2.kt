package com.ralsadex.tv.tclchannel

import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.utils.Cost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.step2RefreshToken() {
    // The four requests start together on Dispatchers.IO, and the function returns only after all
    // of them finish.
    val jobToken = async(Dispatchers.IO) {
        Cost.start("step3_get_Cognito_db")
        IdeoApp.step3_getCognitoToken()
        Cost.end("step3_get_Cognito_db")
    }
    val jobUpdate = async(Dispatchers.IO) {
        Cost.start("step3_get_update")
        ConfigManger.getConfigManger()?.getUpdateConfig(true)
        Cost.end("step3_get_update")
    }
    val jobUserInfo = async(Dispatchers.IO) {
        Cost.start("step3_get_Info")
        IdeoApp.step3_getUserInfo(false)
        Cost.end("step3_get_Info")
    }
    val jobCountry = async(Dispatchers.IO) {
        Cost.start("step3_get_cn")
        IdeoApp.step3_getCountryInfo()
        Cost.end("step3_get_cn")
    }
    // Each await rethrows its own job's failure, so a failure here skips the awaits below.
    jobCountry.await() // wait get country info
    jobUserInfo.await() // wait get user info
    jobToken.await() // wait get token
    jobUpdate.await() // wait get update
}
