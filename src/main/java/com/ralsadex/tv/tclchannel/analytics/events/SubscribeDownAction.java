/*
 * Choice reported by SubscribeDown, which sends the constant's name, play or exit.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public enum SubscribeDownAction {
    play,
    exit
}
