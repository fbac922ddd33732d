/*
 * Holds a text-to-speech request made of text, key and secret strings. Gson maps it to JSON
 * through the SerializedName keys, and Android components pass it as a Parcelable. Every
 * constructor and setter rejects null, so the three fields stay non-null from construction on.
 * equals, hashCode and toString all cover the three fields in the same order.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class TtsRequest implements Parcelable {

  /**
   * Android finds this field by name when unparcelling, so it must stay public, static and named
   * CREATOR.
   */
  public static final Parcelable.Creator<TtsRequest> CREATOR = new TtsRequest.Creator();

  @SerializedName("text")
  private String text;
  @SerializedName("key")
  private String key;
  @SerializedName("secret")
  private String secret;

  /**
   * Gson can use this no-arg constructor, so any JSON key that is absent leaves its empty-string
   * default in place.
   */
  public TtsRequest() {
    this("", "", "");
  }

  public TtsRequest(String text, String key, String secret) {
    // Intrinsics.checkNotNullParameter throws if an argument is null, and it does so before any
    // field is assigned.
    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(key, "key");
    Intrinsics.checkNotNullParameter(secret, "secret");
    this.text = text;
    this.key = key;
    this.secret = secret;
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
    if (!(object instanceof TtsRequest)) {
      return false;
    }
    TtsRequest ttsRequest = (TtsRequest) object;
    if (!Intrinsics.areEqual(this.text, ttsRequest.text)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.key, ttsRequest.key)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.secret, ttsRequest.secret)) {
      return false;
    }
    return true;
  }

  public final String getKey() {
    return this.key;
  }

  public final String getSecret() {
    return this.secret;
  }

  @Override
  public int hashCode() {
    // Folds text, then key, through HashMath.accumulate with multiplier 31, then adds the hash of
    // secret. The same three fields decide equals, which keeps hashCode consistent with it.
    return this.secret.hashCode() + HashMath.accumulate(this.key, this.text.hashCode() * 31, 31);
  }

  public final void setKey(String key) {
    Intrinsics.checkNotNullParameter(key, "<set-?>");
    this.key = key;
  }

  public final void setSecret(String secret) {
    Intrinsics.checkNotNullParameter(secret, "<set-?>");
    this.secret = secret;
  }

  public final void setText(String text) {
    Intrinsics.checkNotNullParameter(text, "<set-?>");
    this.text = text;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("TtsRequest(text=");
    stringBuilder.append(this.text);
    stringBuilder.append(", key=");
    stringBuilder.append(this.key);
    stringBuilder.append(", secret=");
    return HashMath.appendClosing(stringBuilder, this.secret, ')');
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Intrinsics.checkNotNullParameter(parcel, "out");
    // The write order text, key, secret must match createFromParcel, which passes the three read
    // strings positionally to the constructor.
    parcel.writeString(this.text);
    parcel.writeString(this.key);
    parcel.writeString(this.secret);
  }

  public static final class Creator implements Parcelable.Creator<TtsRequest> {

    @Override
    final public TtsRequest createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      return new TtsRequest(parcel.readString(), parcel.readString(), parcel.readString());
    }

    @Override
    public final TtsRequest[] newArray(int size) {
      return new TtsRequest[size];
    }
  }
}
