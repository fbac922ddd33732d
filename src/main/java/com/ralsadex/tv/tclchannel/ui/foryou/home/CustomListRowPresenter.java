/*
 * A Leanback list-row presenter that hides each row's horizontal grid view from accessibility
 * services. After the base presenter sets up a row view holder, it attaches one shared delegate
 * that marks the grid's node as not visible to the user.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public final class CustomListRowPresenter extends ListRowPresenter {
    private final View.AccessibilityDelegate listRowAccessibilityDelegate = new View.AccessibilityDelegate() {

        @Override // android.view.View.AccessibilityDelegate
        public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
            // This is set after the default initialization so the base values are filled in first
            // and only visibility is overridden.
            accessibilityNodeInfo.setVisibleToUser(false);
        }
    };

    @Override // androidx.leanback.widget.ListRowPresenter
    public void initializeRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        super.initializeRowViewHolder(viewHolder);
        ListRowPresenter.ViewHolder listRowViewHolder = (ListRowPresenter.ViewHolder) viewHolder;
        // Casting a null holder gives null, so this check covers both a missing holder and a
        // missing grid view.
        if ((listRowViewHolder != null ? listRowViewHolder.getGridView() : null) != null) {
            listRowViewHolder.getGridView().setAccessibilityDelegate(this.listRowAccessibilityDelegate);
        }
    }
}
