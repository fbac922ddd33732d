/*
 * Reports an operation's outcome: onSuccess, or onFail with an optional exception and an integer
 * code from the companion constants.
 */
package com.ralsadex.tv.tclchannel.ui.callback

interface ICallback{
    companion object{
        val ERROR_MAX_COUNT = 999
        val ERROR_NORMAL = 1999
        val ERROR_NO_PROGRAM = 2000
        val ERROR_KIDS_NO_FAV = 3000
        val ERROR_AWS_CREDENTIALS_PROVIDER_NULL = 4000
        val ERROR_HTTP_NO_OK = 5000
    }

    fun onSuccess()

    /**
     * The code defaults to ERROR_NORMAL when the caller passes none.
     */
    fun onFail(exception: Exception?, code: Int = ERROR_NORMAL)
}
