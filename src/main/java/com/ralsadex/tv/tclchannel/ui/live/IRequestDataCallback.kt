/*
 * Callback for async list requests, reporting success with an optional request tag, failure, or no
 * support.
 */
package com.ralsadex.tv.tclchannel.ui.live

interface IRequestDataCallback<T> {
    fun onRequestDataDone(value: List<T>, reqType: Any? = null)
    fun onRequestDataFail(reason: String)
    fun onRequestDataNotSupport(reason: String)
}
