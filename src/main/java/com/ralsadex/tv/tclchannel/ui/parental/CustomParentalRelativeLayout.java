/*
 * Passes accessibility events from child views on unchanged, while keeping the shared
 * TalkBackManager companion told whether accessibility focus is inside the parental settings
 * layout. When focus leaves, policy settings is stored as the last focus and the current focus is
 * reset. When focus arrives, any open navigation TalkBack is closed and policy settings becomes
 * the current focus.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.ralsadex.tv.tclchannel.ui.components.NavigationMenu;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;

/**
 * Keeps the TalkBack focus state up to date when accessibility focus
 * enters or leaves the parental settings layout.
 */
public final class CustomParentalRelativeLayout extends RelativeLayout {


    public CustomParentalRelativeLayout(Context context,
                                        AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        TalkBackManager.Companion talkBackCompanion = TalkBackManager.Companion;
        // 65536: accessibility focus cleared
        if (event != null && 65536 == event.getEventType()) {
            // Marks policy settings as the area just left, then clears the current focus so no
            // area counts as focused.
            talkBackCompanion.setLastAccessibilityFocus(TalkBackManager.AccessibilityFocus.POLICY_SETTINGS);
            talkBackCompanion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.RESET);
        // 32768: accessibility focus gained
        } else if (event != null && 32768 == event.getEventType()) {
            if (event != null && 32768 == event.getEventType()) {
                TalkBackManager talkBackManager = talkBackCompanion.getTalkBackManager();
                // The manager and its navigation fragment may each be missing, and both are
                // null-checked, so closing is skipped rather than failing.
                NavigationMenu navigationFragment = talkBackManager != null ? talkBackManager.getNavigationFragment() : null;
                if (navigationFragment != null) {
                    navigationFragment.closeNavTalkback();
                }
            }
            talkBackCompanion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.POLICY_SETTINGS);
        }
        // The parent's result is returned whatever the focus bookkeeping did, so the event still
        // propagates as normal.
        return super.onRequestSendAccessibilityEvent(child, event);
    }
}
