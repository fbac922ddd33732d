/*
 * Groups a list of favorite Items under an optional id, and either field may be null. Gson maps it
 * to JSON, and writeToParcel with the nested Creator moves it through a Parcel. A flag marking
 * whether the list exists comes before its entries, so a null list and an empty list come back as
 * different values.
 */
package com.ralsadex.tv.tclchannel.network.model.favorite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Trending implements Parcelable {
    public static final Parcelable.Creator<Trending> CREATOR = new Creator();
    public static final int $stable = 8;

    @SerializedName("id")
    private String id;
    @SerializedName("items")
    private ArrayList<Item> items;

    public Trending() {
        // Mask 3 sets both bit 0 and bit 1, so the four-argument constructor ignores the null
        // placeholders and stores null for both id and items.
        this(null, null, 3, null);
    }

    public Trending(String id, ArrayList<Item> items) {
        this.id = id;
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Trending(id=" + this.id + ", items=" + this.items + ')';
    }

    @Override
    public int hashCode() {
        String id = this.id;
        int i = 0;
        int hashCode = (id == null ? 0 : id.hashCode()) * 31;
        ArrayList<Item> items = this.items;
        if (items != null) {
            i = items.hashCode();
        }
        // With id and items both null the hash is 0; only the id part is multiplied by 31 because
        // there are just two fields.
        return hashCode + i;
    }

    public final ArrayList<Item> getItems() {
        return this.items;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Trending)) {
            return false;
        }
        Trending trending = (Trending) obj;
        return Intrinsics.areEqual(this.id, trending.id) && Intrinsics.areEqual(this.items, trending.items);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.id);
        ArrayList<Item> items = this.items;
        // A leading 0 marks a null list; otherwise 1 comes before the size and the entries. For
        // example, two items write id, 1, 2, then both Items.
        if (items == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeInt(items.size());
        for (Item item : items) {
            item.writeToParcel(out, flags);
        }
    }

    // Bit 0 of mask defaults id to null, bit 1 defaults items to null.
    public Trending(String id, ArrayList items, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : id, (mask & 2) != 0 ? null : items);
    }

    public static final class Creator implements Parcelable.Creator<Trending> {
        @Override
        public final Trending createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String id = parcel.readString();
            ArrayList<Item> items;
            // Reads the presence flag first, and any value other than 0 means the list is present.
            // An empty list written as 1 then 0 comes back empty rather than null.
            if (parcel.readInt() == 0) {
                items = null;
            } else {
                int size = parcel.readInt();
                items = new ArrayList<>(size);
                for (int i = 0; i != size; i++) {
                    items.add(Item.CREATOR.createFromParcel(parcel));
                }
            }
            return new Trending(id, items);
        }

        @Override
        public final Trending[] newArray(int size) {
            return new Trending[size];
        }
    }
}
