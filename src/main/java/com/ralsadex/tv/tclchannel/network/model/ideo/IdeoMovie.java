/*
 * Holds one movie record with nine Gson-mapped fields: eight nullable strings and a non-null list
 * of IdeoMovieCharacters. Instances come from JSON through the no-argument constructor, which
 * fills defaults, or from a Parcel through CREATOR. CREATOR reads the fields in the same order
 * that writeToParcel writes them. Each character in the list is nested in the parcel through the
 * parcel methods of IdeoMovieCharacters, so the two classes' formats must stay in step. equals,
 * hashCode and toString cover all nine fields.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IdeoMovie implements Parcelable {
    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, and it
     * delegates to the nested Creator.
     */
    public static final Parcelable.Creator<IdeoMovie> CREATOR = new IdeoMovie.Creator();

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("media")
    private String media;

    @SerializedName("posterH")
    private String posterH;

    @SerializedName("posterV")
    private String posterV;

    @SerializedName("smallPosterH")
    private String smallPosterH;

    @SerializedName("tts")
    private String tts;

    @SerializedName("qna")
    private String qna;

    /**
     * Must never be null, because the main constructor rejects null, and hashCode and
     * writeToParcel use it without a check.
     */
    @SerializedName("characters")
    private ArrayList<IdeoMovieCharacters> characters;

    public IdeoMovie() {
        // Mask 511 is 2^9 - 1, so bits 1 through 256 are all set and every parameter takes its
        // default: eight nulls and a new empty list. Gson uses a no-argument constructor when one
        // exists, so JSON that omits a key leaves that default in place.
        this(null, null, null, null, null, null, null, null, null, 511, null);
    }

    public IdeoMovie(String id, String name, String media, String posterH, String posterV, String smallPosterH, String tts, String qna, ArrayList<IdeoMovieCharacters> characters) {
        // Kotlin's non-null check throws if characters is null, which keeps the invariant the
        // other methods rely on.
        Intrinsics.checkNotNullParameter(characters, "characters");
        this.id = id;
        this.name = name;
        this.media = media;
        this.posterH = posterH;
        this.posterV = posterV;
        this.smallPosterH = smallPosterH;
        this.tts = tts;
        this.qna = qna;
        this.characters = characters;
    }

    public final String getId() {
        return this.id;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public IdeoMovie(String id, String name, String media, String posterH, String posterV, String smallPosterH, String tts, String qna, ArrayList characters, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Example: mask 256 keeps the eight strings given and swaps characters for a new empty
        // list, while mask 0 passes every argument through unchanged.
        this((mask & 1) != 0 ? null : id, (mask & 2) != 0 ? null : name, (mask & 4) != 0 ? null : media, (mask & 8) != 0 ? null : posterH, (mask & 16) != 0 ? null : posterV, (mask & 32) != 0 ? null : smallPosterH, (mask & 64) != 0 ? null : tts, (mask & 128) != 0 ? null : qna, (mask & 256) != 0 ? new ArrayList() : characters);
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
        if (!(o instanceof IdeoMovie)) {
            return false;
        }
        IdeoMovie other = (IdeoMovie) o;
        return Intrinsics.areEqual(this.id, other.id)
                && Intrinsics.areEqual(this.name, other.name)
                && Intrinsics.areEqual(this.media, other.media)
                && Intrinsics.areEqual(this.posterH, other.posterH)
                && Intrinsics.areEqual(this.posterV, other.posterV)
                && Intrinsics.areEqual(this.smallPosterH, other.smallPosterH)
                && Intrinsics.areEqual(this.tts, other.tts)
                && Intrinsics.areEqual(this.qna, other.qna)
                && Intrinsics.areEqual(this.characters, other.characters);
    }

    @Override
    public int hashCode() {
        int result = this.id == null ? 0 : this.id.hashCode();
        result = result * 31 + (this.name == null ? 0 : this.name.hashCode());
        result = result * 31 + (this.media == null ? 0 : this.media.hashCode());
        result = result * 31 + (this.posterH == null ? 0 : this.posterH.hashCode());
        result = result * 31 + (this.posterV == null ? 0 : this.posterV.hashCode());
        result = result * 31 + (this.smallPosterH == null ? 0 : this.smallPosterH.hashCode());
        result = result * 31 + (this.tts == null ? 0 : this.tts.hashCode());
        result = result * 31 + (this.qna == null ? 0 : this.qna.hashCode());
        // characters is hashed without a null guard because the constructor never lets it be null.
        // Each step multiplies the running result by 31 before adding the next field's hash, and a
        // null field adds 0.
        return result * 31 + this.characters.hashCode();
    }

    @Override
    public String toString() {
        return "IdeoMovie(id=" + this.id + ", name=" + this.name + ", media=" + this.media + ", posterH=" + this.posterH
                + ", posterV=" + this.posterV + ", smallPosterH=" + this.smallPosterH + ", tts=" + this.tts
                + ", qna=" + this.qna + ", characters=" + this.characters + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Eight strings, then a count, then the elements: this is the exact order createFromParcel
        // reads. Reordering either side corrupts every field after the change.
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.media);
        out.writeString(this.posterH);
        out.writeString(this.posterV);
        out.writeString(this.smallPosterH);
        out.writeString(this.tts);
        out.writeString(this.qna);
        // The size goes first so the reader knows how many nested records follow.
        out.writeInt(this.characters.size());
        for (IdeoMovieCharacters character : this.characters) {
            character.writeToParcel(out, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<IdeoMovie> {
        @Override
        public final IdeoMovie createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String id = parcel.readString();
            String name = parcel.readString();
            String media = parcel.readString();
            String posterH = parcel.readString();
            String posterV = parcel.readString();
            String smallPosterH = parcel.readString();
            String tts = parcel.readString();
            String qna = parcel.readString();
            int count = parcel.readInt();
            // count is the size written by writeToParcel and presizes the list. The loop then
            // reads exactly that many nested records, each consuming its own fields from the
            // parcel.
            ArrayList<IdeoMovieCharacters> characters = new ArrayList<>(count);
            for (int index = 0; index != count; index++) {
                characters.add(IdeoMovieCharacters.CREATOR.createFromParcel(parcel));
            }
            return new IdeoMovie(id, name, media, posterH, posterV, smallPosterH, tts, qna, characters);
        }

        @Override
        public final IdeoMovie[] newArray(int size) {
            return new IdeoMovie[size];
        }
    }
}
