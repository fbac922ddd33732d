/*
 * Holds an ordered list of analytics objects and applies a caller-supplied action to each of them
 * in list order; subclasses build their calls on doForEachAnalytics.
 */
package com.ralsadex.tv.tclchannel.analytics.dispatchers;

import kotlin.Unit;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public class AnalyticsDispatcher<A> {
    private final List<A> analytics;

    public AnalyticsDispatcher(List<? extends A> analytics) {
        Intrinsics.checkNotNullParameter(analytics, "analytics");
        // The list is kept by reference, so later changes to the caller's list show up in the next
        // dispatch.
        this.analytics = (List<A>) analytics;
    }

    public final void doForEachAnalytics(Function1<? super A, Unit> consumer) {
        Intrinsics.checkNotNullParameter(consumer, "consumer");
        // An exception thrown by the consumer ends the loop and propagates, so later entries are
        // skipped.
        for (A item : analytics) {
            consumer.invoke(item);
        }
    }

}
