package com.ralsadex.tv.tclchannel.network.model.homepage

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * DRM data of a channel, program or cell: the expiry time string and the license server URL.
 */
data class Drm(
    @SerializedName("expiry") var expiry: String? = null,
    @SerializedName("license_url") var license_url: String? = null
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(expiry)
        out.writeString(license_url)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Drm> {
            override fun createFromParcel(parcel: Parcel): Drm = Drm(parcel.readString(), parcel.readString())
            override fun newArray(size: Int): Array<Drm?> = arrayOfNulls(size)
        }
    }
}
