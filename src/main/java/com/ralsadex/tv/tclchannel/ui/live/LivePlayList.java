/*
 * Abstract base holding a play-list index that starts at -1.
 */
package com.ralsadex.tv.tclchannel.ui.live;

public abstract class LivePlayList<T> {
	private int playingPlayListIndex = -1;
}
