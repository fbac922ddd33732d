package com.ralsadex.tv.tclchannel.ui.live.item;

/**
 * Abstract info of a line: its id and title
 */
public interface IAbsLine {

    /**
     * Get bundle id/ line id
     */
    String getLineId();

    /**
     * Get line title
     */
    String getLineTitle();
}
