/*
 * Immutable analytics event for the end of a VOD preview, carrying only the page and the program
 * id.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public final class VodPreviewEnd extends BaseAnalyticsEvent {
    private final String page;
    private final String programId;

    public VodPreviewEnd(String page, String programId) {
        // The program id fills the fifth base slot; every other optional slot is passed as null or
        // 0.
        super(page, BaseAnalyticsEvent.Category.Essential, BaseAnalyticsEvent.Action.vodPreviewEnd, null, programId, null, 0, null, null, null, null, null, null, 0, 16360, null);
        this.page = page;
        this.programId = programId;
    }
}
