/*
 * Callback for focusing the top table menu, querying that focus, or jumping to a position.
 */
package com.ralsadex.tv.tclchannel.ui.callback;

public interface ISideMenu {
    void focusOnTopTableMenu();

    boolean isFocusOnTopTableMenu();

    void goToMenu(int position);
}
