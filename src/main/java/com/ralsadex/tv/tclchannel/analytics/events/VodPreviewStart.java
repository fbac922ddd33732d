/*
 * Immutable analytics event for the start of a VOD preview, carrying the page, program id, program
 * name and index info.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public final class VodPreviewStart extends BaseAnalyticsEvent {
    private final String page;
    private final String programId;
    private final String programIndexInfo;
    private final String programName;

    public VodPreviewStart(String page, String programId, String programName, String programIndexInfo) {
        // Arguments are reordered for the base: programIndexInfo goes in the fourth slot, ahead of
        // programId and programName, unlike the constructor's parameter order.
        super(page, BaseAnalyticsEvent.Category.Essential, BaseAnalyticsEvent.Action.vodPreviewStart, programIndexInfo, programId, programName, 0, null, null, null, null, null, null, 0, 16320, null);
        this.page = page;
        this.programId = programId;
        this.programName = programName;
        this.programIndexInfo = programIndexInfo;
    }
}
