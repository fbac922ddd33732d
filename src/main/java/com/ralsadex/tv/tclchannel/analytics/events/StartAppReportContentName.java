/*
 * Reports app start together with a content name, as an Essential BaseAnalyticsEvent with
 * Action.AppStart. The first two detail slots stay null and contentName fills the third. Both page
 * and contentName must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class StartAppReportContentName extends BaseAnalyticsEvent {
    private final String page;
    private final String contentName;

    public StartAppReportContentName(String page, String contentName) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.AppStart,
                null, null,
                contentName
                , 0, null, null, null, null, null, null, 0, 16344, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        this.page = page;
        this.contentName = contentName;
    }
}
