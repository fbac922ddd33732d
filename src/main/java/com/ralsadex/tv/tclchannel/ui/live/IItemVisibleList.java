/*
 * Contract for a grid-backed list: looks up items by adapter position and reports removed views
 * and changes in item view visibility.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.view.View;

import androidx.leanback.widget.BaseGridView;

import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine;

public interface IItemVisibleList<T extends IAbsLine> {
	T getItemForAdapterPos(int i);

	BaseGridView getListView();

	void onItemViewRemoved(String str);

	void onItemViewVisibleChange(T t, int i, boolean z, View view);
}
