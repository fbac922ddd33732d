package com.ralsadex.tv.tclchannel.ui.live

// Reports a failed program request from the coroutine exception handler.
internal suspend fun ProgramGuideManager<*>.notifyRequestProgramFailSuspend(e: Throwable) {
    // Suspending wrapper so suspending code can report a failed program request.
    this.notifyRequestProgramFail(e)
}
