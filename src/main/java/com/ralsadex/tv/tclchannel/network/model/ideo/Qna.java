/*
 * Holds a key and secret pair of non-null strings, read from JSON by Gson or rebuilt from a Parcel
 * that stores the key and then the secret. Missing values default to empty strings rather than
 * null.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Qna implements Parcelable {
    public static final Parcelable.Creator<Qna> CREATOR = new Qna.Creator();

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    public Qna() {
        // Mask 3 sets both bits, so key and secret each become "", which passes the non-null
        // checks below.
        this(null, null, 3, null);
    }

    public Qna(String key, String secret) {
        // These checks throw on null, so if a string read from the parcel returns null,
        // createFromParcel fails instead of building a Qna with a null field.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(secret, "secret");
        this.key = key;
        this.secret = secret;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getSecret() {
        return this.secret;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public Qna(String key, String secret, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? "" : key, (mask & 2) != 0 ? "" : secret);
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
        if (!(o instanceof Qna)) {
            return false;
        }
        Qna other = (Qna) o;
        return Intrinsics.areEqual(this.key, other.key) && Intrinsics.areEqual(this.secret, other.secret);
    }

    @Override
    public int hashCode() {
        // Neither field is null-guarded because the constructor rejects nulls and no setter exists
        // to change them later. The key's hash is scaled by 31 before the secret's hash is added.
        return this.key.hashCode() * 31 + this.secret.hashCode();
    }

    @Override
    public String toString() {
        return HashMath.appendClosing(new StringBuilder("Qna(key=").append(this.key).append(", secret="), this.secret, ')');
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.key);
        out.writeString(this.secret);
    }

    public static final class Creator implements Parcelable.Creator<Qna> {
        @Override
        public final Qna createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments left to right, so the first readString supplies key and the
            // second supplies secret, matching writeToParcel.
            return new Qna(parcel.readString(), parcel.readString());
        }

        @Override
        public final Qna[] newArray(int size) {
            return new Qna[size];
        }
    }
}
