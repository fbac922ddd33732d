/*
 * Identifies the pop-up window; PolicyPopWindowEvent reports the constant's name.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public enum PopWindowName {
    popWin1,
    popWin2Show,
    popWin2Select
}
