/*
 * Fetches one category's EPG and tags it with its position so results can be sorted later. It then
 * maps its channels' programs and times that step.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.EPG
import com.ralsadex.tv.tclchannel.network.model.livetv.Category
import com.ralsadex.tv.tclchannel.utils.Cost

/**
 * Get the EPG of the given category and map the programs of its channels.
 */
internal fun ProgramGuideManager<*>.loadEpg(index: Int, category: Category): EPG? {
    return TCLChannelApis.blockExecute(
        call = tclChannelApis.getEPGByCategory(categoryID = category.id, type = category.type),
        cost = Cost("getEPGByCategory${category.name}")
    )?.also { epg ->
        epg.index = index
        // The timing key includes the channel count, for example 12 channels gives "mapProgram12".
        // Start and end must use the same key.
        val costKey = "mapProgram${epg.channels.size}"
        Cost.start(costKey)
        mapProgram(epg.channels)
        Cost.end(costKey)
    }
}
