/*
 * Logs the message and stack trace of a failed coroutine job; as a context element keyed by
 * CoroutineExceptionHandler, it can be added to a coroutine scope.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LiveTVPlayerExceptionHandler(private val fragment: LiveTVPlayerFragment<*>) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message is concatenated as the text null.
        Log.e("LivePlayerFragment", "coroutine job failed\uff1a " + exception.message)
        exception.printStackTrace()
    }
}
