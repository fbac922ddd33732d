/*
 * Lazy value that may run its initializer on several threads at once but keeps one result: the
 * first compare-and-set from the uninitialized marker into c wins, and every caller then returns
 * that stored value. The initializer is dropped after a successful publish.
 */
package common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class SafePublicationLazy<T> implements Lazy<T>, Serializable {
    /**
     * The updater is bound to the field named "c", so renaming that field makes newUpdater fail
     * when the class initializes.
     */
    public static final AtomicReferenceFieldUpdater<SafePublicationLazy<?>, Object> updater =
            (AtomicReferenceFieldUpdater) AtomicReferenceFieldUpdater.newUpdater(SafePublicationLazy.class, Object.class, "c");

    public volatile kotlin.jvm.functions.Function0<? extends T> initializer;
    // Looked up by name through the field updater.
    public volatile Object c;

    public SafePublicationLazy(kotlin.jvm.functions.Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.c = UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object result = this.c;
        if (result != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) result;
        }

        kotlin.jvm.functions.Function0<? extends T> init = this.initializer;
        if (init != null) {
            // Runs outside any lock, so concurrent first calls can each invoke it, but only one
            // result is kept.
            Object newValue = init.invoke();
            while (true) {
                boolean done;
                if (updater.compareAndSet(this, UNINITIALIZED_VALUE.INSTANCE, newValue)) {
                    done = true;
                } else {
                    // Retry while no other thread has published a value yet.
                    if (updater.get(this) == UNINITIALIZED_VALUE.INSTANCE) continue;
                    done = false;
                }
                if (done) {
                    // Cleared only after c holds a value, so a caller that later reads a null
                    // initializer falls through to the published c.
                    this.initializer = null;
                    return (T) newValue;
                }
                break;
            }
        }
        return (T) this.c;
    }

    @Override
    public String toString() {
        return (this.c != UNINITIALIZED_VALUE.INSTANCE) ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public boolean isInitialized() {
        return this.c != UNINITIALIZED_VALUE.INSTANCE;
    }
}
