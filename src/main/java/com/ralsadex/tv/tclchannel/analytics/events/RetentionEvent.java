/*
 * Builds a retention event as a BaseExposureEvent with Action.Retention. Page, bundle id,
 * position, content name and both bundle types are passed unchanged to the base and kept in
 * fields; each must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RetentionEvent extends BaseExposureEvent {
    private final String page;
    private final String bundleId;
    private final String positionInfo;
    private final String contentName;
    private final String bundleType;
    private final String bundleType2;

    public RetentionEvent(String page, String bundleId, String positionInfo, String contentName, String bundleType, String bundleType2) {
        super(page, Action.Retention, bundleId, positionInfo, contentName, bundleType, bundleType2, null, null, null, null, null, 3968, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(positionInfo, "positionInfo");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        this.page = page;
        this.bundleId = bundleId;
        this.positionInfo = positionInfo;
        this.contentName = contentName;
        this.bundleType = bundleType;
        this.bundleType2 = bundleType2;
    }

    public RetentionEvent(String page, String bundleId, String positionInfo, String contentName, String bundleType,
                          String bundleType2, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bits 1 through 32 of i map to the six arguments in order. Page falls back to "Unknown"
        // and the others to "", so i = 63 yields an event with page "Unknown" and every other
        // field empty.
        this((i & 1) != 0 ? "Unknown" : page, (i & 2) != 0 ? "" : bundleId,
                (i & 4) != 0 ? "" : positionInfo, (i & 8) != 0 ? "" : contentName,
                (i & 16) != 0 ? "" : bundleType, (i & 32) != 0 ? "" : bundleType2);
    }
}
