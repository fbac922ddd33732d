/*
 * Carries the tokens from the JSON body and passes them between components as a Parcelable, with
 * writeToParcel and CREATOR moving three strings and then one long in one fixed order.
 */
package com.ralsadex.tv.tclchannel.network.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The tokens the user service hands out on login, QR login and token refresh. expiresIn is in
 * seconds.
 */
data class LoginResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Long
) : Parcelable {

    /**
     * The write order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(accessToken)
        out.writeString(tokenType)
        out.writeString(refreshToken)
        // expiresIn is a primitive long, so a key missing from the JSON leaves it at 0.
        out.writeLong(expiresIn)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginResponse> {
            override fun createFromParcel(p: Parcel): LoginResponse =
                LoginResponse(p.readString(), p.readString(), p.readString(), p.readLong())

            // The array slots start as null, as Parcelable.Creator expects.
            override fun newArray(size: Int): Array<LoginResponse?> = arrayOfNulls(size)
        }
    }
}
