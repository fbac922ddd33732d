package com.ralsadex.tv.tclchannel.network.model.user;

import textutil.HashMath;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.b_2;

import json.JsonField;

import runtime.Intrinsics;

/**
 * Location fields for an IP lookup. Four of the six are bound to snake_case JSON keys.
 */
public final class IpInfo implements Parcelable {
    public static final Parcelable.Creator<IpInfo> CREATOR = new Creator();
    public static final int $stable = 8;
    @JsonField("zip")
    private String zip;
    @JsonField("country_code")
    private String countryCode;
    @JsonField("city")
    private String city;
    @JsonField("country_name")
    private String countryName;
    @JsonField("region_name")
    private String regionName;
    @JsonField("region_code")
    private String regionCode;

    public static final class Creator implements Parcelable.Creator<IpInfo> {
        public final IpInfo createFromParcel(Parcel parcel) {
            Intrinsics.f(parcel, "parcel");
            // Constructor arguments are read in the write order zip, countryCode, city,
            // countryName, regionName, regionCode. Adding a field means changing writeToParcel and
            // this call in the same order.
            return new IpInfo(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        public final IpInfo[] newArray(int size) {
            return new IpInfo[size];
        }
    }

    public IpInfo(String zip, String countryCode, String city, String countryName, String regionName, String regionCode) {
        Intrinsics.f(zip, "zip");
        Intrinsics.f(countryCode, "countryCode");
        Intrinsics.f(city, "city");
        Intrinsics.f(countryName, "countryName");
        Intrinsics.f(regionName, "regionName");
        Intrinsics.f(regionCode, "regionCode");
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
        // Equality needs all six strings to match, including zip and city, which have no getters
        // here.
        return Intrinsics.a(this.zip, ipInfo.zip) && Intrinsics.a(this.countryCode, ipInfo.countryCode) && Intrinsics.a(this.city, ipInfo.city) && Intrinsics.a(this.countryName, ipInfo.countryName) && Intrinsics.a(this.regionName, ipInfo.regionName) && Intrinsics.a(this.regionCode, ipInfo.regionCode);
    }

    /**
     * Only countryCode and regionCode are exposed through getters.
     */
    public final String getCountryCode() {
        return this.countryCode;
    }

    public final String getRegionCode() {
        return this.regionCode;
    }

    /**
     * Covers the same six fields as equals, in declaration order.
     */
    public int hashCode() {
        return this.regionCode.hashCode() + b_2.g(this.regionName, b_2.g(this.countryName, b_2.g(this.city, b_2.g(this.countryCode, this.zip.hashCode() * 31, 31), 31), 31), 31);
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
        return HashMath.i(b, this.regionCode, ')');
    }

    /**
     * Must match the read order in createFromParcel.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.f(parcel, "out");
        parcel.writeString(this.zip);
        parcel.writeString(this.countryCode);
        parcel.writeString(this.city);
        parcel.writeString(this.countryName);
        parcel.writeString(this.regionName);
        parcel.writeString(this.regionCode);
    }
}
