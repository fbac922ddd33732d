/*
 * Wraps a single non-null answer string, taken from the answer JSON key or from a Parcel that
 * holds just that string.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QnaResponse implements Parcelable {
    public static final Parcelable.Creator<QnaResponse> CREATOR = new QnaResponse.Creator();

    @SerializedName("answer")
    private String answer;

    public QnaResponse() {
        // Mask 1 sets the only bit, so answer defaults to "" and the no-argument object passes the
        // non-null check.
        this(null, 1, null);
    }
    public QnaResponse(String answer) {
        // The check throws on null. This is why hashCode can call answer.hashCode() directly, and
        // why a null read from the parcel makes createFromParcel fail.
        Intrinsics.checkNotNullParameter(answer, "answer");
        this.answer = answer;
    }
    public final String getAnswer() {
        return this.answer;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public QnaResponse(String answer, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? "" : answer);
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
        if (!(o instanceof QnaResponse)) {
            return false;
        }
        QnaResponse other = (QnaResponse) o;
        return Intrinsics.areEqual(this.answer, other.answer);
    }

    @Override
    public int hashCode() {
        // Equal objects share the same answer value, so reusing its hash keeps equals and hashCode
        // consistent.
        return this.answer.hashCode();
    }

    @Override
    public String toString() {
        return HashMath.appendClosing(new StringBuilder("QnaResponse(answer="), this.answer, ')');
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.answer);
    }

    public static final class Creator implements Parcelable.Creator<QnaResponse> {
        @Override
        public final QnaResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new QnaResponse(parcel.readString());
        }

        @Override
        public final QnaResponse[] newArray(int size) {
            return new QnaResponse[size];
        }
    }
}
