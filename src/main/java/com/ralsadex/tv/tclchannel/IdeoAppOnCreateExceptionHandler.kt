package com.ralsadex.tv.tclchannel

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class IdeoAppOnCreateExceptionHandler (key: CoroutineExceptionHandler.Key)  :AbstractCoroutineContextElement(key),CoroutineExceptionHandler{
    /**
     * Logs one fixed message. The exception itself is neither logged nor rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        cf.a_2.a.e("Get pop window meet exception.")
    }
}
