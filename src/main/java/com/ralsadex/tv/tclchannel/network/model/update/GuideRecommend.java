/*
 * Holds a duration in seconds from its JSON key, an image reference, a text string and a mode
 * string, and makes them parcelable. getImagePath turns a relative image path into a full URL
 * using the base poster URL from Constants. imageMode reports whether the mode is exactly "image".
 * The parcel layout is a presence flag and an int for the duration, then the image, text and mode
 * strings in that order.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsadex.tv.tclchannel.Constants;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GuideRecommend implements Parcelable {

    @SerializedName("display_duration_in_seconds")
    private Integer duration;
    @SerializedName("image")
    private String image;
    @SerializedName("text")
    private String text;
    @SerializedName("toast_method")
    private String mode;

    public static final Parcelable.Creator<GuideRecommend> CREATOR = new Creator();

    public GuideRecommend(Integer duration, String image, String text, String mode) {
        super();
        this.duration = duration;
        this.image = image;
        this.text = text;
        this.mode = mode;
    }

    public final Integer getDuration() {
        return this.duration;
    }

    // Relative image paths are resolved against the poster base URL.
    public final String getImagePath() {
        // TextUtils.isEmpty is true for both null and "", so either case returns null instead of a
        // URL.
        if(TextUtils.isEmpty(this.image)) {
            return null;
        }
        // The match is case-sensitive. A value starting with "http", including one starting with
        // "https", is returned unchanged. Any other value is appended directly to the base poster
        // URL with no separator added, so "a/b.png" becomes the base URL followed immediately by
        // "a/b.png".
        return kotlin.text.StringsKt.startsWith(this.image, "http", false) ? this.image :
                Constants.Companion.getBASE_POSTER_URL() + this.image;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean imageMode() {
        // areEqual is null-safe, so a null mode gives false. The comparison is also
        // case-sensitive, so "Image" gives false.
        return Intrinsics.areEqual(this.mode, "image");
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
        if (!(other instanceof GuideRecommend)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.duration, ((GuideRecommend) other).duration)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.image, ((GuideRecommend) other).image)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, ((GuideRecommend) other).text)) {
            return false;
        }
        return Intrinsics.areEqual(this.mode, ((GuideRecommend) other).mode);
    }

    @Override
    public int hashCode() {
        Integer duration = this.duration;
        // Each null field adds 0 to the chain of multiplications by 31.
        int result = (duration == null ? 0 : duration.hashCode()) * 0x1F;
        String image = this.image;
        result = (result + (image == null ? 0 : image.hashCode())) * 0x1F;
        String text = this.text;
        result = (result + (text == null ? 0 : text.hashCode())) * 0x1F;
        String mode = this.mode;
        return result + (mode != null ? mode.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "GuideRecommend(duration=" + this.duration + ", image=" + this.image + ", text=" +
                this.text + ", mode=" + this.mode + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the duration needs an explicit presence flag, because Parcel.writeString records
        // null strings by itself.
        if(this.duration == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(1);
            out.writeInt(((int)this.duration));
        }
        out.writeString(this.image);
        out.writeString(this.text);
        out.writeString(this.mode);
    }

    public static final class Creator implements Parcelable.Creator<GuideRecommend> {
        @Override
        public final GuideRecommend createFromParcel(Parcel parcel) {
            // The duration int is read only when its flag is non-zero. The remaining arguments
            // then read image, text and mode from left to right, matching the write order.
            Integer duration = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
            return new GuideRecommend(duration, parcel.readString(), parcel.readString(),
                    parcel.readString());
        }

        @Override
        public final GuideRecommend[] newArray(int size) {
            return new GuideRecommend[size];
        }
    }
}
