package com.ralsadex.tv.tclchannel.network.model.user

/**
 * The signed-in user, kept in Constants.USER and saved with Gson in the encrypted prefs "user".
 * expiredTime is the time in ms when the access token runs out.
 */
data class LoggedInUser(
    var userId: String,
    var dataId: String,
    var displayName: String?,
    var tokenType: String,
    var accessToken: String,
    var refreshToken: String,
    var expiredTime: Long,
    var dnt: Boolean = false,
    var cognitoInfo: CognitoTokenResponse? = null
)
