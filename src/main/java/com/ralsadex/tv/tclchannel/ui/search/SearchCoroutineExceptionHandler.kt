package com.ralsadex.tv.tclchannel.ui.search

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Handles coroutine exceptions during search result loading
 * by reporting them on the UI thread.
 */
class SearchCoroutineExceptionHandler(
    val fragment: SearchFragment,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // With no activity attached, the error is dropped without a toast or log.
        fragment.activity?.runOnUiThread(SearchCoroutineErrorRunnable(fragment, exception))
    }

}
