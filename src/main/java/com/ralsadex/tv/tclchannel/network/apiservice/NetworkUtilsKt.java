package com.ralsadex.tv.tclchannel.network.apiservice;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class NetworkUtilsKt {
    /**
     * Each service is built by its provider on the first getValue() and reused afterwards.
     * Kotlin's default lazy is synchronized, so only one instance is created.
     */
    private static final Lazy ideoQnaServiceDelegate = LazyKt.lazy(IdeoQnaServiceProvider.INSTANCE);
    private static final Lazy ideoApiServiceDelegate = LazyKt.lazy(IdeoApiServiceProvider.INSTANCE);
    private static final Lazy tclChannelApiServiceDelegate = LazyKt.lazy(TclChannelApiServiceProvider.INSTANCE);
    private static final Lazy ideoUserServiceDelegate = LazyKt.lazy(IdeoUserServiceProvider.INSTANCE);

    public static final TCLChannelApiService getTclChannelApiService() {
        return (TCLChannelApiService) tclChannelApiServiceDelegate.getValue();
    }

    public static final IDEOUserApiService getIdeoUserService() {
        return (IDEOUserApiService) ideoUserServiceDelegate.getValue();
    }
}
