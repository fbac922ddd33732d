/*
 * Scan-login event carrying only the page, as an Essential BaseAnalyticsEvent, with nothing kept
 * in this class.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class ScanLogin extends BaseAnalyticsEvent {
    public ScanLogin(String page) {
        super(page, Category.Essential, Action.ScanLogin, null, null, null, 0, null, null, null, null, null, null, 0, 16376, null);
        Intrinsics.checkNotNullParameter(page, "page");
    }
}
