/*
 * A pair of strings from the JSON keys "key" and "value", used as the element type of AppStart's
 * lists and parceled as the key string followed by the value string.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Config implements Parcelable {

    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private String value;

    public static final Parcelable.Creator<Config> CREATOR = new Creator();

    public Config() {
        // Mask 3 sets both bits, so the key and the value both default to the empty string rather
        // than null.
        this(null, null, 3, null);
    }

    public Config(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public Config(String key, String value, int mask, DefaultConstructorMarker marker) {
        this(((mask & 1) == 0 ? key : ""), ((mask & 2) == 0 ? value : ""));
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Config)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, ((Config) other).key)) {
            return false;
        }
        return Intrinsics.areEqual(this.value, ((Config) other).value);
    }

    @Override
    public int hashCode() {
        // This equals key.hashCode()*31 + value.hashCode(), folding the fields in the same order
        // that equals compares them.
        return this.value.hashCode() + this.key.hashCode() * 0x1F;
    }

    @Override
    public String toString() {
        return "Config(key=" + this.key + ", value=" + this.value + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The key is written before the value, and Creator reads them back in the same order.
        out.writeString(this.key);
        out.writeString(this.value);
    }

    public static final class Creator implements Parcelable.Creator<Config> {
        @Override
        public final Config createFromParcel(Parcel parcel) {
            // Java evaluates arguments from left to right, so the first readString gives the key
            // and the second gives the value.
            return new Config(parcel.readString(), parcel.readString());
        }

        @Override
        public final Config[] newArray(int size) {
            return new Config[size];
        }
    }
}
