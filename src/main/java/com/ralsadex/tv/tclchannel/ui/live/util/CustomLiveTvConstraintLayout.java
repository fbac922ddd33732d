/*
 * Passes accessibility events from child views on unchanged, while keeping the shared
 * TalkBackManager companion told whether accessibility focus is inside this live TV layout. When
 * focus leaves, the category menu is stored as the last focus and the current focus is reset. When
 * focus arrives, any open navigation TalkBack is closed and the category menu becomes the current
 * focus.
 */
package com.ralsadex.tv.tclchannel.ui.live.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralsadex.tv.tclchannel.ui.components.NavigationMenu;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;

/**
 * Keeps the TalkBack focus state up to date when accessibility focus
 * enters or leaves this layout.
 */
public final class CustomLiveTvConstraintLayout extends ConstraintLayout {


    public CustomLiveTvConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        TalkBackManager.Companion talkBackCompanion = TalkBackManager.Companion;
        // 65536: accessibility focus cleared
        if (event != null && 65536 == event.getEventType()) {
            // Marks the category menu as the area just left, then clears the current focus so no
            // area counts as focused.
            talkBackCompanion.setLastAccessibilityFocus(TalkBackManager.AccessibilityFocus.CATEGORY_MENU);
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
            talkBackCompanion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.CATEGORY_MENU);
        }
        // The parent's result is returned whatever the focus bookkeeping did, so the event still
        // propagates as normal.
        return super.onRequestSendAccessibilityEvent(child, event);
    }
}
