/*
 * Coroutine exception handler for guide loading: it logs the failure, then passes it to the owning
 * ProgramGuideManager on the main dispatcher.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProgramGuideManagerExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val manager: ProgramGuideManager<*>
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e("Load epg list error: ${exception.localizedMessage}")
        // handleException is not a suspend function, so a fresh Main-dispatcher scope runs the
        // suspending notify call; this scope has no parent job and is not cancelled with the
        // manager.
        CoroutineScope(Dispatchers.Main).launch {
            manager.notifyRequestProgramFailSuspend(exception)
        }
    }
}
