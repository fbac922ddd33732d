/*
 * Reports that a content item was shown, as a BaseExposureEvent with Action.Exposure. Page, movie
 * id, position, content name and both bundle types go to the base unchanged and are also kept in
 * fields, together with the log version. Each string must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Exposure extends BaseExposureEvent {
    private final int logVersion;
    private final String page;
    private final String movieId;
    private final String positionInfo;
    private final String contentName;
    private final String bundleType;
    private final String bundleType2;

    public Exposure(int logVersion, String page, String movieId, String positionInfo, String contentName, String bundleType, String bundleType2) {
        super(page, Action.Exposure, movieId, positionInfo, contentName, bundleType, bundleType2, null, null, null, null, null, 3968, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(movieId, "movieId");
        Intrinsics.checkNotNullParameter(positionInfo, "positionInfo");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        this.logVersion = logVersion;
        this.page = page;
        this.movieId = movieId;
        this.positionInfo = positionInfo;
        this.contentName = contentName;
        this.bundleType = bundleType;
        this.bundleType2 = bundleType2;

    }

    public Exposure(int logVersion, String page, String movieId, String positionInfo, String contentName,
                    String bundleType, String bundleType2, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Mask i chooses defaults: bit 1 takes the log version from BaseAnalyticsEvent's
        // exposure-stream getter, bit 2 sets page to "Unknown", and bit 64 sets bundleType2 to
        // "Banner". For example, i = 3 keeps the passed movie, position, content and bundle values
        // but replaces the version and page.
        this((i & 1) != 0 ? BaseAnalyticsEvent.Companion.getVER_FIREHOSE_STREAM_TYPE_EXPOSURE() : logVersion,
                (i & 2) != 0 ? "Unknown" : page, movieId, positionInfo, contentName,
                bundleType, (i & 64) != 0 ? "Banner" : bundleType2);
    }
}
