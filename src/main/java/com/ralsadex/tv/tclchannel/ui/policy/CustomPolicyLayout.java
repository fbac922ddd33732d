/*
 * Layout for the policy settings area that watches accessibility events raised by its children and
 * records in TalkBackManager's shared state whether focus is on this area.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.ralsadex.tv.tclchannel.ui.components.NavigationMenu;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;

public final class CustomPolicyLayout extends RelativeLayout {


    public CustomPolicyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // When accessibility focus leaves a child, the policy area is stored as the last focus and
        // the current focus is set to RESET.
        if (event!= null && AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED == event.getEventType()) {
            TalkBackManager.Companion.setLastAccessibilityFocus(TalkBackManager.AccessibilityFocus.POLICY_SETTINGS);
            TalkBackManager.Companion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.RESET);
        }else if ((event!= null && AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED == event.getEventType())) {
            // When a child gains accessibility focus, the policy area becomes the current focus
            // and the navigation menu's TalkBack state is closed, provided a manager and a menu
            // exist.
            TalkBackManager.Companion.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.POLICY_SETTINGS);
            boolean isFocused = event!= null && AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED == event.getEventType();
            if (isFocused ){
                TalkBackManager talkBackManager = TalkBackManager.Companion.getTalkBackManager();
                if (talkBackManager != null) {
                    NavigationMenu navigationMenu = talkBackManager.getNavigationFragment();
                    if (navigationMenu != null) {
                        navigationMenu.closeNavTalkback();
                    }
                }
            }

        }
        // Every path ends here, so recording focus never stops the event from being passed on to
        // the parent.
        return super.onRequestSendAccessibilityEvent(child, event);
    }
}
