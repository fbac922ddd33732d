/*
 * Holds a qna string, a tts string, a non-null list of Characters and an optional Xmpp record,
 * filled by Gson or rebuilt from a Parcel. writeToParcel emits the two strings, the list size and
 * each element, then a 0 or 1 flag and the Xmpp data. createFromParcel reads those in the same
 * order and hands each nested element to the CREATOR of its type. The getters return the stored
 * values themselves, so callers see the same list object this instance holds.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IdeoQna implements Parcelable
{
    public static final Parcelable.Creator<IdeoQna> CREATOR = new IdeoQna.Creator();

    @SerializedName("qna")
    private String qna;
    @SerializedName("tts")
    private String tts;
    @SerializedName("characters")
    private ArrayList<Characters> characters;
    @SerializedName("xmpp")
    private Xmpp xmpp;

    public IdeoQna() {
        // Mask 15 sets all four bits: qna and tts become null, characters becomes a new empty
        // list, and xmpp becomes a new Xmpp built by its no-argument constructor.
        this(null, null, null, null, 15, null);
    }

    public IdeoQna(String qna, String tts, ArrayList<Characters> characters, Xmpp xmpp) {
        // Only characters is checked. hashCode and writeToParcel rely on it being non-null, while
        // xmpp may be null and is guarded in both.
        Intrinsics.checkNotNullParameter(characters, "characters");
        this.qna = qna;
        this.tts = tts;
        this.characters = characters;
        this.xmpp = xmpp;
    }

    public final String getTts() {
        return this.tts;
    }

    /**
     * Returns the stored list, not a copy, so adding or removing through it changes this object's
     * equals, hashCode and parcel output.
     */
    public final ArrayList<Characters> getCharacters() {
        return this.characters;
    }

    public final String getQna() {
        return this.qna;
    }

    // Each set bit in mask replaces the matching parameter with its default value.
    public IdeoQna(String qna, String tts, ArrayList characters, Xmpp xmpp, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : qna, (mask & 2) != 0 ? null : tts, (mask & 4) != 0 ? new ArrayList() : characters, (mask & 8) != 0 ? new Xmpp() : xmpp);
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
        if (!(o instanceof IdeoQna)) {
            return false;
        }
        IdeoQna other = (IdeoQna) o;
        return Intrinsics.areEqual(this.qna, other.qna)
                && Intrinsics.areEqual(this.tts, other.tts)
                && Intrinsics.areEqual(this.characters, other.characters)
                && Intrinsics.areEqual(this.xmpp, other.xmpp);
    }

    @Override
    public int hashCode() {
        int result = this.qna == null ? 0 : this.qna.hashCode();
        result = result * 31 + (this.tts == null ? 0 : this.tts.hashCode());
        result = result * 31 + this.characters.hashCode();
        return result * 31 + (this.xmpp == null ? 0 : this.xmpp.hashCode());
    }

    @Override
    public String toString() {
        return "IdeoQna(qna=" + this.qna + ", tts=" + this.tts + ", characters=" + this.characters + ", xmpp=" + this.xmpp + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.qna);
        out.writeString(this.tts);
        // Writing the size before the elements lets createFromParcel loop exactly that many times
        // before it reads the xmpp flag.
        out.writeInt(this.characters.size());
        for (Characters character : this.characters) {
            character.writeToParcel(out, flags);
        }
        // The flag tells createFromParcel whether Xmpp data follows: 0 means null and nothing
        // more, and 1 means the fields from Xmpp.writeToParcel come next.
        if (this.xmpp == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            this.xmpp.writeToParcel(out, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<IdeoQna> {
        @Override
        public final IdeoQna createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String qna = parcel.readString();
            String tts = parcel.readString();
            int count = parcel.readInt();
            ArrayList<Characters> characters = new ArrayList<>(count);
            for (int index = 0; index != count; index++) {
                characters.add(Characters.CREATOR.createFromParcel(parcel));
            }
            // This read must come after the whole list to match the write order. Reading it
            // earlier would take a list element's data as the flag.
            Xmpp xmpp = parcel.readInt() == 0 ? null : Xmpp.CREATOR.createFromParcel(parcel);
            return new IdeoQna(qna, tts, characters, xmpp);
        }

        @Override
        public final IdeoQna[] newArray(int size) {
            return new IdeoQna[size];
        }
    }
}
