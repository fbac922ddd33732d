package com.ralsadex.tv.tclchannel.network.model.user;

import textutil.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import json.JsonField;

import runtime.Intrinsics;

/**
 * Error body with an int code and four strings. Unlike the other models, the strings are not
 * checked in the constructor and may be null.
 */
public final class CommErrorResp implements Parcelable {
    public static final Parcelable.Creator<CommErrorResp> CREATOR = new Creator();
    public static final int $stable = 8;
    @JsonField("errorCode")
    private int errorCode;
    @JsonField("errorMessage")
    private String errorMessage;
    @JsonField("method")
    private String method;
    @JsonField("moreInfo")
    private String moreInfo;
    @JsonField("uri")
    private String uri;

    public static final class Creator implements Parcelable.Creator<CommErrorResp> {
        public final CommErrorResp createFromParcel(Parcel p) {
            Intrinsics.f(p, "parcel");
            // The int must be read first because writeToParcel writes errorCode before the four
            // strings. After it, the strings come back in the order errorMessage, method,
            // moreInfo, uri.
            return new CommErrorResp(p.readInt(), p.readString(), p.readString(), p.readString(), p.readString());
        }

        public final CommErrorResp[] newArray(int size) {
            return new CommErrorResp[size];
        }
    }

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
        // Every string is passed to the same comparison whether or not it is null.
        return this.errorCode == commErrorResp.errorCode && Intrinsics.a(this.errorMessage, commErrorResp.errorMessage) && Intrinsics.a(this.method, commErrorResp.method) && Intrinsics.a(this.moreInfo, commErrorResp.moreInfo) && Intrinsics.a(this.uri, commErrorResp.uri);
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * A null string adds 0. For example, errorCode 1 with all strings null gives 1·31 = 31, then
     * 31·31·31·31 = 923521.
     */
    public int hashCode() {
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
        return HashMath.i(b, this.uri, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.f(parcel, "out");
        // Must stay in step with the readInt call in createFromParcel.
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.errorMessage);
        parcel.writeString(this.method);
        parcel.writeString(this.moreInfo);
        parcel.writeString(this.uri);
    }
}
