/*
 * Builds the event recorded when a channel starts playing. The main constructor forwards page,
 * channel id, program index info and channel name to BaseAnalyticsEvent with Category.Essential
 * and Action.channelStart, passes extraInfo1 through, and adds the DNT value read from
 * DeviceProfile at construction time.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelStart extends BaseAnalyticsEvent {
    private final String page;
    private final String channelId;
    private final String channelName;
    private final String programIndexInfo;
    private final String extraInfo1;

    public ChannelStart(String page, String channelId, String channelName, String programIndexInfo, String extraInfo1) {
        super(page, Category.Essential, Action.channelStart, channelId, programIndexInfo, channelName, 0, null, null, null, extraInfo1, null, DeviceProfile.Companion.getCurrentDnt(), 0, 11200, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(channelName, "channelName");
        Intrinsics.checkNotNullParameter(programIndexInfo, "programIndexInfo");
        Intrinsics.checkNotNullParameter(extraInfo1, "extraInfo1");
        this.page = page;
        this.channelId = channelId;
        this.channelName = channelName;
        this.programIndexInfo = programIndexInfo;
        this.extraInfo1 = extraInfo1;
    }

    public ChannelStart(String page, String movieId, String name, String programIndexInfo, String intent,
                        int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit mask i selects defaults: bit 8 replaces programIndexInfo with "-2:-2:-2" and bit 16
        // replaces extraInfo1 with "", so i = 24 ignores both passed values.
        this(page, movieId, name, (i & 8) != 0 ? "-2:-2:-2" : programIndexInfo, (i & 16) != 0 ? "" : intent);
    }
}
