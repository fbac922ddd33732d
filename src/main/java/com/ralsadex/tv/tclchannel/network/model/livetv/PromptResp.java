/*
 * Holds one prompt response that Gson reads from the JSON keys bundle_id, position and
 * prompt_items, and that passes between Android components as a Parcelable. The constructor
 * requires a non-null bundle id and position, so every path that builds an instance, including the
 * nested Creator, must supply both. The parcel layout is the two strings, a presence flag for the
 * list, then the list size and each Program, read back in that order.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import hashing.HashMath;

public final class PromptResp implements Parcelable {

    /**
     * A shared holder that exposes POS_BELOW through a getter; it is built through the public
     * constructor that takes a DefaultConstructorMarker, passed null.
     */
    public static final Companion Companion = new Companion(null);

    public static final Parcelable.Creator<PromptResp> CREATOR = new Creator();

    @SerializedName("bundle_id")
    private String channelBundleId;

    @SerializedName("position")
    private String position;

    @SerializedName("prompt_items")
    private List<Program> list;

    public static final String POS_BELOW = "below";

    public PromptResp(String channelBundleId, String position, List<Program> list) {
        // Both checks throw on null before any field is set, so this constructor never produces an
        // instance with a null bundle id or position.
        Intrinsics.checkNotNullParameter(channelBundleId, "channelBundleId");
        Intrinsics.checkNotNullParameter(position, "position");
        this.channelBundleId = channelBundleId;
        this.position = position;
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PromptResp)) {
            return false;
        }
        PromptResp promptResp = (PromptResp) obj;
        if (!Intrinsics.areEqual(this.channelBundleId, promptResp.channelBundleId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.position, promptResp.position)) {
            return false;
        }
        // Lists compare through their own equals, so element order and each Program's equals
        // decide the result.
        return Intrinsics.areEqual(this.list, promptResp.list);
    }

    public final String getChannelBundleId() {
        return this.channelBundleId;
    }

    public final List<Program> getList() {
        return this.list;
    }

    public final String getPosition() {
        return this.position;
    }

    @Override
    public int hashCode() {
        // The bundle id's hash times 31 and the position go through HashMath.accumulate, then the
        // list's hash is added, with a null list adding 0. channelBundleId is dereferenced
        // directly because the constructor forbids null.
        int hash = HashMath.accumulate(this.position, this.channelBundleId.hashCode() * 31, 31);
        List<Program> list = this.list;
        return hash + (list == null ? 0 : list.hashCode());
    }

    @Override
    public String toString() {
        return "PromptResp(channelBundleId=" + this.channelBundleId + ", position=" + this.position + ", list=" + this.list + ')';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.channelBundleId);
        out.writeString(this.position);
        List<Program> list = this.list;
        // A 0 flag marks a null list and ends the write; a 1 flag is followed by the count and
        // each Program.
        if (list == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeInt(list.size());
        for (Program program : list) {
            program.writeToParcel(out, flags);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getPOS_BELOW() {
            return PromptResp.POS_BELOW;
        }
    }

    public static final class Creator implements Parcelable.Creator<PromptResp> {
        @Override
        public final PromptResp createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String channelBundleId = parcel.readString();
            String position = parcel.readString();
            ArrayList<Program> list;
            // If the parcel yields null for either string, the constructor call below rejects it.
            if (parcel.readInt() == 0) {
                list = null;
            } else {
                int size = parcel.readInt();
                list = new ArrayList<>(size);
                for (int i = 0; i != size; i++) {
                    list.add(Program.CREATOR.createFromParcel(parcel));
                }
            }
            return new PromptResp(channelBundleId, position, list);
        }

        @Override
        public final PromptResp[] newArray(int size) {
            return new PromptResp[size];
        }
    }
}
