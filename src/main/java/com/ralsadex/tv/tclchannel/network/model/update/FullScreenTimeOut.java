/*
 * Holds two nullable Integers from the JSON keys "home_tab" and "live_tab" and parcels each one as
 * a presence flag followed by the int when it is present. The only constructor takes both values,
 * and either may be null. equals compares both values, and hashCode counts a null as 0.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class FullScreenTimeOut implements Parcelable {

    @SerializedName("home_tab")
    private Integer homeTab;
    @SerializedName("live_tab")
    private Integer liveTab;

    public static final Parcelable.Creator<FullScreenTimeOut> CREATOR = new Creator();

    public FullScreenTimeOut(Integer homeTab, Integer liveTab) {
        super();
        this.homeTab = homeTab;
        this.liveTab = liveTab;
    }

    public final Integer getHomeTab() {
        return this.homeTab;
    }

    public final Integer getLiveTab() {
        return this.liveTab;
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
        if (!(other instanceof FullScreenTimeOut)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.homeTab, ((FullScreenTimeOut) other).homeTab)) {
            return false;
        }
        return Intrinsics.areEqual(this.liveTab, ((FullScreenTimeOut) other).liveTab);
    }

    @Override
    public int hashCode() {
        int liveTabHash = 0;
        Integer homeTab = this.homeTab;
        // A null tab hashes as 0, so homeTab=2 with liveTab=null gives 2*31 + 0 = 62.
        int homeTabHash = homeTab == null ? 0 : homeTab.hashCode();
        Integer liveTab = this.liveTab;
        if (liveTab != null) {
            liveTabHash = liveTab.hashCode();
        }
        return homeTabHash * 0x1F + liveTabHash;
    }

    @Override
    public String toString() {
        return "FullScreenTimeOut(homeTab=" + this.homeTab + ", liveTab=" + this.liveTab + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nullable values are preceded by a 0/1 presence flag.
        Integer homeTab = this.homeTab;
        if (homeTab == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(1);
            // The value is unboxed to an int here, because the null case was already handled by
            // the branch above.
            out.writeInt(homeTab);
        }
        Integer liveTab = this.liveTab;
        if (liveTab == null) {
            out.writeInt(0);
            // Returning early skips the value write, so a null liveTab takes one int in the parcel
            // and a present one takes two.
            return;
        }
        out.writeInt(1);
        out.writeInt(liveTab);
    }

    public static final class Creator implements Parcelable.Creator<FullScreenTimeOut> {
        @Override
        public final FullScreenTimeOut createFromParcel(Parcel parcel) {
            Integer liveTab = null;
            // homeTab's flag and value are read first because writeToParcel writes homeTab before
            // liveTab.
            Integer homeTab = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
            if (parcel.readInt() != 0) {
                // The int is autoboxed here. When the flag was 0, liveTab keeps its initial null
                // and no value int is consumed.
                liveTab = parcel.readInt();
            }
            return new FullScreenTimeOut(homeTab, liveTab);
        }

        @Override
        public final FullScreenTimeOut[] newArray(int size) {
            return new FullScreenTimeOut[size];
        }
    }
}
