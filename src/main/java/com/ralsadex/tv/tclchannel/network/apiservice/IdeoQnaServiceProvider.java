/*
 * Zero-argument Kotlin function object that supplies the IDEO QnA service by asking
 * NetworkUtils.Companion on every invoke; one shared INSTANCE is exposed.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IdeoQnaServiceProvider extends Lambda<IDEOQnaApiService> implements Function0<IDEOQnaApiService> {
    public static final IdeoQnaServiceProvider INSTANCE = new IdeoQnaServiceProvider();

    public IdeoQnaServiceProvider() {
        // Arity 0 matches Function0, because invoke takes no arguments.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final IDEOQnaApiService invoke() {
        return NetworkUtils.Companion.getIdeoQnaService();
    }
}
