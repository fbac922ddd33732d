/*
 * Describes one live-TV category, made of id, name, type, order and two icon strings. Gson reads
 * it from JSON, and it is carried as a Parcelable. All six fields are strings, including order,
 * and the constructor rejects null for each. Only id, name and type have getters. The order and
 * icon fields are reached only through equals, hashCode, toString and the parcel.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Category implements Parcelable {

  public static final Parcelable.Creator<Category> CREATOR = new Category.Creator();

  @SerializedName(value = "id")
  private String id;
  @SerializedName(value = "name")
  private String name;
  @SerializedName(value = "type")
  private String type;
  @SerializedName(value = "order")
  private String order;
  @SerializedName(value = "normal_icon")
  private String normalIcon;
  @SerializedName(value = "active_icon")
  private String activeIcon;

  /**
   * There is no no-arg constructor, so Gson builds instances without calling this one. Its null
   * checks therefore cover only direct and parcel construction.
   */
  public Category(String id, String name, String type, String order, String normalIcon, String activeIcon) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(name, "name");
    Intrinsics.checkNotNullParameter(type, "type");
    Intrinsics.checkNotNullParameter(order, "order");
    Intrinsics.checkNotNullParameter(normalIcon, "normalIcon");
    Intrinsics.checkNotNullParameter(activeIcon, "activeIcon");
    this.id = id;
    this.name = name;
    this.type = type;
    this.order = order;
    this.normalIcon = normalIcon;
    this.activeIcon = activeIcon;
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
    if (!(object instanceof Category)) {
      return false;
    }
    Category category = (Category) object;
    // Compares the fields one by one and returns false at the first difference, so all six must
    // match for equality.
    if (!Intrinsics.areEqual(this.id, category.id)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.name, category.name)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.type, category.type)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.order, category.order)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.normalIcon, category.normalIcon)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.activeIcon, category.activeIcon)) {
      return false;
    }
    return true;
  }

  public final String getId() {
    return this.id;
  }

  public final String getName() {
    return this.name;
  }

  public final String getType() {
    return this.type;
  }

  @Override
  public int hashCode() {
    // Chains id, name, type, order and normalIcon through HashMath.accumulate with multiplier 31,
    // innermost first, then adds the hash of activeIcon. Fields are visited in the same order
    // equals compares them.
    return this.activeIcon.hashCode() + HashMath.accumulate(
        this.normalIcon,
        HashMath.accumulate(
            this.order,
            HashMath.accumulate(this.type,
                HashMath.accumulate(this.name, this.id.hashCode() * 31, 31), 31),
            31),
        31);
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Category(id=");
    stringBuilder.append(this.id);
    stringBuilder.append(", name=");
    stringBuilder.append(this.name);
    stringBuilder.append(", type=");
    stringBuilder.append(this.type);
    stringBuilder.append(", order=");
    stringBuilder.append(this.order);
    stringBuilder.append(", normalIcon=");
    stringBuilder.append(this.normalIcon);
    stringBuilder.append(", activeIcon=");
    return HashMath.appendClosing(stringBuilder, this.activeIcon, ')');
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Intrinsics.checkNotNullParameter(parcel, "out");
    // The six strings are written in constructor-parameter order. createFromParcel passes six
    // readString results positionally, so reordering either side silently moves values between
    // fields, e.g. name would land in id.
    parcel.writeString(this.id);
    parcel.writeString(this.name);
    parcel.writeString(this.type);
    parcel.writeString(this.order);
    parcel.writeString(this.normalIcon);
    parcel.writeString(this.activeIcon);
  }

  public static final class Creator implements Parcelable.Creator<Category> {

    @Override
    final public Category createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      return new Category(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
    }

    @Override
    public final Category[] newArray(int size) {
      return new Category[size];
    }
  }
}
