/*
 * A two-argument Kotlin lambda written as a class, which sets each key and value it gets as a
 * header on one captured OkHttp Request.Builder.
 */
package com.ralsadex.tv.tclchannel.ttsplayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.Request;

/**
 * Adds each key/value pair to the captured Request.Builder, used for the query-map entries.
 */
final class RequestHeaderAdder extends Lambda implements Function2 {
    final Request.Builder requestBuilder;

    public RequestHeaderAdder(Request.Builder builder) {
        super(2);
        this.requestBuilder = builder;
    }

    public void invoke(String key, String value){
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");

        // header() replaces any earlier value with the same name.
        this.requestBuilder.header(key, value);
      }


    /**
     * The erased Function2 entry point casts both arguments to String and returns Unit.
     */
    @Override
    public Object invoke(Object p1, Object p2) {
        invoke((String) p1, (String) p2);
        return Unit.INSTANCE;
    }


}
