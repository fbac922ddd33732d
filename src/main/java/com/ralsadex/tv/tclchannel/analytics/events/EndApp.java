/*
 * Records the app-end event from the page name alone, with Category.Essential and Action.AppEnd
 * fixed and every other base slot left null or zero.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class EndApp extends BaseAnalyticsEvent {
    private final String page;

    public EndApp(String page) {
        super(page, Category.Essential, Action.AppEnd, null, null, null, 0, null, null, null, null, null, null, 0, 16376, null);
        Intrinsics.checkNotNullParameter(page, "page");
        this.page = page;
    }
}
