/*
 * Image button that cannot be focused in either key or touch mode, so focus moves past it.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that never takes focus.
 */

public final class CustomImageButton extends AppCompatImageButton {

    public CustomImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
    }
}
