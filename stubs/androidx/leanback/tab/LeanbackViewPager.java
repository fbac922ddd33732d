// Stand-in for androidx.leanback:leanback-tab (LeanbackViewPager), which no registry serves.
// Written from the app's callers only.
package androidx.leanback.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

/** The ViewPager the tab screen inflates: its pages change through the tab row (LeanbackTabLayout), not by the arrow keys. */
public class LeanbackViewPager extends ViewPager {

    public LeanbackViewPager(Context context) {
        super(context);
    }

    public LeanbackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
