/*
 * ExoPlayer load error policy that keeps retrying failed loads, with a minimum retry count of
 * Integer.MAX_VALUE for every data type.
 */
package com.ralsadex.tv.tclchannel.player;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

public final class ErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        Intrinsics.checkNotNullParameter(loadErrorInfo, "loadErrorInfo");
        // A fixed one-second wait before each retry, whatever the error.
        return 1000;
    }
}
