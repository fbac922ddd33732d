/*
 * Records Action.SubscribeDown with a SubscribeDownAction, play or exit, as a BaseExposureEvent.
 * It matches Subscribe's layout except that the position is always "" and the action's constant
 * name fills the next slot, where Search passes extraInfo1. A null action throws at name() before
 * the null check runs.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class SubscribeDown extends BaseExposureEvent {
    private final String bundleId;
    private final String contentName;
    private final String subscribeId;
    private final String programStartTime;
    private final SubscribeDownAction action;


    public SubscribeDown(String bundleId, String contentName, String subscribeId, String programStartTime, SubscribeDownAction action) {
        super("Unknown",
                BaseAnalyticsEvent.Action.SubscribeDown,
                bundleId,
                "",
                contentName,
                "channel",
                programStartTime,
                subscribeId,
                action.name(),
                null,
                null,
                null,
                3584,
                null);
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(subscribeId, "subscribeId");
        Intrinsics.checkNotNullParameter(programStartTime, "programStartTime");
        Intrinsics.checkNotNullParameter(action, "action");
        this.bundleId = bundleId;
        this.contentName = contentName;
        this.subscribeId = subscribeId;
        this.programStartTime = programStartTime;
        this.action = action;
    }
}
