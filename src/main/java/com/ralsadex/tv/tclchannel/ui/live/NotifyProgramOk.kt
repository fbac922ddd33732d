package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.model.livetv.Category

private fun ProgramGuideManager<*>.notifyProgramOk(categoryList: List<Category>) {
    // The recommend list is the manager's listRecommendLines at the moment of the call.
    notifyRequestProgramOk(
        categoryList = categoryList,
        recommendList = listRecommendLines
    )
}
