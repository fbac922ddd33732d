/*
 * Holds three shared named instances, each wrapping a fixed label that toString returns unchanged;
 * with no equals override, instances compare by identity, not by label.
 */
package com.google.android.gms.internal.pal;

// Named prefix variant; toString returns the name.
public final class ll
{
    public static final  ll   b = new ll("TINK");

    public static final ll c = new ll("CRUNCHY");

    public static final ll d = new ll("NO_PREFIX");

    public final String a;

    public ll(String a) {
        this.a = a;
    }

    @Override
    public final String toString() {
        return a;
    }
}
