/*
 * Holds a method string, an int vendor, and a key and secret pair, all non-null, mapped by Gson
 * from the method, vendor, key and secret names. IdeoMovieCharacters nests an instance in its own
 * parcel and builds a default one through the mask constructor. The parcel layout interleaves
 * types (string, int, string, string), and createFromParcel must read them back with matching
 * calls in that order.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Tts implements Parcelable {
    public static final Parcelable.Creator<Tts> CREATOR = new Tts.Creator();

    @SerializedName("method")
    private String method;

    @SerializedName("vendor")
    private int vendor;

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    public Tts() {
        // Mask 15 sets all four bits, so the result has method "", vendor 4, key "" and secret "".
        // The 0 passed for vendor is ignored.
        this(null, 0, null, null, 15, null);
    }

    public Tts(String method, int vendor, String key, String secret) {
        // vendor is a primitive int and needs no check, while the three strings are rejected if
        // null.
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(secret, "secret");
        this.method = method;
        this.vendor = vendor;
        this.key = key;
        this.secret = secret;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getSecret() {
        return this.secret;
    }

    public final int getVendor() {
        return this.vendor;
    }

    // Each set bit in mask replaces the matching parameter with its default value; the default vendor is 4.
    public Tts(String method, int vendor, String key, String secret, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? "" : method, (mask & 2) != 0 ? 4 : vendor, (mask & 4) != 0 ? "" : key, (mask & 8) != 0 ? "" : secret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tts)) {
            return false;
        }
        Tts other = (Tts) o;
        // vendor is compared with == because it is a primitive, while the strings use a null-aware
        // equality.
        return Intrinsics.areEqual(this.method, other.method)
                && this.vendor == other.vendor
                && Intrinsics.areEqual(this.key, other.key)
                && Intrinsics.areEqual(this.secret, other.secret);
    }

    @Override
    public int hashCode() {
        int result = this.method.hashCode() * 31;
        result = HashMath.accumulate(this.vendor, result, 31);
        result = HashMath.accumulate(this.key, result, 31);
        return this.secret.hashCode() + result;
    }

    @Override
    public String toString() {
        return HashMath.appendClosing(new StringBuilder("Tts(method=").append(this.method).append(", vendor=").append(this.vendor)
                .append(", key=").append(this.key).append(", secret="), this.secret, ')');
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.method);
        // This writeInt must line up with the readInt in createFromParcel. Swapping it with a
        // string write would shift every later field.
        out.writeInt(this.vendor);
        out.writeString(this.key);
        out.writeString(this.secret);
    }

    public static final class Creator implements Parcelable.Creator<Tts> {
        @Override
        public final Tts createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, so readString, readInt, readString and
            // readString consume the parcel in the write order.
            return new Tts(parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readString());
        }

        @Override
        public final Tts[] newArray(int size) {
            return new Tts[size];
        }
    }
}
