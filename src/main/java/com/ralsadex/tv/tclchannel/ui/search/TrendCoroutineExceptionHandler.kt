/*
 * Coroutine exception handler for trending loads that passes each failure to
 * TrendCoroutineErrorRunnable on the UI thread.
 */
package com.ralsadex.tv.tclchannel.ui.search

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class TrendCoroutineExceptionHandler(
    val fragment: SearchFragment,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // With no attached activity, nothing is shown.
        fragment.activity?.runOnUiThread(TrendCoroutineErrorRunnable(fragment, exception))
    }

}
