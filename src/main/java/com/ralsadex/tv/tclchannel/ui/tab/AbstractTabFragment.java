/*
 * Base class for pages shown as tabs. It keeps an optional side-menu reference and gives empty
 * defaults for the countdown, program-switch and visibility hooks, so a subclass overrides only
 * what it needs. Focus restoration is the only method a subclass must implement.
 */
package com.ralsadex.tv.tclchannel.ui.tab;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.tclchannel.ui.IOnBackMenuListener;
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu;

public abstract class AbstractTabFragment extends Fragment implements IOnBackMenuListener {
    private ISideMenu sideMenu;

    public AbstractTabFragment(ISideMenu iSideMenu) {
        this.sideMenu = iSideMenu;
    }

    /**
     * With this constructor the side menu stays null until setSideMenu is called.
     */
    public AbstractTabFragment() {
        this(null);
    }

    public abstract void restoreFocus(boolean packageFlag);

    public void cancelCountDown() {
    }

    public void resetCountDown() {
    }


    public void switchToProgramWithBundleId(String pkg, String serviceId) {
    }

    public boolean onBack() {
        return false;
    }

    public void onTabFragmentVisibilityChanged(boolean isVisible) {
    }

    /**
     * By default the key is reported as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public final ISideMenu getSideMenu() {
        return sideMenu;
    }

    public final void setSideMenu(ISideMenu iSideMenu) {
        sideMenu = iSideMenu;
    }
}
