/*
 * Passes navigation, key, back, visibility and countdown events on to whichever tab
 * getCurrentFragment returns, and keeps an on-screen clock refreshed. Each forwarding method first
 * checks for a null current tab: the boolean ones then return false, meaning not handled, and the
 * void ones do nothing. initCurrentTimeUpdater needs the inflated view that holds the clock
 * TextView.
 */
package com.ralsadex.tv.tclchannel.ui.tab;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment;
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil;
import com.ralsadex.tv.tclchannel.ui.live.util.SimpleUiUpdater;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public abstract class BaseContainerFragment extends MenuLaunchableFragment {

    // Entry point used by the periodic updater to refresh the clock text
    public static void updateCurrentTime(ObjectRef currTime) {
        setCurrentTimeText(currTime);
    }

    /**
     * Formats the current wall-clock time with ProgramGuideUtil and writes it into the TextView
     * held by the reference; the reference's element must already be set, as
     * initCurrentTimeUpdater does before it schedules updates.
     */
    private static final void setCurrentTimeText(ObjectRef currTime) {
        Intrinsics.checkNotNullParameter(currTime, "$currTime");
        ((TextView) currTime.element).setText(ProgramGuideUtil.INSTANCE.getLocalTimeString(System.currentTimeMillis()));
    }

    @Override
    public void backFromMenu(boolean packageFlag) {
        // Coming back from the menu gives focus back to the active tab, with the flag passed on
        // unchanged.
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.restoreFocus(packageFlag);
        }
    }

    @Override
    public void goToMenu(int focusId) {
        getNavigationMenuCallback().navMenuToggle(true, focusId);

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the current tab is told of the hidden change; other child tabs are not notified
        // here.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onHiddenChanged(hidden);
        }
    }

    @Override
    public void cancelCountDown() {
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.cancelCountDown();
        }
    }

    @Override
    public void resetCountDown() {
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.resetCountDown();
        }
    }

    public boolean onBack() {
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            return currentFragment.onBack();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            return currentFragment.onKeyUp(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AbstractTabFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            return currentFragment.onKeyDown(keyCode, event);
        }
        return false;
    }

    public abstract AbstractTabFragment getCurrentFragment();

    public final void initCurrentTimeUpdater(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // The TextView is wrapped in a reference so the updater lambda can capture it.
        ObjectRef currTime = new ObjectRef();
        View findViewById = view.findViewById(R.id.live_tab_curr_time);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.live_tab_curr_time)");
        currTime.element = (TextView) findViewById;
        // The updater runs the clock refresh with this fragment as its owner; the created object
        // is not kept in a field.
        new SimpleUiUpdater(this, () -> updateCurrentTime(currTime), 0L, 4, null);

    }
}
