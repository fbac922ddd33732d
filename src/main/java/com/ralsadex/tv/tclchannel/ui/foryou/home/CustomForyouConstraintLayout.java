/*
 * A ConstraintLayout that presents itself to accessibility services as a Button and keeps the
 * shared focus state in TalkBackManager in step with accessibility focus moving inside it. When
 * focus is cleared, it records VOD_PLAY as the last focus and resets the current one. When focus
 * is gained, it sets VOD_PLAY as the current focus and closes the navigation menu's TalkBack
 * handling. Every event is then handed to the base class unchanged.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralsadex.tv.tclchannel.ui.components.NavigationMenu;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;

import kotlin.jvm.internal.Reflection;

public final class CustomForyouConstraintLayout extends ConstraintLayout {
    public CustomForyouConstraintLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // android.view.View
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        if (accessibilityNodeInfo != null) {
            // The class name is the qualified name of the Kotlin class for android.widget.Button,
            // so TalkBack announces this layout as a button.
            accessibilityNodeInfo.setClassName(Reflection.getOrCreateKotlinClass(Button.class).getQualifiedName());
        }
    }

    @Override // android.view.ViewParent
    public boolean onRequestSendAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        // 65536 is AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, sent when a
        // descendant loses accessibility focus.
        if (accessibilityEvent != null && 65536 == accessibilityEvent.getEventType()) {
            TalkBackManager.Companion companion = TalkBackManager.Companion;
            companion.setLastAccessibilityFocus(TalkBackManager.AccessibilityFocus.VOD_PLAY);
            companion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.RESET);
        } else if (accessibilityEvent != null && 32768 == accessibilityEvent.getEventType()) {
            // This branch runs for 32768, TYPE_VIEW_ACCESSIBILITY_FOCUSED. Closing the menu is
            // skipped when there is no manager or no navigation fragment.
            TalkBackManager.Companion companion2 = TalkBackManager.Companion;
            companion2.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.VOD_PLAY);
            if (accessibilityEvent != null && 32768 == accessibilityEvent.getEventType()) {
                TalkBackManager talkBackManager = companion2.getTalkBackManager();
                if (!(talkBackManager == null)) {
                    NavigationMenu navigationFragment = talkBackManager.getNavigationFragment();
                    if (navigationFragment != null) {
                        navigationFragment.closeNavTalkback();
                    }
                }
            }
        }
        // The base result is returned, so the event keeps travelling up the hierarchy whatever
        // branch ran.
        return super.onRequestSendAccessibilityEvent(view, accessibilityEvent);
    }
}
