/*
 * Records an ivtPopWindow event under Category.Essential. Program type, bundle id and content name
 * fill the three leading detail slots of BaseAnalyticsEvent, while endTime and selectType come
 * later, after four nulls. All six arguments must be non-null and are kept in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class IvtPopWindow extends BaseAnalyticsEvent {
    private final String page;
    private final String programType;
    private final String bundleId;
    private final String contentName;
    private final String endTime;
    private final String selectType;

    public IvtPopWindow(String page, String programType, String bundleId, String contentName, String endTime, String selectType) {
        super(page, Category.Essential, Action.ivtPopWindow, programType, bundleId, contentName, 0, null, null, null, null, endTime, selectType, 0, 10176, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(programType, "programType");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(endTime, "endTime");
        Intrinsics.checkNotNullParameter(selectType, "selectType");
        this.page = page;
        this.programType = programType;
        this.bundleId = bundleId;
        this.contentName = contentName;
        this.endTime = endTime;
        this.selectType = selectType;
    }
}
