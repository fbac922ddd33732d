/*
 * Builds the Essential aigcPlayStart event. It stores page as the page, nodeId as channelId,
 * bundleId as movieId and contentName as name.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class AigcStart extends BaseAnalyticsEvent {
    private final String page;
    private final String nodeId;
    private final String bundleId;
    private final String contentName;

    public AigcStart(String page, String nodeId, String bundleId, String contentName) {
        // Mask 16320 keeps the three identifier slots and defaults every slot from logVersion
        // through the stream type.
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.aigcPlayStart,
                nodeId, bundleId, contentName,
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
        // constructor; a null bundleId, for example, fails as movieId.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        this.page = page;
        this.nodeId = nodeId;
        this.bundleId = bundleId;
        this.contentName = contentName;
    }
}
