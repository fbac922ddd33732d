/*
 * Holds a key/value pair of strings read from the JSON fields "key" and "value", and carries it
 * across Android components as a Parcelable. The two-argument constructor does the real work: the
 * no-argument and masked constructors both delegate to it. Creator and writeToParcel move the
 * strings in the same order, key first. equals and hashCode combine both fields and treat null as
 * a value of its own.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Privacy implements Parcelable {

    public static final Parcelable.Creator<Privacy> CREATOR = new Creator();

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public Privacy() {
        // Mask 3 has both bits set, so both key and value fall back to null.
        this(null, null, 3, null);
    }

    public static final class Creator implements Parcelable.Creator<Privacy> {
        @Override
        public final Privacy createFromParcel(Parcel parcel) {
            // Arguments are evaluated left to right, so the first string read becomes key and the
            // second becomes value, matching writeToParcel.
            return new Privacy(parcel.readString(), parcel.readString());
        }

        @Override
        public final Privacy[] newArray(int size) {
            return new Privacy[size];
        }
    }

    public Privacy(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    // Parameters whose bit is set in mask fall back to their default (null).
    public Privacy(String key, String value, int mask, DefaultConstructorMarker marker) {
        // With mask 2 the given key is kept and value becomes null; with mask 0 both arguments
        // pass through unchanged.
        this((mask & 1) != 0 ? null : key, (mask & 2) != 0 ? null : value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Privacy) {
                Privacy other = (Privacy) o;
                if (Intrinsics.areEqual(this.key, other.key) && Intrinsics.areEqual(this.value, other.value)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String text = this.key;
        int valueHash = 0;
        int keyHash;
        if (text == null) {
            keyHash = 0;
        } else {
            keyHash = text.hashCode();
        }

        // The result is 31 * keyHash + valueHash, with null counting as 0, so a pair with both
        // fields null hashes to 0.
        int result = keyHash * 31;
        text = this.value;
        if (text != null) {
            valueHash = text.hashCode();
        }

        return result + valueHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Privacy(key=");
        sb.append(this.key);
        sb.append(", value=");
        sb.append(this.value);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel.writeString accepts null, so no presence marker is needed here, unlike the
        // Boolean in the other models.
        out.writeString(this.key);
        out.writeString(this.value);
    }

    public final String getValue() {
        return this.value;
    }
}
