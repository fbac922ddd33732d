/*
 * Wraps a single message string from a service reply, bound by Gson to the JSON key message and
 * carried between components as a Parcelable. The message is never null after construction. The
 * one-argument constructor checks it, and the no-argument and mask-taking constructors substitute
 * a default before handing off to it.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EnableLimitedAdTrackingResp implements Parcelable {
    public static final Parcelable.Creator<EnableLimitedAdTrackingResp> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("message")
    private String message;

    public static final class Creator implements Parcelable.Creator<EnableLimitedAdTrackingResp> {
        public final EnableLimitedAdTrackingResp createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            return new EnableLimitedAdTrackingResp(p.readString());
        }

        public final EnableLimitedAdTrackingResp[] newArray(int size) {
            return new EnableLimitedAdTrackingResp[size];
        }
    }

    public EnableLimitedAdTrackingResp() {
        // Passes null with mask 1, so the mask-taking constructor ignores the null and uses its
        // default message.
        this((String) null, 1, (DefaultConstructorMarker) null);
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EnableLimitedAdTrackingResp)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, ((EnableLimitedAdTrackingResp) other).message);
    }

    public final String getMessage() {
        return this.message;
    }

    public int hashCode() {
        // Calls hashCode on message without a null guard, relying on the constructors' rule that
        // message is non-null.
        return this.message.hashCode();
    }

    public String toString() {
        return HashMath.appendClosing(new StringBuilder("EnableLimitedAdTrackingResp(message="), this.message, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.message);
    }

    public EnableLimitedAdTrackingResp(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }

    // Bit 0 of the mask selects the default empty message.
    public EnableLimitedAdTrackingResp(String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // With i = 1, 1 & 1 is nonzero, so the default replaces str. With i = 0 or 2 the bit is
        // clear and str passes through to the checked constructor, which throws if str is null.
        this((i & 1) != 0 ? "" : str);
    }
}
