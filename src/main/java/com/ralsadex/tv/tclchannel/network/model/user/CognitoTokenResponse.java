/*
 * Carries the three strings of a token response, PoolId, IdentityId and Token, which Gson reads
 * from JSON keys with the same capitalised names and which are exposed through read-only getters.
 * As a Parcelable, its Creator reads the strings back in the order writeToParcel writes them and
 * passes them through the constructor, which rejects nulls. equals and hashCode compare all three
 * fields.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class CognitoTokenResponse implements Parcelable {
    public static final Parcelable.Creator<CognitoTokenResponse> CREATOR = new Creator();
    public static final int $stable = 8;
    @SerializedName("PoolId")
    private final String PoolId;
    @SerializedName("IdentityId")
    private final String IdentityId;
    @SerializedName("Token")
    private final String Token;

    public static final class Creator implements Parcelable.Creator<CognitoTokenResponse> {
        public final CognitoTokenResponse createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            // These are positional reads of PoolId, IdentityId and Token, matching writeToParcel.
            // Reordering only one side would silently swap the values instead of failing.
            return new CognitoTokenResponse(p.readString(), p.readString(), p.readString());
        }

        public final CognitoTokenResponse[] newArray(int size) {
            return new CognitoTokenResponse[size];
        }
    }

    /**
     * Each parameter must be non-null or checkNotNullParameter throws, and this also applies to
     * values read back from a Parcel.
     */
    public CognitoTokenResponse(String PoolId, String IdentityId, String Token) {
        Intrinsics.checkNotNullParameter(PoolId, "PoolId");
        Intrinsics.checkNotNullParameter(IdentityId, "IdentityId");
        Intrinsics.checkNotNullParameter(Token, "Token");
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
        return Intrinsics.areEqual(this.PoolId, cognitoTokenResponse.PoolId) && Intrinsics.areEqual(this.IdentityId, cognitoTokenResponse.IdentityId) && Intrinsics.areEqual(this.Token, cognitoTokenResponse.Token);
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

    public int hashCode() {
        // Seeds with PoolId.hashCode() times 31, folds IdentityId through HashMath.accumulate with
        // 31, then adds Token's hash, in the same field order as equals.
        return this.Token.hashCode() + HashMath.accumulate(this.IdentityId, this.PoolId.hashCode() * 31, 31);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("CognitoTokenResponse(PoolId=");
        b.append(this.PoolId);
        b.append(", IdentityId=");
        b.append(this.IdentityId);
        b.append(", Token=");
        return HashMath.appendClosing(b, this.Token, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.PoolId);
        parcel.writeString(this.IdentityId);
        parcel.writeString(this.Token);
    }
}
