/*
 * Builds a NonEssential pop-up window event and turns it into one text record. The constructor
 * places the window name and optional action in the base event. fillEventParams merges the base
 * default parameters with this event's fields in a LinkedHashMap and joins the values with "|".
 * The debug and push flags then decide whether the map is printed and whether the text or null is
 * returned.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import kotlin.collections.CollectionsKt;

import com.ralsadex.tv.tclchannel.FlavorConstants;
import com.ralsadex.tv.tclchannel.analytics.impl.FirehoseAnalytics;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;

import kotlin.jvm.functions.Function1;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PolicyPopWindowEvent extends BaseAnalyticsEvent {
    private final PopWindowName windowName;
    private final PopWindowAction windowAction;

    public PolicyPopWindowEvent(PopWindowName windowName, PopWindowAction windowAction){
        // A null windowAction becomes "" in the extra-info slot, but windowName is dereferenced
        // here, so a null windowName fails at name() before the check below runs.
        super(
                "",
                Category.NonEssential,
                BaseAnalyticsEvent.Action.PopWindow,
                null,
                null,
                windowName.name(),
                0,
                null,
                null,
                null,
                windowAction != null ? windowAction.name() : "",
                null,
                null,
                0,
                15320,
                null
        );

        Intrinsics.checkNotNullParameter(windowName, "windowName");

        this.windowName = windowName;
        this.windowAction = windowAction;
    }

    public final String fillEventParams() {
        // Only the values are joined, so insertion order sets the record's layout. Putting a key
        // the defaults already hold replaces its value but keeps its first position.
        LinkedHashMap params = new LinkedHashMap();
        params.putAll(
                FirehoseAnalytics.Companion.getDefaultParamsWith(
                        "event",
                        getPage(),
                        getDataId()
                )
        );

        params.put("eventCategory", getCategoryName());
        params.put("eventAction", getAction());
        params.put("channelId", "");
        params.put("movieId", "");
        params.put("name", getName());
        params.put("countryInfo", "");
        params.put("LogVersion", String.valueOf(getVersion()));
        params.put("adid", getADId());

        params.put("extraInfo1", getExtraInfo1());
        params.put("extraInfo2", getExtraInfo2());
        params.put("extraInfo3", getExtraInfo3());

        FlavorConstants.Companion.fillPlatform(params, isFirehoseExposureType());

        // values joined with "|", so any "|" inside a value is replaced by "-"
        String paramsString = CollectionsKt.joinToString(
                params.values(),
                "|",
                "",
                "", -1, "...",
                new Function1<String, CharSequence>() {
                    @Override
                    public final CharSequence invoke(String it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        return StringsKt.replace(it, "|", "-", false);
                    }
                }
        );

        // Push on with debug off returns the text without printing; every other combination prints
        // the map first.
        if(!(DebugSwitchs.Companion.debugFlag() || !FirehoseAnalytics.Companion.getENABLE_PUSH_SERVER())){
            return paramsString;
        }
        FirehoseAnalytics.Companion.printMapAsTable(params);

        // Push off returns null whatever the debug flag, so callers get no text; push and debug
        // both on return the text after printing.
        if(!FirehoseAnalytics.Companion.getENABLE_PUSH_SERVER())
            return null;

        return paramsString;
    }

    @Override
    public String getDataId() {
        return "BRENEwkS";
    }
}
