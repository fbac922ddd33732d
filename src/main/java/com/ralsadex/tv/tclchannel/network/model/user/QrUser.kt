/*
 * Holds the web user's name from the JSON key name and parcels it as one string, which
 * writeToParcel and createFromParcel pass through, null included.
 */
package com.ralsadex.tv.tclchannel.network.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The user who signed in on the web page of a QR login.
 */
data class QrUser(@SerializedName("name") val name: String?) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QrUser> {
            override fun createFromParcel(p: Parcel): QrUser = QrUser(p.readString())
            override fun newArray(size: Int): Array<QrUser?> = arrayOfNulls(size)
        }
    }
}
