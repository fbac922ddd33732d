/*
 * Heartbeat event built from the page name alone, as an Essential BaseAnalyticsEvent with
 * Action.HeartBeat; page must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class HeartBeat extends BaseAnalyticsEvent {
    private final String page;

    public HeartBeat(String page) {
        super(page, Category.Essential, Action.HeartBeat, null, null, null, 0, null, null, null, null, null, null, 0, 16376, null);
        Intrinsics.checkNotNullParameter(page, "page");
        this.page = page;
    }
}
