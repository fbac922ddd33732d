package com.ralsadex.tv.tclchannel.ui.live

private fun ProgramGuideManager<*>.notifyProgramNotSupportFromLoad() {
    // This sends the same notification as the categories path; only the caller differs.
    notifyRequestProgramNotSupport()
}
