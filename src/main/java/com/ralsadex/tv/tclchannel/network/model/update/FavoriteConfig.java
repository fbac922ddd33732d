/*
 * Wraps one long read from the JSON key "long_play", stored as addFavTime, and parcels it as a
 * single long. It defaults to 0 when built with no arguments.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FavoriteConfig implements Parcelable {

    @SerializedName("long_play")
    private long addFavTime;

    public static final Parcelable.Creator<FavoriteConfig> CREATOR = new Creator();

    public FavoriteConfig() {
        // Mask 1 sets the only bit, so addFavTime defaults to 0.
        this(0L, 1, null);
    }

    public FavoriteConfig(long addFavTime) {
        super();
        this.addFavTime = addFavTime;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public FavoriteConfig(long addFavTime, int mask, DefaultConstructorMarker marker) {
        this(((mask & 1) == 0 ? addFavTime : 0L));
    }

    public final long getAddFavTime() {
        return this.addFavTime;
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
        if (!(other instanceof FavoriteConfig)) {
            return false;
        }
        // The primitive longs are compared directly, so two instances are equal exactly when they
        // hold the same value.
        return this.addFavTime == ((FavoriteConfig) other).addFavTime;
    }

    @Override
    public int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so a small non-negative value such as 5
        // hashes to 5.
        return Long.valueOf(this.addFavTime).hashCode();
    }

    @Override
    public String toString() {
        return "FavoriteConfig(addFavTime=" + this.addFavTime + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A primitive cannot be null, so no presence flag is written and createFromParcel reads
        // back one long.
        out.writeLong(this.addFavTime);
    }

    public static final class Creator implements Parcelable.Creator<FavoriteConfig> {
        @Override
        public final FavoriteConfig createFromParcel(Parcel parcel) {
            return new FavoriteConfig(parcel.readLong());
        }

        @Override
        public final FavoriteConfig[] newArray(int size) {
            return new FavoriteConfig[size];
        }
    }
}
