/*
 * Records a search as a BaseExposureEvent with Action.Search. Search type and the two extra-info
 * values fill three base slots that Click and Exposure leave null. The class stores no fields of
 * its own.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Search extends BaseExposureEvent {
    public Search(String page, String bundleId, String bundleType, String bundleType2, String contentName, String position, String searchType, String extraInfo1, String extraInfo2) {
        super(
                page,
                BaseAnalyticsEvent.Action.Search,
                bundleId,
                position,
                contentName,
                bundleType,
                bundleType2,
                searchType,
                extraInfo1 == null ? "" : extraInfo1,
                extraInfo2 == null ? "" : extraInfo2,
                null,
                null,
                3072, null);
        // extraInfo1 and extraInfo2 may be null and are sent as "" instead, so they are the only
        // arguments not checked here; the other seven must be non-null.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(position, "position");
        Intrinsics.checkNotNullParameter(searchType, "searchType");
    }

    public Search(String page, String bundleId, String bundleType, String bundleType2, String contentName,
                  String position, String searchType, String extraInfo1, String extraInfo2, int i,
                  DefaultConstructorMarker defaultConstructorMarker) {
        // Each bit from 1 to 256 replaces the matching argument, in parameter order, with "". For
        // example, i = 384 (128 + 256) blanks both extra-info values.
        this((i & 1) != 0 ? "" : page, (i & 2) != 0 ? "" : bundleId,
                (i & 4) != 0 ? "" : bundleType, (i & 8) != 0 ? "" : bundleType2,
                (i & 16) != 0 ? "" : contentName, (i & 32) != 0 ? "" : position,
                (i & 64) != 0 ? "" : searchType, (i & 128) != 0 ? "" : extraInfo1,
                (i & 256) != 0 ? "" : extraInfo2);
    }
}
