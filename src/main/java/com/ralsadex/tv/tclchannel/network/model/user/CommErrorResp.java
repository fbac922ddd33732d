/*
 * Describes an error reply: an int errorCode plus the strings errorMessage, method, moreInfo and
 * uri, any of which may be null. Gson fills it from the matching JSON keys. As a Parcelable it
 * round-trips through writeToParcel and the Creator, which write and read the int first and then
 * the four strings in one fixed order. Only errorCode and errorMessage have getters. equals,
 * hashCode and toString cover all five fields.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class CommErrorResp implements Parcelable {
    public static final Parcelable.Creator<CommErrorResp> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("errorCode")
    private int errorCode;
    @SerializedName("errorMessage")
    private String errorMessage;
    @SerializedName("method")
    private String method;
    @SerializedName("moreInfo")
    private String moreInfo;
    @SerializedName("uri")
    private String uri;

    public static final class Creator implements Parcelable.Creator<CommErrorResp> {
        public final CommErrorResp createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            // readInt must come first because writeToParcel writes errorCode before the strings.
            // Null strings read back are accepted because the constructor does no null checks.
            return new CommErrorResp(p.readInt(), p.readString(), p.readString(), p.readString(), p.readString());
        }

        public final CommErrorResp[] newArray(int size) {
            return new CommErrorResp[size];
        }
    }

    /**
     * No argument is null-checked, so any of the four strings may be null, and hashCode guards
     * each one.
     */
    public CommErrorResp(int errorCode, String errorMessage, String method, String moreInfo, String uri) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.method = method;
        this.moreInfo = moreInfo;
        this.uri = uri;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommErrorResp)) {
            return false;
        }
        CommErrorResp commErrorResp = (CommErrorResp) other;
        return this.errorCode == commErrorResp.errorCode && Intrinsics.areEqual(this.errorMessage, commErrorResp.errorMessage) && Intrinsics.areEqual(this.method, commErrorResp.method) && Intrinsics.areEqual(this.moreInfo, commErrorResp.moreInfo) && Intrinsics.areEqual(this.uri, commErrorResp.uri);
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public int hashCode() {
        // Starts from errorCode times 31. Each string in turn adds its hash, or 0 when null, and
        // the running sum is multiplied by 31 before the next field. With errorCode 404 and all
        // strings null, the result is 404 times 923521, which is 373102484.
        int hashCode = Integer.hashCode(this.errorCode) * 31;
        String message = this.errorMessage;
        int i = 0;
        int messageHash = (hashCode + (message == null ? 0 : message.hashCode())) * 31;
        String methodName = this.method;
        int methodHash = (messageHash + (methodName == null ? 0 : methodName.hashCode())) * 31;
        String info = this.moreInfo;
        int moreInfoHash = (methodHash + (info == null ? 0 : info.hashCode())) * 31;
        String uriValue = this.uri;
        if (uriValue != null) {
            i = uriValue.hashCode();
        }
        return moreInfoHash + i;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("CommErrorResp(errorCode=");
        b.append(this.errorCode);
        b.append(", errorMessage=");
        b.append(this.errorMessage);
        b.append(", method=");
        b.append(this.method);
        b.append(", moreInfo=");
        b.append(this.moreInfo);
        b.append(", uri=");
        return HashMath.appendClosing(b, this.uri, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.errorMessage);
        parcel.writeString(this.method);
        parcel.writeString(this.moreInfo);
        parcel.writeString(this.uri);
    }
}
