package com.ralsadex.tv.tclchannel

import cf.Logger2
import com.ralsadex.tv.tclchannel.network.model.user.UserInfo

/**
 * A null userInfo skips every update below.
 */
suspend fun step3GetUserInfoDnt(userInfo: UserInfo?) = userInfo?.let {
    // Only available == true gives true; false and null both give false.
    var dnt = if (userInfo.available == true) true else false
    if (userInfo.available == null) {// not set user. dnt
        Logger2.i("not set uesr. dnt, set it to server, $dnt")
        IdeoApp.updateUserSetting(dnt, null)
    }
    Constants.USER?.dnt = dnt // refresh constant user's dnt flag.
    Logger2.e("constant dnt = ${Constants.USER?.dnt}")
}
