package com.ralsadex.tv.tclchannel

internal suspend fun onCreatePopWindowConfig(){
    // execute() blocks the current thread, and its errors propagate to the caller.
    val result = com.ralsadex.tv.tclchannel.network.apiservice.IDEOUserApiService.instance.getPopWindowConfiguration().execute()
    // A failed response or empty body leaves the config unchanged.
    if(result.isSuccessful) {
        result.body()?.let {
            com.ralsadex.tv.tclchannel.player.ConfigManger.configManger?.setPopWindowConfig(it)
        }
        cf.a_2.a.i("get pop window final config:${com.ralsadex.tv.tclchannel.player.ConfigManger.configManger?.uploadPopWindowEvent()} ")
    }

}
