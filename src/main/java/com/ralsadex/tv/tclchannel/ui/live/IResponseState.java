/*
 * Marker interface with no members, used only as a type.
 */
package com.ralsadex.tv.tclchannel.ui.live;

public interface IResponseState {
}
