package com.ralsadex.tv.tclchannel.ui.live

private fun ProgramGuideManager<*>.notifyCategoryRequestCancelled(
    cancellation: Throwable
) {
    // Only the message is kept; the cancellation's type and stack are dropped.
    notifyRequestProgramFail(
        exception = Exception(cancellation.message)
    )
}
