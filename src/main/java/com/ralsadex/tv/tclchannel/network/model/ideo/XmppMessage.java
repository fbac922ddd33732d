/*
 * Models one XMPP message made of type, payload and timestamp strings, parsed by Gson and passed
 * as a Parcelable. Unlike TtsRequest and Xmpp, its fields have no null checks, so equals, hashCode
 * and the parcel round trip all accept null values. The nested MessageType enum lists message
 * kinds, though no code in this class converts the type string to it.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class XmppMessage implements Parcelable {

  public static final Parcelable.Creator<XmppMessage> CREATOR = new XmppMessage.Creator();

  @SerializedName("type")
  private String type;
  @SerializedName("payload")
  private String payload;
  @SerializedName("timestamp")
  private String timestamp;

  /**
   * Every field starts null, so a Gson-parsed message keeps null for any key missing from the
   * JSON.
   */
  public XmppMessage() {
    this(null, null, null);
  }

  public XmppMessage(String type, String payload, String timestamp) {
    this.type = type;
    this.payload = payload;
    this.timestamp = timestamp;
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
    if (!(object instanceof XmppMessage)) {
      return false;
    }
    XmppMessage xmppMessage = (XmppMessage) object;
    if (!Intrinsics.areEqual(this.type, xmppMessage.type)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.payload, xmppMessage.payload)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.timestamp, xmppMessage.timestamp)) {
      return false;
    }
    return true;
  }
  @Override
  public int hashCode() {
    // Null fields hash to 0. For example, type "a" (hash 97) with null payload and timestamp gives
    // (97*31+0)*31+0 = 93217.
    String type = this.type;
    int timestampHash = 0;
    int typeHash = type == null ? 0 : type.hashCode();
    String payload = this.payload;
    int payloadHash = payload == null ? 0 : payload.hashCode();
    String timestamp = this.timestamp;
    if (timestamp != null) {
      timestampHash = timestamp.hashCode();
    }
    return (typeHash * 31 + payloadHash) * 31 + timestampHash;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("XmppMessage(type=");
    stringBuilder.append(this.type);
    stringBuilder.append(", payload=");
    stringBuilder.append(this.payload);
    stringBuilder.append(", timestamp=");
    return HashMath.appendClosing(stringBuilder, this.timestamp, ')');
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Intrinsics.checkNotNullParameter(parcel, "out");
    // Parcel.writeString accepts null and readString returns it as null, so a null field survives
    // the round trip as long as this write order matches the read order.
    parcel.writeString(this.type);
    parcel.writeString(this.payload);
    parcel.writeString(this.timestamp);
  }

  public final String getPayload() {
    return this.payload;
  }

  public final String getType() {
    return this.type;
  }

  public static final class Creator implements Parcelable.Creator<XmppMessage> {

    @Override
    final public XmppMessage createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      return new XmppMessage(parcel.readString(), parcel.readString(), parcel.readString());
    }

    @Override
    public final XmppMessage[] newArray(int size) {
      return new XmppMessage[size];
    }
  }

  /**
   * Declaration order sets each constant's ordinal, so inserting a constant mid-list shifts the
   * ordinals of every constant after it.
   */
  public enum MessageType {
    MOVIE_PLAY_IND,
    MOVIE_PAUSE_IND,
    USER_CONNECT_REQ,
    USER_CONNECT_RSP,
    USER_CONNECT_ERR,
    USER_MESSAGE_IND,
    CHARACTER_FOCUSED_IND,
    CHARACTER_SWITCH_IND,
    SCENE_DATA_IND,
    USER_TALK_START_IND,
    USER_TALK_IND,
    USER_QNA_REQ,
    USER_QNA_RSP,
    USER_QNA_ERR,
    USER_TTS_REQ,
    USER_TTS_RSP,
    USER_TTS_ERR,
  }
}
