/*
 * Contract for a sink that receives one analytics event and returns a boolean result.
 */
package com.ralsadex.tv.tclchannel.analytics.types;

import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;

public interface EventAnalytics {
    boolean onEvent(BaseAnalyticsEvent baseAnalyticsEvent);
}
