/*
 * Records the end of a stream as an Essential BaseAnalyticsEvent with Action.streamEnd.
 * channelOrVod, bundle id and name fill the three leading detail slots, and duration comes after
 * three nulls, in the same position StreamPause uses. All five strings must be non-null and are
 * kept in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class StreamEnd extends BaseAnalyticsEvent {
    private final String page;
    private final String channelOrVod;
    private final String bundleId;
    private final String name;
    private final String duration;

    public StreamEnd(String page, String channelOrVod, String bundleId, String name, String duration) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.streamEnd,
                channelOrVod,
                bundleId,
                name,
                0, null, null, null, duration, null, null, 0, 15296, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelOrVod, "channelOrVod");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(duration, "duration");
        this.page = page;
        this.channelOrVod = channelOrVod;
        this.bundleId = bundleId;
        this.name = name;
        this.duration = duration;
    }
}
