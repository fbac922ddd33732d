/*
 * Records a stream start with channelOrVod, bundle id and name in the leading slots of an
 * Essential BaseAnalyticsEvent. The DNT value read from DeviceProfile while the event is
 * constructed goes into a later slot. All four strings must be non-null and are kept in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import kotlin.jvm.internal.Intrinsics;

public final class StreamStart extends BaseAnalyticsEvent {
    private final String page;
    private final String channelOrVod;
    private final String bundleId;
    private final String name;

    public StreamStart(String page, String channelOrVod, String bundleId, String name) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.streamStart,
                channelOrVod,
                bundleId,
                name,
                0, null, null, null, null, null, DeviceProfile.Companion.getCurrentDnt(), 0, 12224, null);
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
