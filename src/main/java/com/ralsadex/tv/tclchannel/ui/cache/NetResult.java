/*
 * Carries the outcome of a fetch as a data list plus an optional NetError; either part may be
 * null, including both at once.
 */
package com.ralsadex.tv.tclchannel.ui.cache;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NetResult<T> {

    private List<? extends T> data;
    private NetError netError;

    /**
     * Unchecked cast from the stored wildcard list to List<T>.
     */
    public final List<T> getData(){
        return (List<T>) data;
    }

    public final NetError getNetError(){
        return netError;
    }

    /**
     * Mask 3 has bits 1 and 2 set, so both the list and the error become null.
     */
    public NetResult() {
        this(null, null, 3, null);
    }

    public NetResult(List<? extends T> list) {
        this(list, null);
    }

    public NetResult(List<? extends T> list, NetError netError) {
        this.data = list;
        this.netError = netError;
    }

    /**
     * Bit 1 of mask drops the list and bit 2 drops the error; for example mask 2 keeps the list
     * and nulls the error.
     */
    public NetResult(List list, NetError netError, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : list, (mask & 2) != 0 ? null : netError);
    }
}
