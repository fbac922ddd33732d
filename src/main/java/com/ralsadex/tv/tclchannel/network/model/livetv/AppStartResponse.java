/*
 * Holds the app-start reply: a possibly null list of Channel objects and a possibly null screen
 * type string. Gson reads it from JSON, and it is carried as a Parcelable. isBigScreen derives the
 * screen mode from both fields together. The parcel format prefixes the list with a presence flag
 * and a count, and hands each element to Channel's own parcel code.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.tv.tclchannel.network.model.Channel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AppStartResponse implements Parcelable {

  public static final Parcelable.Creator<AppStartResponse> CREATOR = new AppStartResponse.Creator();

  @SerializedName(value = "channels")
  private final List<Channel> channels;


  @SerializedName(value = "screen_type")
  private final String screenType;

  public AppStartResponse(List<Channel> channels, String screenType) {
    this.channels = channels;
    this.screenType = screenType;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof AppStartResponse)) {
      return false;
    }
    AppStartResponse appStartResponse = (AppStartResponse) object;
    if (!Intrinsics.areEqual(this.channels, appStartResponse.channels)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.screenType, appStartResponse.screenType)) {
      return false;
    }
    return true;
  }

  public final List<Channel> getChannels() {
    // Returns the stored list reference itself, so callers share it with this object.
    return this.channels;
  }

  public final String getScreenType() {
    return this.screenType;
  }

  @Override
  public int hashCode() {
    List<Channel> channels = this.channels;
    int channelsHash = channels == null ? 0 : channels.hashCode();
    String screenType = this.screenType;
    int screenTypeHash = screenType != null ? screenType.hashCode() : 0;
    return channelsHash * 31 + screenTypeHash;
  }

  /**
   * Returns true only when screenType equals "big_screen" exactly and channels is non-null and
   * non-empty. For example, "big_screen" with an empty list gives false, and a null or empty
   * screenType gives false whatever the list holds.
   */
  public final boolean isBigScreen() {
    String screenType = this.screenType;
    boolean bigScreen = true;
    if (screenType != null && screenType.length() != 0) {
      if (Intrinsics.areEqual(this.screenType, "big_screen")) {
        List<Channel> channels = this.channels;
        boolean hasChannels = channels != null && !channels.isEmpty() ? bigScreen : false;
        if (hasChannels) {
          if (this.channels.isEmpty()) {
            return false;
          }
          return bigScreen;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("AppStartResponse(channels=");
    stringBuilder.append(this.channels);
    stringBuilder.append(", screenType=");
    return HashMath.appendClosing(stringBuilder, this.screenType, ')');
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    Intrinsics.checkNotNullParameter(parcel, "out");
    // Layout: int 0 for a null list; otherwise int 1, then the size, then each Channel in order.
    // screenType always follows, so createFromParcel must read the same sequence.
    List<Channel> channels = this.channels;
    if (channels == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(channels.size());
      for (Channel channel : channels) {
        // Each element writes itself inline. createFromParcel reads it back with Channel.CREATOR,
        // which must consume exactly what Channel.writeToParcel wrote, or screenType will be read
        // from the wrong position.
        channel.writeToParcel(parcel, i);
      }
    }
    parcel.writeString(this.screenType);
  }

  public static final class Creator implements Parcelable.Creator<AppStartResponse> {

    @Override
    final public AppStartResponse createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      ArrayList<Channel> channels;
      // A leading 0 marks a null channel list
      if (parcel.readInt() == 0) {
        channels = null;
      } else {
        // The presence flag was non-zero, so the next int is the element count written by
        // writeToParcel, and the list is presized to it.
        int size = parcel.readInt();
        channels = new ArrayList<>(size);
        for (int i = 0; i != size; i++) {
          channels.add(Channel.CREATOR.createFromParcel(parcel));
        }
      }
      // screenType is read last, after all channel data, matching its position in writeToParcel.
      return new AppStartResponse(channels, parcel.readString());
    }

    @Override
    public final AppStartResponse[] newArray(int size) {
      return new AppStartResponse[size];
    }
  }
}
