/*
 * Holds the fixed application version 1.7.21, exposed as CURRENT and packed into one int that
 * drives ordering, equality and hashing.
 */
package common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class AppVersion implements Comparable {
    public static final AppVersion CURRENT = new AppVersion();
    
    public final int major;
    public final int minor;
    public final int patch;
    
    public AppVersion() {
        major = 1;
        minor = 7;
        patch = 21;
        // Each check compares only against 255, the last value of 0..255; the lower bound of 0 is
        // not tested.
        boolean check1 = 1 <= new IntRange(0, 255).getLast();
        boolean check2 = 7 <= new IntRange(0, 255).getLast();
        boolean isRangeValid = (check1 && check2 && 21 <= new IntRange(0, 255).getLast()) ? true : false;
        
        if (isRangeValid) {
            // 1.7.21 packs to 65536 + 1792 + 21 = 67349, and eight bits per component keep every
            // code at or below 0xFFFFFF.
            versionCode = (major << 16) + (minor << 8) + patch;
        } else {
            throw new IllegalArgumentException("Version components are out of range: " + major + '.' + minor + '.' + patch);
        }
    }

    public final int versionCode;

    public final int compareTo(Object obj) {
        AppVersion other = (AppVersion) obj;
        Intrinsics.checkNotNullParameter(other, "other");
        // Plain subtraction cannot overflow, because both codes are at most 0xFFFFFF.
        return versionCode - other.versionCode;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        AppVersion other = (AppVersion) (obj instanceof AppVersion ? obj : null);
        if (other == null) return false;
        return versionCode == other.versionCode;
    }

    public final int hashCode() {
        return versionCode;
    }

    public final String toString() {
        return major + "." + minor + "." + patch;
    }
}
