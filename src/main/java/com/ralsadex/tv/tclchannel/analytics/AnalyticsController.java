/*
 * Sends each analytics event to a fixed set of analytics back ends and reports whether they
 * accepted it. The constructor builds a one-element list holding a FirehoseAnalytics made from the
 * context and the Cognito provider source, but does not build the dispatcher yet. The first
 * onEvent call runs EventAnalyticsDispatcherFactory, which keeps only the list entries that
 * implement EventAnalytics. Later calls reuse that dispatcher and return its combined result.
 */
package com.ralsadex.tv.tclchannel.analytics;

import android.content.Context;

import kotlin.Lazy;

import app.auth.CognitoProviderSource;

import com.ralsadex.tv.tclchannel.analytics.dispatchers.EventAnalyticsDispatcher;
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;
import com.ralsadex.tv.tclchannel.analytics.impl.FirehoseAnalytics;
import com.ralsadex.tv.tclchannel.analytics.types.EventAnalytics;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AnalyticsController implements EventAnalytics {
    private final Context context;

    private final CognitoProviderSource awsCognitoCredentialsProvider;
    /**
     * Typed as Object so entries of any analytics kind can be held here; only those implementing
     * EventAnalytics reach the dispatcher.
     */
    private final List<Object> analytics;
    /**
     * Kotlin's lazy with its default synchronized mode, so the factory runs at most once even if
     * the first events arrive on several threads.
     */
    private final Lazy<EventAnalyticsDispatcher> eventAnalyticsDispatcher;

    public AnalyticsController(Context context, CognitoProviderSource awsCognitoCredentialsProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(awsCognitoCredentialsProvider, "awsCognitoCredentialsProvider");
        this.context = context;
        this.awsCognitoCredentialsProvider = awsCognitoCredentialsProvider;
        this.analytics = kotlin.collections.CollectionsKt.listOf(new FirehoseAnalytics(context, awsCognitoCredentialsProvider));
        this.eventAnalyticsDispatcher = kotlin.LazyKt.lazy(new EventAnalyticsDispatcherFactory());
    }

    /**
     * Zero-argument function handed to lazy; as an inner class it reads the controller's analytics
     * list when invoked, which is always after the constructor has set that list.
     */
    final class EventAnalyticsDispatcherFactory extends Lambda<EventAnalyticsDispatcher> implements Function0<EventAnalyticsDispatcher> {
        EventAnalyticsDispatcherFactory() {
            super(0);
        }

        @Override
        public final EventAnalyticsDispatcher invoke() {
            // Only the analytics that handle events take part in dispatching.
            List<EventAnalytics> list = new ArrayList<>();
            for (Object o : analytics) {
                if (o instanceof EventAnalytics) {
                    list.add((EventAnalytics) o);
                }
            }
            return new EventAnalyticsDispatcher(list);
        }
    }

    private final EventAnalyticsDispatcher getEventAnalyticsDispatcher() {
        return (EventAnalyticsDispatcher) eventAnalyticsDispatcher.getValue();
    }

    @Override
    public boolean onEvent(BaseAnalyticsEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The first call here triggers the lazy factory; if no list entry implements
        // EventAnalytics, the dispatcher is empty and this returns true.
        return getEventAnalyticsDispatcher().onEvent(event);
    }
}
