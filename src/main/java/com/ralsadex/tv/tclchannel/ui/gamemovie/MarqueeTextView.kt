/*
 * Keeps the text on one line and switches between an endless marquee and an end ellipsis. Enabling
 * also selects the view, and isFocused then reports true, so the TextView runs its marquee without
 * real focus.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A one-line text that scrolls its overflow while marquee is enabled, focused or not. */
class MarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var marqueeEnable = false

    fun setMarqueeEnable(enable: Boolean) {
        marqueeEnable = enable
        isSingleLine = true
        ellipsize = if (enable) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        // A limit of -1 repeats the marquee without end.
        marqueeRepeatLimit = -1
        isSelected = enable
    }

    override fun isFocused(): Boolean = marqueeEnable || super.isFocused()
}
