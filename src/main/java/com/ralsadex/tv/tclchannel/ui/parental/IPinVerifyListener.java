/*
 * Callbacks for the three outcomes of a PIN check.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

public interface IPinVerifyListener {
    public void onPinOk();
    public void onPinCancel();
    public void onPinFailMaxTimes();
}
