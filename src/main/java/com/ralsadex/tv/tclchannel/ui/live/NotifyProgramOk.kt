/*
 * Reports success with the given categories and the manager's listRecommendLines.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.model.livetv.Category

internal fun ProgramGuideManager<*>.notifyProgramOk(categoryList: List<UICategoryItem>) {
    notifyRequestProgramOk(
        categorys = categoryList,
        listLines = listRecommendLines
    )
}
