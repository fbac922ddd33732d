/*
 * Forwards a not-supported result to notifyRequestProgramNotSupport without arguments.
 */
package com.ralsadex.tv.tclchannel.ui.live

internal fun ProgramGuideManager<*>.notifyProgramNotSupportFromLoad() {
    notifyRequestProgramNotSupport()
}
