/*
 * Holds one user's avatar record as six required strings, filled by Gson from the JSON keys
 * avatarData, avatarId, avatarImage, faceImage, nickname and username, and passed between Android
 * components as a Parcelable. The nested Creator rebuilds an instance by reading six strings from
 * a Parcel in exactly the order writeToParcel writes them. Both routes go through the
 * constructor's null checks. equals, hashCode and toString all cover the same six fields, so two
 * avatars with equal strings act as the same key in a hash map.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Avatar implements Parcelable {
    public static final Parcelable.Creator<Avatar> CREATOR = new Creator();
    public static final int $stable = 8;
    /**
     * Gson matches on the SerializedName value, not the field name, so a field can be renamed
     * freely but changing an annotation changes the JSON format.
     */
    @SerializedName("avatarData")
    private String faceData;
    @SerializedName("avatarId")
    private final String resourceId;
    @SerializedName("avatarImage")
    private String avatarImage;
    @SerializedName("faceImage")
    private String faceImage;
    @SerializedName("nickname")
    private final String jobId;
    @SerializedName("username")
    private final String username;

    public static final class Creator implements Parcelable.Creator<Avatar> {
        public final Avatar createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            // The six arguments are read by position, so this order must stay in step with
            // writeToParcel; a null string read back fails the constructor's checks.
            return new Avatar(p.readString(), p.readString(), p.readString(), p.readString(), p.readString(), p.readString());
        }

        public final Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    }

    /**
     * Intrinsics.checkNotNullParameter throws on a null argument, so a constructed Avatar holds
     * six non-null strings and hashCode can call hashCode on each without a guard.
     */
    public Avatar(String faceData, String resourceId, String avatarImage, String faceImage, String jobId, String username) {
        Intrinsics.checkNotNullParameter(faceData, "faceData");
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        Intrinsics.checkNotNullParameter(avatarImage, "avatarImage");
        Intrinsics.checkNotNullParameter(faceImage, "faceImage");
        Intrinsics.checkNotNullParameter(jobId, "jobId");
        Intrinsics.checkNotNullParameter(username, "username");
        this.faceData = faceData;
        this.resourceId = resourceId;
        this.avatarImage = avatarImage;
        this.faceImage = faceImage;
        this.jobId = jobId;
        this.username = username;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Avatar)) {
            return false;
        }
        Avatar avatar = (Avatar) other;
        if (!Intrinsics.areEqual(this.faceData, avatar.faceData) || !Intrinsics.areEqual(this.resourceId, avatar.resourceId) || !Intrinsics.areEqual(this.avatarImage, avatar.avatarImage) || !Intrinsics.areEqual(this.faceImage, avatar.faceImage) || !Intrinsics.areEqual(this.jobId, avatar.jobId) || !Intrinsics.areEqual(this.username, avatar.username)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Seeds with faceData.hashCode() times 31, then folds resourceId, avatarImage, faceImage
        // and jobId in that order through HashMath.accumulate with 31, then adds username's hash.
        // The field order matches equals, and changing it changes every computed hash.
        return this.username.hashCode() + HashMath.accumulate(this.jobId, HashMath.accumulate(this.faceImage, HashMath.accumulate(this.avatarImage, HashMath.accumulate(this.resourceId, this.faceData.hashCode() * 31, 31), 31), 31), 31);
    }

    public String toString() {
        StringBuilder b = new StringBuilder("Avatar(faceData=");
        b.append(this.faceData);
        b.append(", resourceId=");
        b.append(this.resourceId);
        b.append(", avatarImage=");
        b.append(this.avatarImage);
        b.append(", faceImage=");
        b.append(this.faceImage);
        b.append(", jobId=");
        b.append(this.jobId);
        b.append(", username=");
        return HashMath.appendClosing(b, this.username, ')');
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.faceData);
        parcel.writeString(this.resourceId);
        parcel.writeString(this.avatarImage);
        parcel.writeString(this.faceImage);
        parcel.writeString(this.jobId);
        parcel.writeString(this.username);
    }
}
