/*
 * The per-entry step of EventAnalyticsDispatcher.onEvent: it hands the event to one EventAnalytics
 * and folds that entry's boolean answer into the shared flag.
 */
package com.ralsadex.tv.tclchannel.analytics.dispatchers;

import kotlin.Unit;

import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;
import com.ralsadex.tv.tclchannel.analytics.types.EventAnalytics;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class OnEventCallback extends Lambda implements Function1 {
    final BooleanRef eventSent;
    final BaseAnalyticsEvent event;

    public OnEventCallback(BooleanRef eventSent, BaseAnalyticsEvent event) {
        super(1);
        this.eventSent = eventSent;
        this.event = event;
    }

    @Override
    public Object invoke(Object o) {
        // Generic entry point called by doForEachAnalytics; an element that is not an
        // EventAnalytics fails here with ClassCastException.
        invoke((EventAnalytics) o);
        return Unit.INSTANCE;
    }

    public final void invoke(EventAnalytics it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The && short-circuits, so once any entry returns false, later entries are not called at
        // all. Example: answers of true, false, true call only the first two entries and leave the
        // result false.
        eventSent.element = eventSent.element && it.onEvent(event);
    }
}
