/*
 * Records a stream resume with channelOrVod, bundle id and name in the leading slots, like
 * StreamPause. It carries no duration, so every later base slot is null or zero. All four
 * arguments must be non-null and are also stored in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class StreamResume extends BaseAnalyticsEvent {
    private final String page;
    private final String channelOrVod;
    private final String bundleId;
    private final String name;

    public StreamResume(String page, String channelOrVod, String bundleId, String name) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.streamResume,
                channelOrVod,
                bundleId,
                name,
                0, null, null, null, null, null, null, 0, 16320, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelOrVod, "channelOrVod");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(name, "name");
        this.page = page;
        this.channelOrVod = channelOrVod;
        this.bundleId = bundleId;
        this.name = name;
    }
}
