/*
 * Builds the Essential aigcSelectStart event. It stores page as the page, nodeId as channelId,
 * selectId as movieId and contentName as name.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class AigcSelectStart extends BaseAnalyticsEvent {
    private final String page;
    private final String nodeId;
    private final String selectId;
    private final String contentName;

    public AigcSelectStart(String page, String nodeId, String selectId, String contentName) {
        // Mask 16320 keeps the three identifier slots and defaults every slot from logVersion
        // through the stream type.
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.aigcSelectStart,
                nodeId, selectId, contentName,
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
        // constructor; a null nodeId, for example, fails as channelId.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Intrinsics.checkNotNullParameter(selectId, "selectId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        this.page = page;
        this.nodeId = nodeId;
        this.selectId = selectId;
        this.contentName = contentName;
    }
}
