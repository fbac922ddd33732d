/*
 * Holds one live-channel category that Gson reads from the JSON keys id, name and lines, and that
 * travels between Android components as a Parcelable. writeToParcel and the nested Creator must
 * use the same field order: id, name, a presence flag for lines, then the list size and each
 * Category. equals and hashCode cover all three fields and treat null as an ordinary value.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LiveChannelCategory implements Parcelable {

    public static final Parcelable.Creator<LiveChannelCategory> CREATOR = new Creator();

    @SerializedName("id")
    private final String id;

    @SerializedName("name")
    private final String name;

    @SerializedName("lines")
    private final List<Category> lines;

    public LiveChannelCategory() {
        // Mask 7 is binary 111, so all three bits are set: id and name become empty strings and
        // lines becomes null.
        this(null, null, null, 7, null);
    }

    public LiveChannelCategory(String id, String name, List<Category> list) {
        this.id = id;
        this.name = name;
        // The list is stored as given rather than copied, so later changes the caller makes to it
        // show in this object.
        this.lines = list;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public LiveChannelCategory(String id, String name, List lines, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? "" : name, (mask & 4) != 0 ? null : lines);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveChannelCategory)) {
            return false;
        }
        LiveChannelCategory liveChannelCategory = (LiveChannelCategory) obj;
        if (!Intrinsics.areEqual(this.id, liveChannelCategory.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, liveChannelCategory.name)) {
            return false;
        }
        return Intrinsics.areEqual(this.lines, liveChannelCategory.lines);
    }

    public final String getId() {
        return this.id;
    }

    public final List<Category> getLines() {
        return this.lines;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        String id = this.id;
        int linesHash = 0;
        // The result is (idHash + nameHash) * 31 + linesHash, and a null field counts as 0, so a
        // category whose fields are all null hashes to 0.
        int idHash = (id == null ? 0 : id.hashCode()) * 31;
        String name = this.name;
        int result = (idHash + (name == null ? 0 : name.hashCode())) * 31;
        List<Category> list = this.lines;
        if (list != null) {
            linesHash = list.hashCode();
        }
        return result + linesHash;
    }

    public String toString() {
        return "LiveChannelCategory(id=" + ((Object) this.id) + ", name=" + ((Object) this.name) + ", lines=" + this.lines + ')';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.id);
        out.writeString(this.name);
        List<Category> list = this.lines;
        // A 0 flag marks a null list, and a 1 flag is followed by the size and the elements, which
        // lets the reader tell a null list from an empty one.
        if (list == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeInt(list.size());
        for (Category element : list) {
            element.writeToParcel(out, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<LiveChannelCategory> {
        @Override
        public final LiveChannelCategory createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String id = parcel.readString();
            String name = parcel.readString();
            ArrayList<Category> list;
            // The reads must mirror writeToParcel exactly; for example, a size of 2 means two
            // Category entries follow, read in order.
            if (parcel.readInt() == 0) {
                list = null;
            } else {
                int size = parcel.readInt();
                list = new ArrayList<>(size);
                for (int i = 0; i != size; i++) {
                    list.add(Category.CREATOR.createFromParcel(parcel));
                }
            }
            return new LiveChannelCategory(id, name, list);
        }

        @Override
        public final LiveChannelCategory[] newArray(int size) {
            // Returns an array of the given length filled with nulls, as Parcelable.Creator
            // requires.
            return new LiveChannelCategory[size];
        }
    }
}
