/*
 * Holds the failure side of a result encoding in which a success is the plain value and a failure
 * is a Failure wrapping its Throwable.
 */
package common;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Result<T> implements Serializable {
    public static final Throwable exceptionOrNull(Object result) {
        // Any object that is not a Failure, including null, counts as a success and yields null.
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        /**
         * The exception must be non-null, since checkNotNullParameter rejects null before it is
         * stored; hashCode depends on this.
         */
        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public final boolean equals(Object obj) {
            if (obj instanceof Failure) {
                return Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
            }
            return false;
        }

        public final int hashCode() {
            return this.exception.hashCode();
        }

        public final String toString() {
            return "Failure(" + this.exception + ")";
        }
    }
}
