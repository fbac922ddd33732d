/*
 * Records the end of VOD playback under Category.Essential and Action.vodEnd. Only programId is
 * passed, into the second detail slot, with the first and third left null. Both page and programId
 * must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class VODEnd extends BaseAnalyticsEvent {
    private final String page;
    private final String programId;

    public VODEnd(String page, String programId) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.vodEnd,
                null,
                programId,
                null,
                0, null, null, null, null, null, null, 0, 16360, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(programId, "programId");
        this.page = page;
        this.programId = programId;
    }
}
