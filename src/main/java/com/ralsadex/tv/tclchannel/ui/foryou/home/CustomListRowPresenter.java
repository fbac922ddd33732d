package com.ralsadex.tv.tclchannel.ui.foryou.home;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.leanback.widget.p0_2;
import androidx.leanback.widget.w_2;

public final class CustomListRowPresenter extends w_2 {
    /**
     * One shared delegate that hides the row view's node from accessibility services, so focus
     * goes to its cards and not to the row container.
     */
    private final View.AccessibilityDelegate listRowAccessibilityDelegate = new View.AccessibilityDelegate() {

        @Override // android.view.View.AccessibilityDelegate
        public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
            accessibilityNodeInfo.setVisibleToUser(false);
        }
    };

    @Override // androidx.leanback.widget.w_2
    public void initializeRowViewHolder(p0_2.b_2 viewHolder) {
        super.initializeRowViewHolder(viewHolder);
        w_2.e_2 listRowViewHolder = (w_2.e_2) viewHolder;
        // Both the holder and its n view may be null. The delegate is attached only when the view
        // exists, and the cast above fails for other holder types.
        if ((listRowViewHolder != null ? listRowViewHolder.n : null) != null) {
            listRowViewHolder.n.setAccessibilityDelegate(this.listRowAccessibilityDelegate);
        }
    }
}
