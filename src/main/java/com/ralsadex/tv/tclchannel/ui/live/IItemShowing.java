/*
 * Callback that receives an item and an index when shown.
 */
package com.ralsadex.tv.tclchannel.ui.live;

public interface IItemShowing<T> {
	void onItemShowing(T t, int i);
}
