/*
 * Builds one T lazily from the creator on the first getInstance call and returns that same object
 * on every later call.
 */
package com.ralsadex.tv.tclchannel.player;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class SingletonHolder<T, A> {
    private Function1<? super A, ? extends T> creator;

    public SingletonHolder(Function1<? super A, ? extends T> creator) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.creator = creator;
    }

    private volatile T instance;

    public final T getInstance(A arg) {
        T i = this.instance;
        if (i != null) {
            return i;
        } else {
            // Rechecked under the lock so only one thread runs the creator; later arguments are
            // ignored, so getInstance(a) then getInstance(b) both return the object built from a.
            synchronized (this) {
                T i2 = this.instance;
                T allocateNotified;
                if (i2 == null) {
                    Function1<? super A, ? extends T> creator = this.creator;
                    Intrinsics.checkNotNull(creator);
                    allocateNotified = creator.invoke(arg);
                    this.instance = allocateNotified;
                    // Dropped once used, freeing whatever the creator captured.
                    this.creator = null;
                } else {
                    allocateNotified = i2;
                }
                return allocateNotified;
            }
        }
    }
}
