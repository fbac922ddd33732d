/*
 * Wraps a nullable list of Privacy objects from the JSON key "privacy" and parcels it as a
 * presence flag, a count and then each element's own encoding. Writing each element is left to
 * Privacy.writeToParcel and reading it to Privacy.CREATOR. The two sides must agree on this
 * layout.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Ideo implements Parcelable {

    @SerializedName("privacy")
    private ArrayList<Privacy> privacy;

    public static final Parcelable.Creator<Ideo> CREATOR = new Creator();

    public Ideo() {
        // Mask 1 sets the only bit, so the no-argument constructor gives a null list rather than
        // an empty one.
        this(null, 1, null);
    }

    public Ideo(ArrayList<Privacy> privacy) {
        super();
        this.privacy = privacy;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public Ideo(ArrayList privacy, int mask, DefaultConstructorMarker marker) {
        this(((mask & 1) == 0 ? privacy : null));
    }

    public final ArrayList<Privacy> getPrivacy() {
        return this.privacy;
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
        if (!(other instanceof Ideo)) {
            return false;
        }
        // Lists are compared element by element through Privacy.equals, and two null lists count
        // as equal.
        return Intrinsics.areEqual(this.privacy, ((Ideo) other).privacy);
    }

    @Override
    public int hashCode() {
        ArrayList privacy = this.privacy;
        // A null list hashes as 0, while an empty ArrayList hashes as 1, so the two cases stay
        // distinct.
        return privacy == null ? 0 : privacy.hashCode();
    }

    @Override
    public String toString() {
        return "Ideo(privacy=" + this.privacy + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The list is preceded by a 0/1 presence flag.
        ArrayList privacy = this.privacy;
        if (privacy == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        // The element count is written before the elements so that the reader knows how many
        // Privacy records to decode.
        out.writeInt(privacy.size());
        Iterator iterator = privacy.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            ((Privacy) item).writeToParcel(out, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<Ideo> {
        @Override
        public final Ideo createFromParcel(Parcel parcel) {
            ArrayList privacy;
            if (parcel.readInt() == 0) {
                privacy = null;
            } else {
                // For example, a flag of 1 and a count of 2 followed by two Privacy records give a
                // list of size 2, while a leading 0 gives null and nothing more is read.
                int size = parcel.readInt();
                privacy = new ArrayList(size);
                for (int index = 0; index != size; index++) {
                    privacy.add(Privacy.CREATOR.createFromParcel(parcel));
                }
            }
            return new Ideo(privacy);
        }

        @Override
        public final Ideo[] newArray(int size) {
            return new Ideo[size];
        }
    }
}
