/*
 * Reports a cancellation as a program failure, keeping only its message.
 */
package com.ralsadex.tv.tclchannel.ui.live

internal fun ProgramGuideManager<*>.notifyCategoryRequestCancelled(
    cancellation: Throwable
) {
    notifyRequestProgramFail(
        e = Exception(cancellation.message)
    )
}
