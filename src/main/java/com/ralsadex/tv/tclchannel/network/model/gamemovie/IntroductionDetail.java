/*
 * Holds one introduction entry read from JSON: a numeric id, two avatar image links, a video URL,
 * an auto-play flag and a long timestamp. The full constructor rejects null for the three strings,
 * and the no-arg and mask constructors pass defaults of 0, "", false and 0L through it. equals and
 * hashCode use all six fields, and the parcel form writes them in declaration order, which Creator
 * reads back in the same order.
 */
package com.ralsadex.tv.tclchannel.network.model.gamemovie;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import hashing.HashMath;

public final class IntroductionDetail implements Parcelable {

  public static final int $stable = 8;

  @SerializedName(value = "id")
  private int id;
  @SerializedName(value = "avatarSelected")
  private String avatarSelected;
  @SerializedName(value = "avatarUnselected")
  private String avatarUnselected;
  @SerializedName(value = "videoUrl")
  private String videoUrl;
  @SerializedName(value = "autoPlay")
  private boolean autoPlay;
  @SerializedName(value = "timestamp")
  private long timestamp;

  public IntroductionDetail() {
    // 63 sets all six mask bits, so every argument is replaced: 0, "", "", "", false and 0L.
    this(0, null, null, null, false, 0L, 63, null);
  }

  /**
   * Only the three strings are checked; id, autoPlay and timestamp are primitives and cannot be
   * null.
   */
  public IntroductionDetail(int id, String avatarSelected, String avatarUnselected, String videoUrl, boolean autoPlay, long timestamp) {
    Intrinsics.checkNotNullParameter(avatarSelected, "avatarSelected");
    Intrinsics.checkNotNullParameter(avatarUnselected, "avatarUnselected");
    Intrinsics.checkNotNullParameter(videoUrl, "videoUrl");
    this.id = id;
    this.avatarSelected = avatarSelected;
    this.avatarUnselected = avatarUnselected;
    this.videoUrl = videoUrl;
    this.autoPlay = autoPlay;
    this.timestamp = timestamp;
  }

  // Each set bit in mask replaces the matching argument with its default value.
  public IntroductionDetail(int id, String avatarSelected, String avatarUnselected, String videoUrl, boolean autoPlay, long timestamp, int mask, DefaultConstructorMarker marker) {
    // Example: mask 10 (2 + 8) blanks avatarSelected and videoUrl; bits 8 and 16 use inverted
    // tests but select the same way as the others.
    this(
        (mask & 1) != 0 ? 0 : id,
        (mask & 2) != 0 ? "" : avatarSelected,
        (mask & 4) != 0 ? "" : avatarUnselected,
        (mask & 8) == 0 ? videoUrl : "",
        (mask & 16) == 0 ? autoPlay : false,
        (mask & 32) != 0 ? 0 : timestamp
    );
  }

  public final int getId() {
    return this.id;
  }

  public final String getAvatarSelected() {
    return this.avatarSelected;
  }

  public final String getAvatarUnselected() {
    return this.avatarUnselected;
  }

  public final String getVideoUrl() {
    return this.videoUrl;
  }

  public final boolean getAutoPlay() {
    return this.autoPlay;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public int hashCode() {
    // Integer.hashCode returns id itself, so id 5 starts result at 155.
    int result = Integer.hashCode(this.id) * 31;
    result = HashMath.accumulate(this.avatarSelected, result, 31);
    result = HashMath.accumulate(this.avatarUnselected, result, 31);
    result = HashMath.accumulate(this.videoUrl, result, 31);
    // the boolean counts as 1 or 0
    result = (result + (this.autoPlay ? 1 : 0)) * 31;
    // Long.hashCode XORs the upper and lower 32 bits, so a timestamp differing only in its high
    // bits still changes the hash.
    return Long.hashCode(this.timestamp) + result;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof IntroductionDetail)) {
      return false;
    }
    IntroductionDetail introductionDetail = (IntroductionDetail) obj;
    if (this.id != introductionDetail.id) {
      return false;
    }
    if (!Intrinsics.areEqual(this.avatarSelected, introductionDetail.avatarSelected)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.avatarUnselected, introductionDetail.avatarUnselected)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.videoUrl, introductionDetail.videoUrl)) {
      return false;
    }
    if (this.autoPlay != introductionDetail.autoPlay) {
      return false;
    }
    // Timestamps compare as exact long values, so any difference makes the objects unequal.
    return this.timestamp == introductionDetail.timestamp;
  }

  public String toString() {
    return "IntroductionDetail(id=" + this.id + ", avatarSelected=" + this.avatarSelected + ", avatarUnselected=" + this.avatarUnselected + ", videoUrl=" + this.videoUrl + ", autoPlay=" + this.autoPlay + ", timestamp=" + this.timestamp + ')';
  }

  @Override
  public void writeToParcel(Parcel out, int i) {
    Intrinsics.checkNotNullParameter(out, "out");
    out.writeInt(this.id);
    out.writeString(this.avatarSelected);
    out.writeString(this.avatarUnselected);
    out.writeString(this.videoUrl);
    // autoPlay travels as an int 1 or 0 and timestamp as a long; createFromParcel must read them
    // with readInt and readLong at the same positions.
    out.writeInt(this.autoPlay ? 1 : 0);
    out.writeLong(this.timestamp);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<IntroductionDetail> CREATOR = new Creator();

  public static final class Creator implements Parcelable.Creator<IntroductionDetail> {
    @Override
    public final IntroductionDetail createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      // Arguments evaluate left to right, so these reads consume the parcel in the written order;
      // a string read back as null fails the constructor's check.
      return new IntroductionDetail(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readLong());
    }

    @Override
    public final IntroductionDetail[] newArray(int i) {
      return new IntroductionDetail[i];
    }
  }
}
