/*
 * Builds the Essential channelPreviewStart event: channelId goes to the base channelId,
 * programIndexInfo to movieId and channelName to name. In the super call the last two come in the
 * reverse of their parameter order.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelPreviewStart extends BaseAnalyticsEvent {
    private final String page;
    private final String channelId;
    private final String channelName;
    private final String programIndexInfo;

    public ChannelPreviewStart(String page, String channelId, String channelName, String programIndexInfo) {
        // Mask 16320 keeps channelId, movieId and name and defaults every slot from logVersion
        // through the stream type.
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.channelPreviewStart,
                channelId,
                programIndexInfo, channelName,
                0,
                null,
                null,
                null,
                null,
                null,
                null,
                0,
                16320,
                null
        );
        // These checks run after super(), so a null argument has already failed in the base
        // constructor; a null programIndexInfo, for example, fails as movieId.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(channelName, "channelName");
        Intrinsics.checkNotNullParameter(programIndexInfo, "programIndexInfo");
        this.page = page;
        this.channelId = channelId;
        this.channelName = channelName;
        this.programIndexInfo = programIndexInfo;
    }
}
