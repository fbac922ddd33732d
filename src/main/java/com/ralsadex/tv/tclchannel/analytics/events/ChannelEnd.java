/*
 * Builds the Essential channelEnd event, which carries only page and channelId. Mask 16368 blanks
 * movieId and name to "" and defaults every later slot, so the null placeholders never reach the
 * base null checks.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelEnd extends BaseAnalyticsEvent {
    private final String page;
    private final String channelId;

    public ChannelEnd(String page, String channelId) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.channelEnd,
                channelId,
                null,
                null,
                0,
                null,
                null,
                null,
                null,
                null,
                null,
                0,
                16368,
                null
        );
        // A null page or channelId has already failed in the base constructor, before these checks
        // run.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        this.page = page;
        this.channelId = channelId;
    }
}
