/*
 * Holds one optional flag read from the JSON field "force_upload_pop_window" and lets it be passed
 * between Android components as a Parcelable. writeToParcel writes a presence marker and then the
 * value, and the nested Creator reads them back in the same order, so null, true and false all
 * survive the trip. equals and hashCode look at this one field only.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class PopWindowUploadConfiguration implements Parcelable {

    /**
     * Nullable on purpose: an absent JSON field stays null and is kept apart from an explicit
     * false.
     */
    @SerializedName("force_upload_pop_window")
    private Boolean forceUploadPopWindow;

    public static final Parcelable.Creator<PopWindowUploadConfiguration> CREATOR = new Creator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PopWindowUploadConfiguration))
            return false;

        PopWindowUploadConfiguration config = (PopWindowUploadConfiguration) o;
        if (!Intrinsics.areEqual(this.forceUploadPopWindow, config.forceUploadPopWindow))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int res = this.forceUploadPopWindow == null ? 0 : this.forceUploadPopWindow.hashCode();
        return res;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PopWindowUploadConfiguration(forceUploadPopWindow=");
        sb.append(this.forceUploadPopWindow);
        sb.append(')');
        return sb.toString();
    }

    public final Boolean getForceUploadPopWindow() {
        return this.forceUploadPopWindow;
    }

    public PopWindowUploadConfiguration(Boolean forceUploadPopWindow) {
        super();
        this.forceUploadPopWindow = forceUploadPopWindow;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Boolean forceUpload = this.forceUploadPopWindow;
        // Null is written as a single int 0; a present value is written as 1 followed by 1 for
        // true or 0 for false.
        if (forceUpload == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(forceUpload.booleanValue() ? 1 : 0);
        }
    }

    public static final class Creator implements Parcelable.Creator<com.ralsadex.tv.tclchannel.network.model.update.PopWindowUploadConfiguration> {
        @Override
        public final PopWindowUploadConfiguration createFromParcel(Parcel parcel) {
            // The second readInt runs only when the first is non-zero, mirroring writeToParcel:
            // ints 1,1 give TRUE, 1,0 give FALSE, and a lone 0 gives null without reading past it.
            return new PopWindowUploadConfiguration(
                    parcel.readInt() == 0 ? null : parcel.readInt() != 0 ? Boolean.TRUE : Boolean.FALSE
            );
        }

        @Override
        public final PopWindowUploadConfiguration[] newArray(int i) {
            return new PopWindowUploadConfiguration[i];
        }
    }
}
