/*
 * Page view event built from the page name alone; unlike the stream and app events it uses
 * Category.NonEssential, and page must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class PageView extends BaseAnalyticsEvent {
    private final String page;

    public PageView(String page) {
        super(page, Category.NonEssential, Action.pageView, null, null, null, 0, null, null, null, null, null, null, 0, 16376, null);
        Intrinsics.checkNotNullParameter(page, "page");
        this.page = page;
    }
}
