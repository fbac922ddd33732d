/*
 * Orders EPG objects by ascending index, using compareValues on each index.
 */
package com.ralsadex.tv.tclchannel.ui.live

import com.ralsadex.tv.tclchannel.network.model.EPG

import java.util.Comparator

class EpgIndexComparator : Comparator<EPG> {
    override fun compare(o1: EPG, o2: EPG) = compareValues(o1.index, o2.index)
}
