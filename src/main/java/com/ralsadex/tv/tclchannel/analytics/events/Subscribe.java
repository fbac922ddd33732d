/*
 * Records a subscription as a BaseExposureEvent with Action.Subscribe. Page is fixed to "Unknown"
 * and the first bundle type to "channel". The program start time takes the position where Click
 * passes bundleType2, and the subscribe id takes the slot Search uses for its search type. All
 * five arguments must be non-null and are kept in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class Subscribe extends BaseExposureEvent {
    private final String bundleId;
    private final String contentName;
    private final String subscribeId;
    private final String programStartTime;
    private final String positionInfo;

    public Subscribe(String bundleId, String contentName, String subscribeId, String programStartTime, String positionInfo) {
        super(
                "Unknown",
                BaseAnalyticsEvent.Action.Subscribe,
                bundleId,
                positionInfo,
                contentName,
                "channel",
                programStartTime,
                subscribeId,
                null,
                null,
                null,
                null,
                3840,
                null);
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(subscribeId, "subscribeId");
        Intrinsics.checkNotNullParameter(programStartTime, "programStartTime");
        Intrinsics.checkNotNullParameter(positionInfo, "positionInfo");
        this.bundleId = bundleId;
        this.contentName = contentName;
        this.subscribeId = subscribeId;
        this.programStartTime = programStartTime;
        this.positionInfo = positionInfo;
    }
}
