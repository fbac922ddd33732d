/*
 * Pairs an optional QrUser with an optional LoginResponse, read by Gson from the JSON keys user
 * and login. Because either part may be null, writeToParcel puts an int flag before each one, 1
 * when present and 0 when absent, followed by that object's own parcel data. The Creator reads
 * each flag before deciding whether to call the nested type's CREATOR. equals treats two nulls as
 * equal, and hashCode counts a null part as 0.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class ContentWebQrLoginResp implements Parcelable {
    public static final Parcelable.Creator<ContentWebQrLoginResp> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("user")
    private final QrUser user;
    @SerializedName("login")
    private LoginResponse login;

    public static final class Creator implements Parcelable.Creator<ContentWebQrLoginResp> {
        public final ContentWebQrLoginResp createFromParcel(Parcel in) {
            QrUser qrUser;
            Intrinsics.checkNotNullParameter(in, "parcel");
            LoginResponse loginResponse = null;
            // A zero flag means the user was null and nothing more was written for it, while any
            // nonzero flag counts as present. The nested user data must be fully read here before
            // the login flag can be read.
            if (in.readInt() == 0) {
                qrUser = null;
            } else {
                qrUser = QrUser.CREATOR.createFromParcel(in);
            }
            if (in.readInt() != 0) {
                loginResponse = LoginResponse.CREATOR.createFromParcel(in);
            }
            return new ContentWebQrLoginResp(qrUser, loginResponse);
        }

        public final ContentWebQrLoginResp[] newArray(int size) {
            return new ContentWebQrLoginResp[size];
        }
    }

    public ContentWebQrLoginResp(QrUser user, LoginResponse login) {
        this.user = user;
        this.login = login;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContentWebQrLoginResp)) {
            return false;
        }
        ContentWebQrLoginResp contentWebQrLoginResp = (ContentWebQrLoginResp) other;
        return Intrinsics.areEqual(this.user, contentWebQrLoginResp.user) && Intrinsics.areEqual(this.login, contentWebQrLoginResp.login);
    }

    public final LoginResponse getLogin() {
        return this.login;
    }

    public final QrUser getUser() {
        return this.user;
    }

    public int hashCode() {
        QrUser qrUser = this.user;
        int i = 0;
        // The user hash, or 0 when null, is multiplied by 31 and the login hash, or 0, is added;
        // with both parts null the result is 0.
        int hashCode = (qrUser == null ? 0 : qrUser.hashCode()) * 31;
        LoginResponse loginResponse = this.login;
        if (loginResponse != null) {
            i = loginResponse.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("ContentWebQrLoginResp(user=");
        b.append(this.user);
        b.append(", login=");
        b.append(this.login);
        b.append(')');
        return b.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        QrUser qrUser = this.user;
        // The flag must come before the nested data so the Creator knows whether to read that
        // data; leaving it out would shift every later read.
        if (qrUser == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            qrUser.writeToParcel(parcel, flags);
        }
        LoginResponse loginResponse = this.login;
        if (loginResponse == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            loginResponse.writeToParcel(parcel, flags);
        }
    }
}
