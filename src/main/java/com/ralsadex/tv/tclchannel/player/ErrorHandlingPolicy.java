package com.ralsadex.tv.tclchannel.player;

import kotlin.jvm.internal.Intrinsics;

import m6.b0_2;
import m6.u_2;

public final class ErrorHandlingPolicy extends u_2 {

    /**
     * Load retries never run out in practice.
     */
    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getRetryDelayMsFor(b0_2.c_2 loadErrorInfo) {
        Intrinsics.checkNotNullParameter(loadErrorInfo, "loadErrorInfo");
        return 1000;
    }
}
