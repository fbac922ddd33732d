/*
 * Callback that receives each accessibility event a child view asks to send.
 */
package com.ralsadex.tv.tclchannel.ui.player;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public interface PlayBackAccessibilityListener {
    void onRequestSendAccessibilityEvent(View child, AccessibilityEvent event);
}
