/*
 * Describes one choice inside a GameMoveDetail's next list: whether it plays by default, an image
 * link, a hint, and an optional GameMoveDetail that continues the tree from this choice. The two
 * strings must be non-null while detail may be null; hashCode, equals and the parcel form all
 * handle the null detail, and in the parcel a 0/1 presence flag precedes any nested detail.
 */
package com.ralsadex.tv.tclchannel.network.model.gamemovie;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import hashing.HashMath;

public final class GameMovieContent implements Parcelable {

  public static final int $stable = 8;

  @SerializedName(value = "defaultPlay")
  private boolean defaultPlay;
  @SerializedName(value = "choiceImageLink")
  private String choiceImageLink;
  @SerializedName(value = "hint")
  private String hint;
  /**
   * Null marks a choice with no further node; it is the only reference field the constructor lets
   * be null.
   */
  @SerializedName(value = "detail")
  private GameMoveDetail detail;

  public GameMovieContent() {
    // 15 sets all four mask bits, giving false, "", "" and a null detail.
    this(false, null, null, null, 15, null);
  }

  public GameMovieContent(boolean defaultPlay, String choiceImageLink, String hint, GameMoveDetail detail) {
    Intrinsics.checkNotNullParameter(choiceImageLink, "choiceImageLink");
    Intrinsics.checkNotNullParameter(hint, "hint");
    this.defaultPlay = defaultPlay;
    this.choiceImageLink = choiceImageLink;
    this.hint = hint;
    this.detail = detail;
  }

  // Each set bit in mask replaces the matching argument with its default value.
  public GameMovieContent(boolean defaultPlay, String choiceImageLink, String hint, GameMoveDetail detail, int mask, DefaultConstructorMarker marker) {
    // Example: mask 8 keeps the first three arguments and forces detail to null.
    this(
        (mask & 1) != 0 ? false : defaultPlay,
        (mask & 2) != 0 ? "" : choiceImageLink,
        (mask & 4) != 0 ? "" : hint,
        (mask & 8) != 0 ? null : detail
    );
  }

  public final GameMoveDetail getDetail() {
    return this.detail;
  }

  public final String getChoiceImageLink() {
    return this.choiceImageLink;
  }

  public final String getHint() {
    return this.hint;
  }

  public final boolean getDefaultPlay() {
    return this.defaultPlay;
  }

  public int hashCode() {
    // the boolean counts as 1 or 0
    int result = (this.defaultPlay ? 1 : 0) * 31;
    result = HashMath.accumulate(this.choiceImageLink, result, 31);
    result = HashMath.accumulate(this.hint, result, 31);
    GameMoveDetail gameMoveDetail = this.detail;
    // A null detail adds 0; otherwise the detail's hash recurses through its own next list.
    return result + (gameMoveDetail == null ? 0 : gameMoveDetail.hashCode());
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof GameMovieContent)) {
      return false;
    }
    GameMovieContent gameMovieContent = (GameMovieContent) obj;
    if (this.defaultPlay != gameMovieContent.defaultPlay) {
      return false;
    }
    if (!Intrinsics.areEqual(this.choiceImageLink, gameMovieContent.choiceImageLink)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.hint, gameMovieContent.hint)) {
      return false;
    }
    // Comparing detail recurses into the nested GameMoveDetail and its children.
    return Intrinsics.areEqual(this.detail, gameMovieContent.detail);
  }

  public String toString() {
    return "GameMovieContent(defaultPlay=" + this.defaultPlay + ", choiceImageLink=" + this.choiceImageLink + ", hint=" + this.hint + ", detail=" + this.detail + ')';
  }

  @Override
  public void writeToParcel(Parcel out, int i) {
    Intrinsics.checkNotNullParameter(out, "out");
    // The order defaultPlay, two strings, presence flag, detail must match the read order in
    // createFromParcel.
    out.writeInt(this.defaultPlay ? 1 : 0);
    out.writeString(this.choiceImageLink);
    out.writeString(this.hint);
    GameMoveDetail gameMoveDetail = this.detail;
    if (gameMoveDetail == null) {
      // 0 marks an absent detail and nothing more is written for it; 1 is followed by the detail's
      // full parcel form.
      out.writeInt(0);
    } else {
      out.writeInt(1);
      gameMoveDetail.writeToParcel(out, i);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<GameMovieContent> CREATOR = new Creator();

  public static final class Creator implements Parcelable.Creator<GameMovieContent> {
    @Override
    public final GameMovieContent createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      // Java evaluates arguments left to right, so these reads follow the written order; the
      // presence int is read before the nested detail, and 0 skips reading it.
      return new GameMovieContent(parcel.readInt() != 0,
          parcel.readString(), parcel.readString(), parcel.readInt() == 0 ? null : GameMoveDetail.CREATOR.createFromParcel(parcel));
    }

    @Override
    public final GameMovieContent[] newArray(int i) {
      return new GameMovieContent[i];
    }
  }
}
