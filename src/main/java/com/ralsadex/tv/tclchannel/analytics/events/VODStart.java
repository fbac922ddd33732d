/*
 * Records the start of VOD playback under Category.Essential. programIndexInfo, programId and
 * programName fill the three leading detail slots in that order, and watchNextFilm sits just
 * before the DNT value read from DeviceProfile. All five arguments must be non-null. watchNextFilm
 * goes only to the base class, while the other four are also kept in fields.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import kotlin.jvm.internal.Intrinsics;

public final class VODStart extends BaseAnalyticsEvent {
    private final String page;
    private final String programId;
    private final String programName;
    private final String programIndexInfo;

    public VODStart(String page, String programId, String programName, String programIndexInfo, String watchNextFilm) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.vodStart,
                programIndexInfo,
                programId,
                programName,
                0, null, null, null, null, watchNextFilm, DeviceProfile.Companion.getCurrentDnt(),
                0, 10176, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(programId, "programId");
        Intrinsics.checkNotNullParameter(programName, "programName");
        Intrinsics.checkNotNullParameter(programIndexInfo, "programIndexInfo");
        Intrinsics.checkNotNullParameter(watchNextFilm, "watchNextFilm");
        this.page = page;
        this.programId = programId;
        this.programName = programName;
        this.programIndexInfo = programIndexInfo;
    }
}
