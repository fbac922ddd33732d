/*
 * Carries XMPP connection settings: server, domain, room, port and a qrcode string. Gson reads it
 * from JSON, and Android components move it as a Parcelable. The constructor rejects null strings.
 * With no setters, the fields change only through Gson reflection or a new instance. Equality and
 * hashing cover all five fields.
 */
package com.ralsadex.tv.tclchannel.network.model.ideo;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Xmpp implements Parcelable {

  public static final Parcelable.Creator<Xmpp> CREATOR = new Xmpp.Creator();

  @SerializedName("server")
  private String server;
  @SerializedName("domain")
  private String domain;
  @SerializedName("room")
  private String room;
  @SerializedName("port")
  private int port;
  @SerializedName("qrcode")
  private String qrcode;

  /**
   * Defaults are empty strings and port 0. Gson can call this constructor and then overwrite the
   * fields whose keys appear in the JSON.
   */
  public Xmpp() {
    this("", "", "", 0, "");
  }

  public Xmpp(String server, String domain, String room, int port, String qrcode) {
    Intrinsics.checkNotNullParameter(server, "server");
    Intrinsics.checkNotNullParameter(domain, "domain");
    Intrinsics.checkNotNullParameter(room, "room");
    Intrinsics.checkNotNullParameter(qrcode, "qrcode");
    this.server = server;
    this.domain = domain;
    this.room = room;
    this.port = port;
    this.qrcode = qrcode;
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
    if (!(object instanceof Xmpp)) {
      return false;
    }
    Xmpp xmpp = (Xmpp) object;
    if (!Intrinsics.areEqual(this.server, xmpp.server)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.domain, xmpp.domain)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.room, xmpp.room)) {
      return false;
    }
    if (this.port != xmpp.port) {
      return false;
    }
    if (!Intrinsics.areEqual(this.qrcode, xmpp.qrcode)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Chains server, domain, room and port through HashMath.accumulate with multiplier 31,
    // innermost first, then adds the hash of qrcode. The field order matches the order equals
    // compares them.
    return this.qrcode.hashCode() + HashMath.accumulate(
        this.port,
        HashMath.accumulate(this.room,
            HashMath.accumulate(this.domain, this.server.hashCode() * 31, 31), 31),
        31);
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    // String fields are wrapped in single quotes while port is printed bare, e.g. Xmpp(server='s',
    // domain='d', room='r', port=0, qrcode='q').
    stringBuilder.append("Xmpp(server='");
    stringBuilder.append(this.server);
    stringBuilder.append("', domain='");
    stringBuilder.append(this.domain);
    stringBuilder.append("', room='");
    stringBuilder.append(this.room);
    stringBuilder.append("', port=");
    stringBuilder.append(this.port);
    stringBuilder.append(", qrcode='");
    return stringBuilder.append(this.qrcode).append("')").toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Intrinsics.checkNotNullParameter(parcel, "out");
    parcel.writeString(this.server);
    parcel.writeString(this.domain);
    parcel.writeString(this.room);
    // port is the only int and is written with writeInt between room and qrcode. createFromParcel
    // calls readInt at the same position, and shifting either side misaligns every later field.
    parcel.writeInt(this.port);
    parcel.writeString(this.qrcode);
  }

  public static final class Creator implements Parcelable.Creator<Xmpp> {

    @Override
    final public Xmpp createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      return new Xmpp(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString());
    }

    @Override
    public final Xmpp[] newArray(int size) {
      return new Xmpp[size];
    }
  }
}
