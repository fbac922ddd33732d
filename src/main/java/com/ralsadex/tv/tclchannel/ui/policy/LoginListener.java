/*
 * Callbacks reporting connection, connection errors, country lookup failure and completion.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

public interface LoginListener {
    void connect();
    void onConnectError();
    void onGetCountryInfoFail(boolean z);
    void onCompete(boolean z);
}
