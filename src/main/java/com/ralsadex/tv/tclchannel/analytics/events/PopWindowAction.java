/*
 * PolicyPopWindowEvent sends the constant name, enter or exit, as event text.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public enum PopWindowAction {
    enter,
    exit
}
