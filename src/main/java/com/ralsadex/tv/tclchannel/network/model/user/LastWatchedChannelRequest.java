/*
 * Holds the body that reports a user's last watched channel, with the Gson keys lastWatchedChannel
 * and username, both required non-null strings. Both fields are final and set once in the
 * constructor, so an instance never changes. Parcelable support writes and reads the two strings
 * in that order.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class LastWatchedChannelRequest implements Parcelable {
    public static final Parcelable.Creator<LastWatchedChannelRequest> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("lastWatchedChannel")
    private final String lastWatchedChannel;
    @SerializedName("username")
    private final String username;

    public static final class Creator implements Parcelable.Creator<LastWatchedChannelRequest> {
        public final LastWatchedChannelRequest createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            // The first read is lastWatchedChannel and the second is username, matching the order
            // in writeToParcel.
            return new LastWatchedChannelRequest(p.readString(), p.readString());
        }

        public final LastWatchedChannelRequest[] newArray(int size) {
            return new LastWatchedChannelRequest[size];
        }
    }

    /**
     * Both values are checked and a null throws, so hashCode needs no null guard.
     */
    public LastWatchedChannelRequest(String lastWatchedChannel, String username) {
        Intrinsics.checkNotNullParameter(lastWatchedChannel, "lastWatchedChannel");
        Intrinsics.checkNotNullParameter(username, "username");
        this.lastWatchedChannel = lastWatchedChannel;
        this.username = username;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LastWatchedChannelRequest)) {
            return false;
        }
        LastWatchedChannelRequest lastWatchedChannelRequest = (LastWatchedChannelRequest) other;
        return Intrinsics.areEqual(this.lastWatchedChannel, lastWatchedChannelRequest.lastWatchedChannel) && Intrinsics.areEqual(this.username, lastWatchedChannelRequest.username);
    }

    public final String getLastWatchedChannel() {
        return this.lastWatchedChannel;
    }

    public final String getUsername() {
        return this.username;
    }

    public int hashCode() {
        // Multiplies the channel hash by 31 and adds the username hash. For channel "a" (97) and
        // username "b" (98), this gives 97 times 31 plus 98, which is 3105.
        return this.username.hashCode() + (this.lastWatchedChannel.hashCode() * 31);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("LastWatchedChannelRequest(lastWatchedChannel=");
        b.append(this.lastWatchedChannel);
        b.append(", username=");
        return HashMath.appendClosing(b, this.username, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.lastWatchedChannel);
        parcel.writeString(this.username);
    }
}
