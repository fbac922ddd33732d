/*
 * Two constants, OnDNT and OffDNT, marking a DNT setting switched on or off.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public enum UserClickEvent {
    OnDNT,
    OffDNT
}
