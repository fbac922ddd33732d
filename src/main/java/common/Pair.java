/*
 * Serializable two-value tuple with value equality, in which either element may be null.
 */
package common;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Pair) {
            Pair other = (Pair) obj;
            // areEqual compares null-safely, so two pairs that both hold (null, null) are equal.
            return Intrinsics.areEqual(this.first, other.first) && Intrinsics.areEqual(this.second, other.second);
        }
        return false;
    }

    public final int hashCode() {
        A a = this.first;
        int hashA = (a == null) ? 0 : a.hashCode();
        B b = this.second;
        int hashB = (b == null) ? 0 : b.hashCode();
        // A null element hashes to 0; a first hash of 1 and a second hash of 2 give 1 * 31 + 2 =
        // 33.
        return hashA * 31 + hashB;
    }

    public final String toString() {
        return "(" + first + ", " + second + ")";
    }
}
