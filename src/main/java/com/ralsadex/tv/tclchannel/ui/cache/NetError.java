/*
 * Immutable description of a failed network or cache operation: a numeric code, a message and an
 * optional exception. Three predefined negative codes are exposed both as static constants and
 * through Companion getters that return the same values.
 */
package com.ralsadex.tv.tclchannel.ui.cache;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NetError {
    private final int code;
    private final String msg;
    private final Exception ex;

    public final int getCode(){
        return code;
    }
    public final String getMsg(){
        return msg;
    }

    public final static int ERROR_BASIC = -50000;
    public final static int HTTP_EXCEPTION = -20001;
    public final static int UNKNOWN_ERROR = -20000;
    public static final Companion Companion = new Companion(null);
    public final static int $stable = 8;

    public NetError(int code, String msg, Exception ex) {
        this.code = code;
        this.msg = msg;
        this.ex = ex;
    }

    public NetError(int code, String msg) {
        this(code, msg, null);
    }

    /**
     * Bit 2 of mask replaces msg with null and bit 4 replaces ex with null, while code is always
     * kept; for example mask 6 yields NetError(code, null, null), and mask 2 keeps ex.
     */
    public NetError(int code, String msg, Exception ex, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(code, (mask & 2) != 0 ? null : msg, (mask & 4) != 0 ? null : ex);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getERROR_BASIC() {
            return NetError.ERROR_BASIC;
        }

        public final int getHTTP_EXCEPTION() {
            return NetError.HTTP_EXCEPTION;
        }

        public final int getUNKNOWN_ERROR() {
            return NetError.UNKNOWN_ERROR;
        }
    }
}
