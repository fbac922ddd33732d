/*
 * Holds one chat character as Gson reads it from its JSON keys, and lets it pass between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel work as a pair: the
 * strings and the two nested Parcelables are written and read in one fixed order, so adding or
 * moving a field means changing both in step.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One IDEO chat character: its name, nickname, the Qna and Tts settings it talks with, and its
 * avatar images.
 */
data class Characters(
    @SerializedName("id") val id: String? = null,
    @SerializedName("character") val character: String? = null,
    @SerializedName("nickName") val nickName: String? = null,
    @SerializedName("qna") val qna: Qna? = null,
    @SerializedName("tts") val tts: Tts? = null,
    @SerializedName("avatarConversation") val avatarConversation: String? = null,
    @SerializedName("avatarGray") val avatarGray: String? = null,
    @SerializedName("avatarGraySelected") val avatarGraySelected: String? = null,
    @SerializedName("avatarColor") val avatarColor: String? = null,
    @SerializedName("avatarColorSelected") val avatarColorSelected: String? = null
) : Parcelable {

    /**
     * Writes the ten fields in constructor order, and createFromParcel reads them back by
     * position, so one mismatch shifts every later value.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(character)
        out.writeString(nickName)
        // Qna and Tts are written as nested Parcelables, and a null one is recorded so that
        // readParcelable gives null back.
        out.writeParcelable(qna, flags)
        out.writeParcelable(tts, flags)
        out.writeString(avatarConversation)
        out.writeString(avatarGray)
        out.writeString(avatarGraySelected)
        out.writeString(avatarColor)
        out.writeString(avatarColorSelected)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Characters> {
            // The class loaders of Qna and Tts are passed so that readParcelable can find their
            // CREATOR fields.
            override fun createFromParcel(p: Parcel): Characters = Characters(
                p.readString(), p.readString(), p.readString(),
                p.readParcelable(Qna::class.java.classLoader), p.readParcelable(Tts::class.java.classLoader),
                p.readString(), p.readString(), p.readString(), p.readString(), p.readString()
            )

            override fun newArray(size: Int): Array<Characters?> = arrayOfNulls(size)
        }
    }
}
