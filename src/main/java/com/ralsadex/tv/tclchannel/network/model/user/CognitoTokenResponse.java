package com.ralsadex.tv.tclchannel.network.model.user;

import textutil.HashMath;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.b_2;

import json.JsonField;

import runtime.Intrinsics;

/**
 * Parcelable holder for the PoolId, IdentityId and Token values. Each field is bound to a JSON key
 * of the same spelling.
 */
public final class CognitoTokenResponse implements Parcelable {
    public static final Parcelable.Creator<CognitoTokenResponse> CREATOR = new Creator();
    public static final int $stable = 8;
    @JsonField("PoolId")
    private final String PoolId;
    @JsonField("IdentityId")
    private final String IdentityId;
    @JsonField("Token")
    private final String Token;

    public static final class Creator implements Parcelable.Creator<CognitoTokenResponse> {
        public final CognitoTokenResponse createFromParcel(Parcel p) {
            Intrinsics.f(p, "parcel");
            // The read order PoolId, IdentityId, Token must match the write order in
            // writeToParcel. All three are strings, so a mismatch would not fail; it would only
            // swap values.
            return new CognitoTokenResponse(p.readString(), p.readString(), p.readString());
        }

        public final CognitoTokenResponse[] newArray(int size) {
            return new CognitoTokenResponse[size];
        }
    }

    public CognitoTokenResponse(String PoolId, String IdentityId, String Token) {
        Intrinsics.f(PoolId, "PoolId");
        Intrinsics.f(IdentityId, "IdentityId");
        Intrinsics.f(Token, "Token");
        this.PoolId = PoolId;
        this.IdentityId = IdentityId;
        this.Token = Token;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CognitoTokenResponse)) {
            return false;
        }
        CognitoTokenResponse cognitoTokenResponse = (CognitoTokenResponse) other;
        // Equal only when all three strings match.
        return Intrinsics.a(this.PoolId, cognitoTokenResponse.PoolId) && Intrinsics.a(this.IdentityId, cognitoTokenResponse.IdentityId) && Intrinsics.a(this.Token, cognitoTokenResponse.Token);
    }

    public final String getIdentityId() {
        return this.IdentityId;
    }

    public final String getPoolId() {
        return this.PoolId;
    }

    public final String getToken() {
        return this.Token;
    }

    /**
     * Covers the same three fields as equals.
     */
    public int hashCode() {
        return this.Token.hashCode() + b_2.g(this.IdentityId, this.PoolId.hashCode() * 31, 31);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("CognitoTokenResponse(PoolId=");
        b.append(this.PoolId);
        b.append(", IdentityId=");
        b.append(this.IdentityId);
        b.append(", Token=");
        // The Token value goes into the string as it is.
        return HashMath.i(b, this.Token, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.f(parcel, "out");
        parcel.writeString(this.PoolId);
        parcel.writeString(this.IdentityId);
        parcel.writeString(this.Token);
    }
}
