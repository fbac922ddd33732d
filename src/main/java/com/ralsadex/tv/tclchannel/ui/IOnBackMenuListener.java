package com.ralsadex.tv.tclchannel.ui;

/**
 * MenuLaunchableFragment implements this, so each menu fragment decides for itself whether back is
 * handled.
 */
public interface IOnBackMenuListener {

    /**
     * @return true if the back key event was consumed, otherwise false.
     */
    public boolean onBack();
}
