/*
 * Describes one favorite entry: a nullable id and type, a required bundle_id and an integer order.
 * Gson maps it to JSON, and as a Parcelable its Creator reads the four values in the order
 * writeToParcel writes them.
 */
package com.ralsadex.tv.tclchannel.network.model.favorite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Item implements Parcelable {
    public static final Parcelable.Creator<Item> CREATOR = new Creator();
    public static final int $stable = 8;

    @SerializedName("bundle_id")
    private String bundle_id;
    @SerializedName("id")
    private String id;

    @SerializedName("order")
    private int order;

    @SerializedName("type")
    private String type;

    public Item(String id, String type, String bundle_id, int order) {
        // Only bundle_id is checked; id and type may be null, and hashCode and equals treat null
        // as an ordinary value.
        Intrinsics.checkNotNullParameter(bundle_id, "bundle_id");
        this.id = id;
        this.type = type;
        this.bundle_id = bundle_id;
        this.order = order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Item(id=" + this.id + ", type=" + this.type + ", bundle_id=" + this.bundle_id + ", order=" + this.order + ')';
    }

    @Override
    public int hashCode() {
        String id = this.id;
        int i = 0;
        // A null id or type contributes 0 instead of calling hashCode on null. With both null, the
        // result reduces to bundle_id's hash times 31 plus the order's hash.
        int hashCode = (id == null ? 0 : id.hashCode()) * 31;
        String type = this.type;
        if (type != null) {
            i = type.hashCode();
        }
        return ((((hashCode + i) * 31) + this.bundle_id.hashCode()) * 31) + Integer.hashCode(this.order);
    }

    public final String getBundle_id() {
        return this.bundle_id;
    }

    public final int getOrder() {
        return this.order;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item item = (Item) obj;
        return Intrinsics.areEqual(this.id, item.id) && Intrinsics.areEqual(this.type, item.type) && Intrinsics.areEqual(this.bundle_id, item.bundle_id) && this.order == item.order;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.id);
        out.writeString(this.type);
        out.writeString(this.bundle_id);
        out.writeInt(this.order);
    }

    public static final class Creator implements Parcelable.Creator<Item> {
        @Override
        public final Item createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, so the reads follow the write order id, type,
            // bundle_id, order. A null bundle_id in the parcel makes the constructor throw.
            return new Item(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
        }

        @Override
        public final Item[] newArray(int size) {
            return new Item[size];
        }
    }
}
