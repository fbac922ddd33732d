/*
 * Describes a click on a content item as a BaseExposureEvent with Action.Click. Page, movie id,
 * position, content name and both bundle types go straight to the base constructor and are also
 * copied into private fields. Each argument must be non-null, but the checks run only after the
 * base constructor has received the values.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Click extends BaseExposureEvent {
    private final String page;
    private final String movieId;
    private final String positionInfo;
    private final String contentName;
    private final String bundleType;
    private final String bundleType2;

    public Click(String page, String movieId, String positionInfo, String contentName, String bundleType, String bundleType2) {
        super(page, Action.Click, movieId, positionInfo, contentName, bundleType, bundleType2, null, null, null, null, null, 3968, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(movieId, "movieId");
        Intrinsics.checkNotNullParameter(positionInfo, "positionInfo");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        this.page = page;
        this.movieId = movieId;
        this.positionInfo = positionInfo;
        this.contentName = contentName;
        this.bundleType = bundleType;
        this.bundleType2 = bundleType2;

    }

    public Click(String page, String movieId, String positionInfo, String contentName, String bundleType,
                 String bundleType2, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 1 of i swaps page for "Unknown" and bit 32 swaps bundleType2 for "Banner". Other
        // bits leave the arguments unchanged, so movieId and the rest are passed through as given.
        this((i & 1) != 0 ? "Unknown" : page, movieId, positionInfo, contentName,
                bundleType, (i & 32) != 0 ? "Banner" : bundleType2);
    }
}
