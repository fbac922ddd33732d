/*
 * Lazy value computed on the first getValue call and cached after that, with no locking and no
 * volatile fields.
 */
package common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;

import java.io.Serializable;

// Lazy (unsafe / single-threaded): initialize on first getValue() call
public final class UnsafeLazyImpl<T> implements Lazy<T>, Serializable {
    public kotlin.jvm.functions.Function0<? extends T> initializer;
    public Object value;

    public UnsafeLazyImpl(kotlin.jvm.functions.Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
    }

    public final T getValue() {
        // Concurrent first calls can each see the marker and run the initializer, and one of their
        // results ends up stored.
        if (this.value == UNINITIALIZED_VALUE.INSTANCE) {
            kotlin.jvm.functions.Function0<? extends T> localLazy = this.initializer;
            Intrinsics.checkNotNull(localLazy);
            // An exception here leaves both value and initializer unchanged, so a later call tries
            // again.
            T value = localLazy.invoke();
            this.value = value;
            // Clearing it releases the function, and whatever it captured, once the value is
            // stored.
            this.initializer = null;
            return value;
        } else {
            return (T) this.value;
        }
    }

    public final String toString() {
        if (this.value != UNINITIALIZED_VALUE.INSTANCE) {
            return String.valueOf(getValue());
        } else {
            return "Lazy value not initialized yet.";
        }
    }

    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }
}
