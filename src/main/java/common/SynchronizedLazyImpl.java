/*
 * Lazy value whose initializer runs at most once, through double-checked locking: a volatile read
 * returns a value that is already set without locking, and otherwise the value is computed and
 * published under the lock.
 */
package common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;

import java.io.Serializable;

public final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    public kotlin.jvm.functions.Function0<? extends T> initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        // The lock is the instance itself, so outside code that synchronizes on this object
        // contends with initialization.
        this.lock = this;
    }

    public final T getValue() {
        Object localLazy = this.value;
        if (localLazy != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) localLazy;
        } else {
            Object localSyncLazy;
            synchronized (this.lock) {
                // Re-read under the lock, because another thread may have finished initializing
                // after the first check.
                localSyncLazy = this.value;
                if (localSyncLazy == UNINITIALIZED_VALUE.INSTANCE) {
                    kotlin.jvm.functions.Function0<? extends T> init = this.initializer;
                    Intrinsics.checkNotNull(init);
                    // If this throws, value stays uninitialized and the initializer is kept, so
                    // the next call retries.
                    localSyncLazy = init.invoke();
                    this.value = localSyncLazy;
                    this.initializer = null;
                }
            }
            return (T) localSyncLazy;
        }
    }

    public final String toString() {
        return (this.value != UNINITIALIZED_VALUE.INSTANCE) ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }
}
