/*
 * Carries a text string plus a key and secret pair, all non-null, serialized under the text, key
 * and secret JSON names. Unlike the other records it is mutable: the three setters replace fields
 * after construction but reject null. This keeps the constructor's non-null rule in force for the
 * object's whole life. The parcel form is the three strings in text, key, secret order.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QnaRequest implements Parcelable {
    public static final Parcelable.Creator<QnaRequest> CREATOR = new QnaRequest.Creator();

    @SerializedName("text")
    private String text;

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    public QnaRequest() {
        // Mask 7 is binary 111, so all three parameters take their default of "".
        this(null, null, null, 7, null);
    }

    public QnaRequest(String text, String key, String secret) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(secret, "secret");
        this.text = text;
        this.key = key;
        this.secret = secret;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public QnaRequest(String text, String key, String secret, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Example: mask 2 keeps the given text and secret but replaces key with "".
        this((mask & 1) != 0 ? "" : text, (mask & 2) != 0 ? "" : key, (mask & 4) != 0 ? "" : secret);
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
        if (!(o instanceof QnaRequest)) {
            return false;
        }
        QnaRequest other = (QnaRequest) o;
        return Intrinsics.areEqual(this.text, other.text)
                && Intrinsics.areEqual(this.key, other.key)
                && Intrinsics.areEqual(this.secret, other.secret);
    }

    public final String getText() {
        return this.text;
    }

    @Override
    public int hashCode() {
        // No null guards are needed because the constructor and every setter reject null values.
        int result = this.text.hashCode() * 31;
        result = HashMath.accumulate(this.key, result, 31);
        return this.secret.hashCode() + result;
    }

    /**
     * Passing null throws before the field changes, so hashCode, equals and writeToParcel can
     * always assume a value. The other two setters follow the same rule.
     */
    public final void setKey(String key) {
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    public final void setSecret(String secret) {
        Intrinsics.checkNotNullParameter(secret, "<set-?>");
        this.secret = secret;
    }

    public final void setText(String text) {
        Intrinsics.checkNotNullParameter(text, "<set-?>");
        this.text = text;
    }

    @Override
    public String toString() {
        return HashMath.appendClosing(new StringBuilder("QnaRequest(text=").append(this.text).append(", key=").append(this.key)
                .append(", secret="), this.secret, ')');
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.text);
        out.writeString(this.key);
        out.writeString(this.secret);
    }

    public static final class Creator implements Parcelable.Creator<QnaRequest> {
        @Override
        public final QnaRequest createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, giving text, key and secret in the order
            // writeToParcel wrote them. A null string from the parcel fails the constructor's
            // checks.
            return new QnaRequest(parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final QnaRequest[] newArray(int size) {
            return new QnaRequest[size];
        }
    }
}
