/*
 * Holds location details for an IP address as six required strings: zip, countryCode, city,
 * countryName, regionName and regionCode. Gson maps them from snake_case JSON keys such as
 * country_code and region_name. Only countryCode and regionCode have getters. As a Parcelable, it
 * writes the six strings in a fixed order, and its Creator reads them back in the same order into
 * the null-checking constructor. equals and hashCode cover all six fields.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class IpInfo implements Parcelable {
    public static final Parcelable.Creator<IpInfo> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("zip")
    private String zip;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("city")
    private String city;
    @SerializedName("country_name")
    private String countryName;
    @SerializedName("region_name")
    private String regionName;
    @SerializedName("region_code")
    private String regionCode;

    public static final class Creator implements Parcelable.Creator<IpInfo> {
        public final IpInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // These six positional reads mirror writeToParcel: zip, countryCode, city,
            // countryName, regionName, regionCode. Adding a field means changing both methods at
            // the same position.
            return new IpInfo(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        public final IpInfo[] newArray(int size) {
            return new IpInfo[size];
        }
    }

    /**
     * Every argument must be non-null or checkNotNullParameter throws, which lets hashCode call
     * each field's hashCode directly.
     */
    public IpInfo(String zip, String countryCode, String city, String countryName, String regionName, String regionCode) {
        Intrinsics.checkNotNullParameter(zip, "zip");
        Intrinsics.checkNotNullParameter(countryCode, "countryCode");
        Intrinsics.checkNotNullParameter(city, "city");
        Intrinsics.checkNotNullParameter(countryName, "countryName");
        Intrinsics.checkNotNullParameter(regionName, "regionName");
        Intrinsics.checkNotNullParameter(regionCode, "regionCode");
        this.zip = zip;
        this.countryCode = countryCode;
        this.city = city;
        this.countryName = countryName;
        this.regionName = regionName;
        this.regionCode = regionCode;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IpInfo)) {
            return false;
        }
        IpInfo ipInfo = (IpInfo) other;
        return Intrinsics.areEqual(this.zip, ipInfo.zip) && Intrinsics.areEqual(this.countryCode, ipInfo.countryCode) && Intrinsics.areEqual(this.city, ipInfo.city) && Intrinsics.areEqual(this.countryName, ipInfo.countryName) && Intrinsics.areEqual(this.regionName, ipInfo.regionName) && Intrinsics.areEqual(this.regionCode, ipInfo.regionCode);
    }

    public final String getCountryCode() {
        return this.countryCode;
    }

    public final String getRegionCode() {
        return this.regionCode;
    }

    public int hashCode() {
        // Seeds with zip.hashCode() times 31, folds countryCode, city, countryName and regionName
        // in that order through HashMath.accumulate with 31, then adds regionCode's hash. This
        // order matches the one used by equals and toString.
        return this.regionCode.hashCode() + HashMath.accumulate(this.regionName, HashMath.accumulate(this.countryName, HashMath.accumulate(this.city, HashMath.accumulate(this.countryCode, this.zip.hashCode() * 31, 31), 31), 31), 31);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("IpInfo(zip=");
        b.append(this.zip);
        b.append(", countryCode=");
        b.append(this.countryCode);
        b.append(", city=");
        b.append(this.city);
        b.append(", countryName=");
        b.append(this.countryName);
        b.append(", regionName=");
        b.append(this.regionName);
        b.append(", regionCode=");
        return HashMath.appendClosing(b, this.regionCode, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // This write order defines the parcel layout and must match createFromParcel exactly,
        // because a Parcel stores strings by position, not by name.
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.zip);
        parcel.writeString(this.countryCode);
        parcel.writeString(this.city);
        parcel.writeString(this.countryName);
        parcel.writeString(this.regionName);
        parcel.writeString(this.regionCode);
    }
}
