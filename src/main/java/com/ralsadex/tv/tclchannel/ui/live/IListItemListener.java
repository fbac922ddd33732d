/*
 * Listener for clicks and focus changes on list items, plus updates to a channel line's playing
 * program.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.view.View;

import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;

public interface IListItemListener<T> {
	void onItemClick(View view, T t, int i);

	boolean onItemFocusChange(View view, boolean z, T t, int i);

	void onPlayingProgramUpdate(ChannelLine channelLine, Channel channel, Program program);
}
