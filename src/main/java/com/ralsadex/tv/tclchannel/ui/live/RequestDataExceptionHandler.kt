/*
 * Handles failures in data-request coroutines: it logs the message and, only while the fragment's
 * screen is alive, passes it to the fragment's onRequestDataFail on the main thread.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keyed by CoroutineExceptionHandler, so adding it to a coroutine context makes it that context's
 * handler.
 */
class RequestDataExceptionHandler(private val fragment:LiveNewFragment) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(" requestDataExceptionHandler ->  " + exception.localizedMessage)
        if( fragment.isScreenAlive() ) {
            CoroutineScope(Dispatchers.Main).launch {
                // A null message is replaced by a fixed fallback text.
                fragment.onRequestDataFail(exception.localizedMessage ?: "Unknown error.")
            }
        }
    }
}
