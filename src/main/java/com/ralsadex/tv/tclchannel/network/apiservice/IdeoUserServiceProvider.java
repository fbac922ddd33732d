/*
 * Zero-argument Kotlin function object that supplies the IDEO user service by asking
 * NetworkUtils.Companion on every invoke; one shared INSTANCE is exposed.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IdeoUserServiceProvider extends Lambda<IDEOUserApiService> implements Function0<IDEOUserApiService> {
    public static final IdeoUserServiceProvider INSTANCE = new IdeoUserServiceProvider();

    public IdeoUserServiceProvider() {
        // Arity 0 matches Function0, because invoke takes no arguments.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final IDEOUserApiService invoke() {
        return NetworkUtils.Companion.getIdeoUserService();
    }
}
