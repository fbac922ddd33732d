/*
 * Zero-argument Kotlin function object that supplies the TCL channel API service by asking
 * NetworkUtils.Companion on every invoke; one shared INSTANCE is exposed.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TclChannelApiServiceProvider extends Lambda<TCLChannelApiService> implements Function0<TCLChannelApiService> {
    public static final TclChannelApiServiceProvider INSTANCE = new TclChannelApiServiceProvider();

    public TclChannelApiServiceProvider() {
        // Arity 0 matches Function0, because invoke takes no arguments.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final TCLChannelApiService invoke() {
        return NetworkUtils.Companion.getTclChannelApiService();
    }
}
