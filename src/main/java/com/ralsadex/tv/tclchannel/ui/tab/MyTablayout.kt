package com.ralsadex.tv.tclchannel.ui.tab

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.tab.LeanbackTabLayout

/**
 * The tab row of fragment_tab_layout. TabContainerFragment asks it which tab holds the focus.
 */
class MyTablayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LeanbackTabLayout(context, attrs) {

    fun isFocusTab(index: Int): Boolean = getTabAt(index)?.view?.hasFocus() == true
}
