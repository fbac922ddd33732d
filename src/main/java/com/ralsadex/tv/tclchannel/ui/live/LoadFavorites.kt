/*
 * Reloads favorites and returns the finished Cost timing for the caller to read.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.utils.Cost

import kotlin.jvm.internal.Ref.ObjectRef

internal fun ProgramGuideManager<*>.loadFavorites(
    bundleSet: ObjectRef<Set<String>>
): Cost {
    val costLoadFav = Cost("loadFav")
    // Both stores are emptied first, so entries from an earlier load are not carried over.
    ProgramGuideManager.favoriteManager.clearFavVod()
    ProgramGuideManager.favoriteManager.clearFavMap()

    // The result goes back to the caller through this reference.
    bundleSet.element = loadFavChannels(true)

    loadFavPrograms()

    costLoadFav.end()

    return costLoadFav
}
