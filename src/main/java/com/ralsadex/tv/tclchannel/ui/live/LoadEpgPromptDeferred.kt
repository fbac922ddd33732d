/*
 * Times one call to loadEpgPromptPrograms, stores its result in the manager's allPrompt, and
 * returns the ended Cost so the caller can read or log the timing.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.utils.Cost
import kotlinx.coroutines.CoroutineScope

@Suppress("kotlin:S3776")
internal suspend fun ProgramGuideManager<*>.loadEpgPromptDeferred(
    promptChlList: MutableList<String>,
    promptBundleMap: HashMap<String, Channel>,
    topCoroutineScope: CoroutineScope
): Cost {
    val cost = Cost("loadEpgPromptPrograms")
    allPrompt = loadEpgPromptPrograms(
        promptChlList, promptBundleMap, topCoroutineScope
    )
    cost.end()
    return cost
}
