/*
 * Base fragment for screens driven by a side navigation menu. Subclasses must implement
 * backFromMenu and onBack, and may override the key and count-down hooks, which do nothing here.
 * The menu callback is held in a public field that the setter also writes.
 */
package com.ralsadex.tv.tclchannel.ui;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu;
import com.ralsadex.tv.tclchannel.ui.callback.NavigationMenuCallback;

/**
 * Menu launchable fragment.
 *
 */
public abstract class MenuLaunchableFragment extends Fragment implements ISideMenu, IOnBackMenuListener {
  public NavigationMenuCallback navigationMenuCallback;

  @Override
  public boolean isFocusOnTopTableMenu() {
    return false;
  }

  /**
   * Back from menu.
   *
   * @param fromSubMenu the from sub menu
   */
  public abstract void backFromMenu(boolean fromSubMenu);

  public NavigationMenuCallback getNavigationMenuCallback() {
    return navigationMenuCallback;
  }

  public void setNavigationMenuCallback(NavigationMenuCallback navigationMenuCallback) {
    this.navigationMenuCallback = navigationMenuCallback;
  }

  /**
   * Returns false so that the key stays unhandled unless a subclass overrides this; onKeyDown
   * behaves the same way.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  public void resetCountDown() {

  }

  public void cancelCountDown() {

  }
}
