/*
 * Builds the Essential aigcIntrVideo event by spreading its six strings over base slots: finished
 * as page, playType as channelId, nodeId as movieId, contentName as name, bundleId as extraInfo1
 * and played as extraInfo2.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class AigcIntrVideo extends BaseAnalyticsEvent {
    private final String finished;
    private final String playType;
    private final String nodeId;
    private final String contentName;
    private final String bundleId;
    private final String played;

    public AigcIntrVideo(String finished, String playType, String nodeId, String contentName, String bundleId, String played) {
        // Mask 13248 = 64+128+256+512+4096+8192. Bits 1024 and 2048 are clear, so extraInfo1 and
        // extraInfo2 keep bundleId and played, while logVersion, both bundle types, the
        // advertising ID, extraInfo3 and the stream type take their defaults.
        super(
                finished,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.aigcIntrVideo,
                playType, nodeId, contentName,
                0,
                null,
                null,
                null,
                bundleId,
                played,
                null,
                0,
                13248,
                null
        );
        // These checks run only after super(), so a null argument has already failed in the base
        // constructor under the base slot's name; a null played, for example, fails as extraInfo2.
        Intrinsics.checkNotNullParameter(finished, "finished");
        Intrinsics.checkNotNullParameter(playType, "playType");
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(played, "played");
        this.finished = finished;
        this.playType = playType;
        this.nodeId = nodeId;
        this.contentName = contentName;
        this.bundleId = bundleId;
        this.played = played;
    }
}
