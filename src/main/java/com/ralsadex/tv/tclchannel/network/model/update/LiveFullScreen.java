/*
 * Holds three strings from the JSON keys "back", "left" and "right" and provides checks for
 * whether each one equals "return". defaultValue and Companion.getDefault build a new instance
 * with back set to "return" and left and right set to "show-controller". It is parceled as three
 * strings in back, left, right order.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LiveFullScreen implements Parcelable {

    @SerializedName("back")
    private String back;
    @SerializedName("left")
    private String left;
    @SerializedName("right")
    private String right;

    /**
     * The Companion is built through its marker-taking constructor because its no-argument
     * constructor is private.
     */
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<LiveFullScreen> CREATOR = new Creator();

    public LiveFullScreen(String back, String left, String right) {
        super();
        this.back = back;
        this.left = left;
        this.right = right;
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
        if (!(other instanceof LiveFullScreen)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.back, ((LiveFullScreen) other).back)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.left, ((LiveFullScreen) other).left)) {
            return false;
        }
        return Intrinsics.areEqual(this.right, ((LiveFullScreen) other).right);
    }

    @Override
    public int hashCode() {
        int rightHash = 0;
        String back = this.back;
        int backHash = back == null ? 0 : back.hashCode();
        String left = this.left;
        // Together with the final step, this gives (backHash*31 + leftHash)*31 + rightHash, with
        // null strings counting as 0.
        int result = (left == null ? 0 : left.hashCode()) + backHash * 0x1F;
        String right = this.right;
        if (right != null) {
            rightHash = right.hashCode();
        }
        return result * 0x1F + rightHash;
    }

    public final boolean isBackKeyReturnMode() {
        // The match is exact and case-sensitive, so null or any other string, such as
        // "show-controller", gives false.
        return Intrinsics.areEqual(this.back, "return");
    }

    public final boolean isLeftKeyReturnMode() {
        return Intrinsics.areEqual(this.left, "return");
    }

    public final boolean isRightKeyReturnMode() {
        return Intrinsics.areEqual(this.right, "return");
    }

    @Override
    public String toString() {
        return "LiveFullScreen(back=" + this.back + ", left=" + this.left + ", right=" + this.right + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.back);
        out.writeString(this.left);
        out.writeString(this.right);
    }

    public static LiveFullScreen defaultValue() {
        // Each call builds a new instance, so a caller that receives the default never shares it
        // with another caller.
        return Companion.getDefault();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final LiveFullScreen getDefault() {
            // With these values isBackKeyReturnMode is true, while isLeftKeyReturnMode and
            // isRightKeyReturnMode are false.
            return new LiveFullScreen("return", "show-controller", "show-controller");
        }
    }

    public static final class Creator implements Parcelable.Creator<LiveFullScreen> {
        @Override
        public final LiveFullScreen createFromParcel(Parcel parcel) {
            // Arguments are evaluated from left to right, so the strings come back in the back,
            // left, right order that writeToParcel used.
            return new LiveFullScreen(parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final LiveFullScreen[] newArray(int size) {
            return new LiveFullScreen[size];
        }
    }
}
