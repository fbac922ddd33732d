/*
 * Holds a long from the JSON key "play_max" and an int from "play_max_countdown", both defaulting
 * to 0, and parcels them as a long followed by an int. equals and hashCode use both fields.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LongPlay implements Parcelable {

    @SerializedName("play_max")
    private long playMax;
    @SerializedName("play_max_countdown")
    private int playMaxCountdown;

    public static final Parcelable.Creator<LongPlay> CREATOR = new Creator();

    public LongPlay() {
        // Mask 3 sets both bits, so both fields default to 0.
        this(0L, 0, 3, null);
    }

    public LongPlay(long playMax, int playMaxCountdown) {
        super();
        this.playMax = playMax;
        this.playMaxCountdown = playMaxCountdown;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public LongPlay(long playMax, int playMaxCountdown, int mask, DefaultConstructorMarker marker) {
        this(((mask & 1) == 0 ? playMax : 0L), ((mask & 2) == 0 ? playMaxCountdown : 0));
    }

    public final long getPlayMax() {
        return this.playMax;
    }

    public final int getPlayMaxCountdown() {
        return this.playMaxCountdown;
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
        if (!(other instanceof LongPlay)) {
            return false;
        }
        if (this.playMax != ((LongPlay) other).playMax) {
            return false;
        }
        return this.playMaxCountdown == ((LongPlay) other).playMaxCountdown;
    }

    @Override
    public int hashCode() {
        // This computes hash(playMax)*31 + playMaxCountdown. For playMax 10 and countdown 3 it
        // gives 10*31 + 3 = 313, because for small non-negative numbers both hashes equal the
        // value itself.
        return Integer.hashCode(this.playMaxCountdown) + Long.valueOf(this.playMax).hashCode() * 0x1F;
    }

    @Override
    public String toString() {
        return "LongPlay(playMax=" + this.playMax + ", playMaxCountdown=" + this.playMaxCountdown + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The long is written before the int, and Creator calls readLong before readInt, so
        // swapping either side would misread both fields.
        out.writeLong(this.playMax);
        out.writeInt(this.playMaxCountdown);
    }

    public static final class Creator implements Parcelable.Creator<LongPlay> {
        @Override
        public final LongPlay createFromParcel(Parcel parcel) {
            return new LongPlay(parcel.readLong(), parcel.readInt());
        }

        @Override
        public final LongPlay[] newArray(int size) {
            return new LongPlay[size];
        }
    }
}
