/*
 * Runs after a favorite channel is deleted. On success it removes the channel from
 * favoriteManager's cache and drops its entry from the manager's channelEntriesMap and channels
 * list. When the cache becomes empty it also removes the favorite category, and it notifies the
 * category and list listeners before forwarding success. On failure it only logs and passes the
 * exception on.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.ui.callback.ICallback

class DelFavChannelCallback(
    val channel: Channel,
    val manager: ProgramGuideManager<*>,
    val callback: ICallback?
) : ICallback {

    override fun onFail(e: Exception? , code :Int) {
        Timber.tag("AWSTCL")
        Timber.e("del fav channel fail,  " + channel.bundleId)
        callback?.onFail(e)
    }

    override fun onSuccess() {
        // A null result means the channel was not in the favorite cache, and the listeners are
        // then skipped at the check further down.
        val delChannel =
            ProgramGuideManager.favoriteManager.removeFavChannelFromCache(channel.bundleId)

        Timber.tag("AWSTCL")
        Timber.i(
            "del fav channel done.  " + channel.bundleId
                    + " ," + manager.favlistListener.size + ", id:" + channel.id +
                    ", size:" + manager.channelEntriesMap.size + " "
        )

        // For a favorite-id entry, the channel's own id is the key in channelEntriesMap and
        // channels. Otherwise its favId is used.
        var index = -1
        var iter: MutableListIterator<Channel>?
        if (channel.isFavId) {
            manager.channelEntriesMap.remove(channel.id)
            iter = manager.channels.listIterator(manager.channels.size)
            // The list is scanned from the end, so only the last matching entry is removed. After
            // previous() returns the element at index 1, nextIndex() is also 1, which gives the
            // position of that match.
            while (iter.hasPrevious()) {
                val it = iter.previous()
                if (channel.id == it.id) {
                    index = iter.nextIndex()
                    break
                }
            }
            if (index >= 0) {
                manager.channels.removeAt(index)
                Timber.i("not remove fav channel item  at $index for  ${channel.bundleId}")
            } else {
                Timber.i("not remove channel item  for " + channel.bundleId)
            }
        } else {
            val favId = channel.favId

            manager.channelEntriesMap.remove(favId)
            iter = manager.channels.listIterator(manager.channels.size)
            while (iter.hasPrevious()) {
                val it = iter.previous()
                if (it.id == favId) {
                    index = iter.nextIndex()
                    break
                }
            }

            if (index >= 0) {
                manager.channels.removeAt(index)
                Timber.i("not remove fav channel item  at $index for  $favId")
            } else {
                Timber.i("not remove channel item  for $favId")
            }
        }

        // The map and list entries were already removed above, so a channel missing from the cache
        // still leaves the on-screen list.
        if (delChannel == null) {
            // has delete ignore.
            Timber.tag("AWSTCL")
            Timber.w(
                "sync callback, del fav channel but has not exist ignore.  " + channel.bundleId + " "
            )
            callback?.onSuccess()
            return
        }

        Timber.tag("AWSTCL")
        Timber.d("del fav channel done. after del size:" + manager.channelEntriesMap.size)
        // check is exist category
        if (ProgramGuideManager.favoriteManager.cacheFavMapEmpty()) {
            val item =
                manager.uiCategoryList[manager.CATEGORORY_INDEX_FAVORITE] as UICategoryItem
            if (item.isFav) {
                manager.uiCategoryList.removeAt(manager.CATEGORORY_INDEX_FAVORITE)
                for (call in manager.favCategoryListener) {
                    call.onDataDel(item, manager.CATEGORORY_INDEX_FAVORITE)
                }
            }
        }
        // callback.
        for (call in manager.favlistListener) {
            call.onDataDel(delChannel)
        }
        callback?.onSuccess()
    }
}
