/*
 * Holds a title, a type and a list of channels, filled from JSON through the Gson field names and
 * passed between Android components as a Parcelable. Equality, hashing and the text form all cover
 * the same three fields, and any of them may be null. writeToParcel and Creator.createFromParcel
 * must keep the same order, because a parcel carries no field names: title, type, a presence flag
 * for the list, then its size and each channel.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.tv.tclchannel.network.model.Channel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * This class process related to exit retention feature
 */
public final class ExitRetention implements Parcelable {

    /**
     * Android looks up this field by the name CREATOR when it rebuilds the object from a parcel.
     */
    public static final Parcelable.Creator<ExitRetention> CREATOR = new ExitRetention.Creator();

    @SerializedName("channels")
    private ArrayList<Channel> channels;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private String type;


    public ExitRetention() {
        // Mask 7 is bits 1, 2 and 4 together, so all three fields start as null and Gson can fill
        // them afterwards.
        this(null, null, null, 7, null);
    }

    public ExitRetention(String title, String type, ArrayList<Channel> channels) {
        this.title = title;
        this.type = type;
        this.channels = channels;
    }

    // Default-arguments constructor: each set bit in mask replaces that argument with null
    public ExitRetention(String title, String type, ArrayList channels, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : title, (mask & 2) != 0 ? null : type, (mask & 4) != 0 ? null : channels);
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExitRetention)) {
            return false;
        }
        ExitRetention exitRetention = (ExitRetention) obj;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the channel
        // lists are compared element by element.
        if (!Intrinsics.areEqual(this.title, exitRetention.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, exitRetention.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channels, exitRetention.channels)) {
            return false;
        }
        return true;
    }


    public final ArrayList<Channel> getChannels() {
        return this.channels;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    public int hashCode() {
        String title = this.title;
        int i = 0;
        // The result is ((t * 31) + y) * 31 + c, where t, y and c are the field hashes and a null
        // field counts as 0. With all fields null the result is 0.
        int hashCode = (title == null ? 0 : title.hashCode()) * 31;
        String type = this.type;
        int typeHashCode = (hashCode + (type == null ? 0 : type.hashCode())) * 31;
        ArrayList<Channel> channels = this.channels;
        if (channels != null) {
            i = channels.hashCode();
        }
        return typeHashCode + i;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExitRetention(title=");
        sb.append(this.title);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", channels=");
        sb.append(this.channels);
        sb.append(')');
        return sb.toString();
    }

    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.title);
        parcel.writeString(this.type);
        ArrayList<Channel> channels = this.channels;
        // A 0 flag marks a null list so the reader can tell it apart from an empty list, which
        // writes 1 and then size 0.
        if (channels == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcel.writeInt(channels.size());
        // Each channel writes its own fields in sequence, and the reader calls Channel.CREATOR
        // once per channel in the same order.
        for (Channel channel : channels) {
            channel.writeToParcel(parcel, i);
        }
    }

    public static final class Creator implements Parcelable.Creator<ExitRetention> {

        @Override
        public final ExitRetention createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String title = parcel.readString();
            String type = parcel.readString();
            ArrayList channels = null;
            // Mirrors writeToParcel: a non-zero flag means a list follows, and the next int is its
            // element count.
            if (parcel.readInt() != 0) {
                int readInt = parcel.readInt();
                ArrayList readChannels = new ArrayList(readInt);
                for (int i = 0; i != readInt; i++) {
                    readChannels.add(Channel.CREATOR.createFromParcel(parcel));
                }
                channels = readChannels;
            }
            return new ExitRetention(title, type, channels);
        }

        @Override
        public final ExitRetention[] newArray(int i) {
            return new ExitRetention[i];
        }
    }
}
