/*
 * Single-method callback reporting a toggle state together with an int source.
 */
package com.ralsadex.tv.tclchannel.ui.callback;

public interface NavigationMenuCallback {
    void navMenuToggle(boolean toggle, int source);
}
