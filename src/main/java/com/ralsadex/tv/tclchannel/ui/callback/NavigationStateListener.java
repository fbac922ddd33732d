/*
 * Single-method listener receiving an enabled flag and a message on each state change.
 */
package com.ralsadex.tv.tclchannel.ui.callback;

public interface NavigationStateListener {
    void onStateChanged(boolean enable, String message);
}
