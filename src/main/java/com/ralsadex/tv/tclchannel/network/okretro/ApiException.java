/*
 * Checked exception that carries an integer code and a message. Equality uses both fields, and
 * toString is readable, so two instances with the same pair compare equal and hash alike.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ApiException extends Exception {
    private int code;
    private String msg;

    public ApiException() {
        // Mask 3 sets both defaults, which gives code -1 and an empty message; the zero and null
        // passed here are ignored.
        this(0, null, 3, null);
    }

    public ApiException(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    // Default-argument constructor: bit 0 of mask defaults code to -1, bit 1 defaults msg to ""
    public ApiException(int code, String msg, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? -1 : code, (mask & 2) != 0 ? "" : msg);
    }

    public final String getMsg() {
        return msg;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ApiException)) return false;

        ApiException that = (ApiException) obj;

        if (code != that.code) return false;
        // This comparison tolerates nulls, so two null messages count as equal.
        return Intrinsics.areEqual(msg, that.msg);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(code);
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiException(code=" + code + ", msg=" + msg + ')';
    }
}
