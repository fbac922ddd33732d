/*
 * Records a playlist fetch as an Essential BaseAnalyticsEvent carrying channel id, movie id and
 * name. It keeps no fields of its own, so every value lives only in the base class. All four
 * arguments must be non-null.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.jvm.internal.Intrinsics;

public final class FetchPlaylist extends BaseAnalyticsEvent {
    public FetchPlaylist(String page, String channelId, String movieId, String name) {
        super(
                page,
                BaseAnalyticsEvent.Category.Essential,
                BaseAnalyticsEvent.Action.FetchPlaylist,
                channelId,
                movieId,
                name,
                0, null, null, null, null, null, null, 0, 16320, null);
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(movieId, "movieId");
        Intrinsics.checkNotNullParameter(name, "name");
    }
}
