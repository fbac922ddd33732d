// Stand-in for androidx.leanback:leanback-tab (LeanbackTabLayout), which no registry serves.
// Written from the app's callers only.
package androidx.leanback.tab;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The tab row paired with LeanbackViewPager: the tab that takes the focus is selected, so its page
 * is shown, and the focus enters the row on the selected tab.
 */
public class LeanbackTabLayout extends TabLayout {

    public LeanbackTabLayout(Context context) {
        super(context);
    }

    public LeanbackTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        tab.view.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !tab.isSelected()) {
                tab.select();
            }
        });
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        Tab selected = getTabAt(getSelectedTabPosition());
        if (!hasFocus() && selected != null) {
            views.add(selected.view);
            return;
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        Tab selected = getTabAt(getSelectedTabPosition());
        if (selected != null) {
            return selected.view.requestFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
