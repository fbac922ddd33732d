/*
 * Zero-argument Kotlin function object that supplies the IDEO API service by asking
 * NetworkUtils.Companion each time it is invoked; one shared INSTANCE is exposed.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IdeoApiServiceProvider extends Lambda<IDEOApiService> implements Function0<IDEOApiService> {
    public static final IdeoApiServiceProvider INSTANCE = new IdeoApiServiceProvider();

    public IdeoApiServiceProvider() {
        // Arity 0 matches Function0, because invoke takes no arguments.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final IDEOApiService invoke() {
        return NetworkUtils.Companion.getIdeoApiService();
    }
}
