/*
 * Holds one node of a branching game-movie tree read from JSON by Gson: six strings, a counter,
 * two display flags and a list of GameMovieContent choices, each of which may hold another
 * GameMoveDetail, so the two classes nest recursively. The no-arg and mask constructors route
 * through the checked full constructor with defaults of "", 0, false and an empty list. equals,
 * hashCode and toString cover all ten fields. writeToParcel and Creator.createFromParcel must keep
 * the same field order, with the list written as a count followed by each child's own parcel form.
 */
package com.ralsadex.tv.tclchannel.network.model.gamemovie;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GameMoveDetail implements Parcelable {

    public static final int $stable = 8;

    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "bundleId")
    private String bundleId;
    @SerializedName(value = "name")
    private String name;
    @SerializedName(value = "playLink")
    private String playLink;
    @SerializedName(value = "backgroundImageLink")
    private String backgroundImageLink;
    @SerializedName(value = "question")
    private String question;
    @SerializedName(value = "counter")
    private int counter;
    @SerializedName(value = "showResult")
    private boolean showResult;
    @SerializedName(value = "showPercentage")
    private boolean showPercentage;
    /**
     * Child choices in order; that order is kept when written to and read back from a parcel.
     */
    @SerializedName(value = "next")
    private ArrayList<GameMovieContent> next;

    public GameMoveDetail() {
        // 1023 has all ten low bits set (1 + 2 + ... + 512), so every null placeholder is replaced
        // and the checked constructor gets "", 0, false and a new empty ArrayList.
        this(null, null, null,
                null, null, null,
                0, false, false, null, 1023, null);
    }

    public GameMoveDetail(String id, String bundleId, String name,
                          String playLink, String backgroundImageLink, String question,
                          int counter, boolean showResult, boolean showPercentage,
                          ArrayList<GameMovieContent> next) {
        // A null here fails before any field is assigned, so a parcel whose string slots read back
        // as null cannot produce an instance.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(playLink, "playLink");
        Intrinsics.checkNotNullParameter(backgroundImageLink, "backgroundImageLink");
        Intrinsics.checkNotNullParameter(question, "question");
        Intrinsics.checkNotNullParameter(next, "next");
        this.id = id;
        this.bundleId = bundleId;
        this.name = name;
        this.playLink = playLink;
        this.backgroundImageLink = backgroundImageLink;
        this.question = question;
        this.counter = counter;
        this.showResult = showResult;
        this.showPercentage = showPercentage;
        this.next = next;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public GameMoveDetail(String id, String bundleId, String name, String playLink,
                          String backgroundImageLink, String question,
                          int counter, boolean showResult, boolean showPercentage,
                          ArrayList next,
                          int mask, DefaultConstructorMarker marker) {
        // Example: mask 40 (8 + 32) swaps playLink and question for "" and keeps the other eight
        // arguments; the inverted tests for bits 32 and 256 select the same way as the rest.
        this(
                (mask & 1) != 0 ? "" : id,
                (mask & 2) != 0 ? "" : bundleId,
                (mask & 4) != 0 ? "" : name,
                (mask & 8) != 0 ? "" : playLink,
                (mask & 16) != 0 ? "" : backgroundImageLink,
                (mask & 32) == 0 ? question : "",
                (mask & 64) != 0 ? 0 : counter,
                (mask & 128) != 0 ? false : showResult,
                (mask & 256) == 0 ? showPercentage : false,
                (mask & 512) != 0 ? new ArrayList() : next
        );
    }

    public final String getId() {
        return this.id;
    }

    public final String getBundleId() {
        return this.bundleId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPlayLink() {
        return this.playLink;
    }

    public final String getBackgroundImageLink() {
        return this.backgroundImageLink;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final int getCounter() {
        return this.counter;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object's equals and
     * hashCode results.
     */
    public final ArrayList<GameMovieContent> getNext() {
        return this.next;
    }

    public int hashCode() {
        // Starts from id's own hash, then feeds each later field through HashMath.accumulate with
        // factor 31, in the same order equals compares them.
        int result = this.id.hashCode() * 31;
        result = HashMath.accumulate(this.bundleId, result, 31);
        result = HashMath.accumulate(this.name, result, 31);
        result = HashMath.accumulate(this.playLink, result, 31);
        result = HashMath.accumulate(this.backgroundImageLink, result, 31);
        result = HashMath.accumulate(this.question, result, 31);
        result = HashMath.accumulate(this.counter, result, 31);
        // booleans count as 1 or 0
        result = (result + (this.showResult ? 1 : 0)) * 31;
        result = (result + (this.showPercentage ? 1 : 0)) * 31;
        // The list's hash calls each child's hashCode, so hashing recurses through nested
        // GameMovieContent and GameMoveDetail nodes to the leaves.
        return this.next.hashCode() + result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GameMoveDetail)) {
            return false;
        }
        GameMoveDetail gameMoveDetail = (GameMoveDetail) obj;
        // The first mismatching field returns false; Intrinsics.areEqual treats two nulls as equal
        // and one null as unequal.
        if (!Intrinsics.areEqual(this.id, gameMoveDetail.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bundleId, gameMoveDetail.bundleId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, gameMoveDetail.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.playLink, gameMoveDetail.playLink)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backgroundImageLink, gameMoveDetail.backgroundImageLink)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.question, gameMoveDetail.question)) {
            return false;
        }
        if (this.counter != gameMoveDetail.counter) {
            return false;
        }
        if (this.showResult != gameMoveDetail.showResult) {
            return false;
        }
        if (this.showPercentage != gameMoveDetail.showPercentage) {
            return false;
        }
        return Intrinsics.areEqual(this.next, gameMoveDetail.next);
    }

    public String toString() {
        return "GameMoveDetail(id=" + this.id + ", bundleId=" + this.bundleId + ", name=" + this.name + ", playLink=" + this.playLink + ", backgroundImageLink=" + this.backgroundImageLink + ", question=" + this.question + ", counter=" + this.counter + ", showResult=" + this.showResult + ", showPercentage=" + this.showPercentage + ", next=" + this.next + ')';
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order (six strings, counter, two flags as 1/0 ints, list size, children) is
        // exactly the read order in Creator.createFromParcel; reordering either side misreads
        // every later field.
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.id);
        out.writeString(this.bundleId);
        out.writeString(this.name);
        out.writeString(this.playLink);
        out.writeString(this.backgroundImageLink);
        out.writeString(this.question);
        out.writeInt(this.counter);
        out.writeInt(this.showResult ? 1 : 0);
        out.writeInt(this.showPercentage ? 1 : 0);
        ArrayList<GameMovieContent> arrayList = this.next;
        // The size goes first so the reader knows how many child records follow; an empty list
        // writes only 0.
        out.writeInt(arrayList.size());
        Iterator<GameMovieContent> it = arrayList.iterator();
        while (it.hasNext()) {
            // Each child writes itself inline, including its own nested detail, so the parcel
            // carries the whole subtree.
            it.next().writeToParcel(out, i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GameMoveDetail> CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<GameMoveDetail> {
        @Override
        public final GameMoveDetail createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String id = parcel.readString();
            String bundleId = parcel.readString();
            String name = parcel.readString();
            String playLink = parcel.readString();
            String backgroundImageLink = parcel.readString();
            String question = parcel.readString();
            int counter = parcel.readInt();
            // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel writes.
            boolean showResult = parcel.readInt() != 0;
            boolean showPercentage = parcel.readInt() != 0;
            int size = parcel.readInt();
            // size also presizes the list; a negative size fails in the ArrayList constructor, and
            // 0 yields an empty list without entering the loop.
            ArrayList arrayList = new ArrayList(size);
            int i = 0;
            while (i != size) {
                arrayList.add(GameMovieContent.CREATOR.createFromParcel(parcel));
                i++;
            }
            return new GameMoveDetail(id, bundleId, name, playLink, backgroundImageLink, question, counter, showResult, showPercentage, arrayList);
        }

        @Override
        public final GameMoveDetail[] newArray(int i) {
            return new GameMoveDetail[i];
        }
    }
}
