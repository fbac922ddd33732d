/*
 * Holds one channel category from the network model: its name, two icon strings, its list of
 * Channel entries, a server-side id, a type string and a position index. Gson reads and writes the
 * fields through the JSON keys in the SerializedName annotations. writeToParcel and the nested
 * Creator flatten and rebuild the same data for an Android Parcel. The write and read orders must
 * stay identical, because a Parcel carries no field names. Only category and index can change
 * after construction.
 */
package com.ralsadex.tv.tclchannel.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EPG implements Parcelable {
    public static final Parcelable.Creator<EPG> CREATOR = new Creator();
    public static final int $stable = 8;

    @SerializedName("category")
    private String category;
    @SerializedName("active_icon")
    private String activeIcon;
    @SerializedName("normal_icon")
    private String normalIcon;
    @SerializedName("channels")
    private List<Channel> channels;
    @SerializedName("category_id")
    private final String serverId;
    @SerializedName("type")
    private final String type;
    @SerializedName("index")
    private int index;

    public EPG(String category, String activeIcon, String normalIcon,
               List<Channel> channels, String serverId, String type, int index) {
        // Every object argument must be non-null, and a null throws before any field is set. This
        // also applies to objects rebuilt from a Parcel whose strings read back as null.
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(activeIcon, "activeIcon");
        Intrinsics.checkNotNullParameter(normalIcon, "normalIcon");
        Intrinsics.checkNotNullParameter(channels, "channels");
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        Intrinsics.checkNotNullParameter(type, "type");
        this.category = category;
        this.activeIcon = activeIcon;
        this.normalIcon = normalIcon;
        this.channels = channels;
        this.serverId = serverId;
        this.type = type;
        this.index = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getActiveIcon() {
        return this.activeIcon;
    }

    public final String getNormalIcon() {
        return this.normalIcon;
    }

    /**
     * Returns the list held by the field, not a copy, so a caller that adds or removes channels
     * changes this EPG and its hashCode.
     */
    public final List<Channel> getChannels() {
        return this.channels;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setCategory(String category) {
        Intrinsics.checkNotNullParameter(category, "<set-?>");
        this.category = category;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "EPG(category=" + this.category + ", activeIcon=" + this.activeIcon + ", normalIcon=" + this.normalIcon + ", channels=" + this.channels + ", serverId=" + this.serverId + ", type=" + this.type + ", index=" + this.index + ')';
    }

    @Override
    public int hashCode() {
        // Folds the seven fields with a multiplier of 31, in the same order as the fields equals
        // compares. For example, category hash 1 and activeIcon hash 2 give 1*31+2 = 33 before the
        // next step; int overflow simply wraps.
        return (((((((((((this.category.hashCode() * 31) + this.activeIcon.hashCode()) * 31) + this.normalIcon.hashCode()) * 31) + this.channels.hashCode()) * 31) + this.serverId.hashCode()) * 31) + this.type.hashCode()) * 31) + Integer.hashCode(this.index);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EPG)) {
            return false;
        }
        EPG epg = (EPG) obj;
        return Intrinsics.areEqual(this.category, epg.category) && Intrinsics.areEqual(this.activeIcon, epg.activeIcon) && Intrinsics.areEqual(this.normalIcon, epg.normalIcon) && Intrinsics.areEqual(this.channels, epg.channels) && Intrinsics.areEqual(this.serverId, epg.serverId) && Intrinsics.areEqual(this.type, epg.type) && this.index == epg.index;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.category);
        out.writeString(this.activeIcon);
        out.writeString(this.normalIcon);
        List<Channel> list = this.channels;
        // Writes the count first so the Creator knows how many Channel records follow; each
        // channel then appends its own fields through its writeToParcel.
        out.writeInt(list.size());
        for (Channel channel : list) {
            channel.writeToParcel(out, flags);
        }
        out.writeString(this.serverId);
        out.writeString(this.type);
        out.writeInt(this.index);
    }

    public static final class Creator implements Parcelable.Creator<EPG> {
        @Override
        public final EPG createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String category = parcel.readString();
            String activeIcon = parcel.readString();
            String normalIcon = parcel.readString();
            // A negative count from a corrupt parcel makes the ArrayList constructor throw; a
            // count of 0 leaves the list empty and skips the loop.
            int size = parcel.readInt();
            ArrayList<Channel> channels = new ArrayList<>(size);
            for (int i = 0; i != size; i++) {
                // Relies on Channel.CREATOR consuming exactly what Channel.writeToParcel produced.
                // Otherwise serverId, type and index would be read from the wrong position.
                channels.add(Channel.CREATOR.createFromParcel(parcel));
            }
            String serverId = parcel.readString();
            String type = parcel.readString();
            int index = parcel.readInt();
            return new EPG(category, activeIcon, normalIcon, channels, serverId, type, index);
        }

        @Override
        public final EPG[] newArray(int size) {
            return new EPG[size];
        }
    }
}
