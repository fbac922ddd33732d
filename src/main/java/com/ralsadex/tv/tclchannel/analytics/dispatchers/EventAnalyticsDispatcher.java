/*
 * Passes one event to each event-capable analytics entry through the shared loop in
 * AnalyticsDispatcher, and returns true only when every entry that was called accepted it.
 */
package com.ralsadex.tv.tclchannel.analytics.dispatchers;

import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;
import com.ralsadex.tv.tclchannel.analytics.types.EventAnalytics;

import java.util.List;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

public final class EventAnalyticsDispatcher extends AnalyticsDispatcher<EventAnalytics> implements EventAnalytics {

    public EventAnalyticsDispatcher(List<? extends EventAnalytics> analytics) {
        super(analytics);
        Intrinsics.checkNotNullParameter(analytics, "analytics");
    }

    @Override
    public boolean onEvent(BaseAnalyticsEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");

        // Boxed so that OnEventCallback can update it across iterations; starting at true makes an
        // empty list report success.
        BooleanRef eventSent = new BooleanRef();
        eventSent.element = true;

        doForEachAnalytics(new OnEventCallback(eventSent, event));

        return eventSent.element;
    }

}
