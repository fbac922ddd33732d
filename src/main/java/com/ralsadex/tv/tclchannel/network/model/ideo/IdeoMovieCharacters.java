/*
 * Pairs a nullable character string with an optional Tts record, mapped from JSON by Gson and
 * passed between components as a Parcelable. The parcel form is the string, then a presence flag,
 * then, when the flag is 1, the Tts fields written by Tts.writeToParcel. createFromParcel reads
 * these back in the same order.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IdeoMovieCharacters implements Parcelable{
    public static final Parcelable.Creator<IdeoMovieCharacters> CREATOR = new IdeoMovieCharacters.Creator();

    @SerializedName("character")
    private String character;

    @SerializedName("tts")
    private Tts tts;
    public IdeoMovieCharacters() {
        // Mask 3 sets both bits, giving a null character and a default Tts. Tracing mask 15
        // through the mask constructor of Tts gives method "", vendor 4, key "" and secret "".
        this(null, null, 3, null);
    }

    public IdeoMovieCharacters(String character, Tts tts) {
        this.character = character;
        this.tts = tts;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public IdeoMovieCharacters(String character, Tts tts, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : character, (mask & 2) != 0 ? new Tts(null, 0, null, null, 15, null) : tts);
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
        if (!(o instanceof IdeoMovieCharacters)) {
            return false;
        }
        IdeoMovieCharacters other = (IdeoMovieCharacters) o;
        return Intrinsics.areEqual(this.character, other.character) && Intrinsics.areEqual(this.tts, other.tts);
    }

    @Override
    public int hashCode() {
        int result = this.character == null ? 0 : this.character.hashCode();
        // tts may be null here, unlike the list fields in the other records, because the
        // two-argument constructor does no null checks. A null tts hashes as 0.
        return result * 31 + (this.tts == null ? 0 : this.tts.hashCode());
    }

    @Override
    public String toString() {
        return "IdeoMovieCharacters(character=" + this.character + ", tts=" + this.tts + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.character);
        // A 0 or 1 marker precedes the Tts data so the reader can tell a null Tts from one that
        // was written. createFromParcel reads 0 as null and any other value as the start of a Tts.
        if (this.tts == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            this.tts.writeToParcel(out, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<IdeoMovieCharacters> {
        @Override
        public final IdeoMovieCharacters createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String character = parcel.readString();
            Tts tts = parcel.readInt() == 0 ? null : Tts.CREATOR.createFromParcel(parcel);
            return new IdeoMovieCharacters(character, tts);
        }

        @Override
        public final IdeoMovieCharacters[] newArray(int size) {
            return new IdeoMovieCharacters[size];
        }
    }
}
