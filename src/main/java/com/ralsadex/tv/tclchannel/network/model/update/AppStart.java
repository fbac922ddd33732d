/*
 * Holds start-up settings read from JSON through the Gson SerializedName keys and passes them
 * between Android components as a Parcelable. The settings are a minimum supported version string,
 * two lists of key/value Config entries and a nullable flag. Values are set only through the
 * constructors and are read through the getters, because the class has no setters. writeToParcel
 * and Creator.createFromParcel must keep the same layout: the string first, then each list as a
 * presence flag, a count and each Config's own fields, and last the Boolean as a presence flag and
 * a 0/1 value.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppStart implements Parcelable {

    @SerializedName("min_support_version")
    private String min_support_version;
    @SerializedName("remote_config")
    private ArrayList<Config> remote_config;
    @SerializedName("tab_short_cut")
    private ArrayList<Config> tab_short_cut;
    @SerializedName("first_cell_rec")
    private Boolean firstRecommendv2Cell;

    /**
     * The Parcelable framework looks up this static field to rebuild instances, so Creator must
     * read fields in the same order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<AppStart> CREATOR = new Creator();

    public AppStart() {
        // Mask 15 is binary 1111, so all four bits are set: the version becomes "" and both lists
        // and the flag become null.
        this(null, null, null, null, 15, null);
    }

    public AppStart(String min_support_version, ArrayList<Config> remote_config,
                    ArrayList<Config> tab_short_cut, Boolean firstRecommendv2Cell) {
        super();
        this.min_support_version = min_support_version;
        this.remote_config = remote_config;
        this.tab_short_cut = tab_short_cut;
        this.firstRecommendv2Cell = firstRecommendv2Cell;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public AppStart(String minSupportVersion, ArrayList remoteConfig, ArrayList tabShortCut, Boolean firstRecommendv2Cell,
                    int mask, DefaultConstructorMarker marker) {
        // Only the version defaults to the empty string, while the lists and the flag default to
        // null. For example, mask 2 keeps the given version, tab list and flag and passes null for
        // remote_config.
        this(((mask & 1) == 0 ? minSupportVersion : ""), ((mask & 2) == 0 ? remoteConfig : null),
                ((mask & 4) == 0 ? tabShortCut : null), ((mask & 8) == 0 ? firstRecommendv2Cell : null));
    }

    public final String getMin_support_version() {
        return this.min_support_version;
    }

    public final ArrayList<Config> getRemote_config() {
        return this.remote_config;
    }

    public final ArrayList<Config> getTab_short_cut() {
        return this.tab_short_cut;
    }

    public final Boolean getFirstRecommendv2Cell() {
        return this.firstRecommendv2Cell;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppStart)) {
            return false;
        }
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the lists
        // are compared element by element through Config.equals.
        if (!Intrinsics.areEqual(this.min_support_version, ((AppStart) other).min_support_version)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.remote_config, ((AppStart) other).remote_config)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tab_short_cut, ((AppStart) other).tab_short_cut)) {
            return false;
        }
        return Intrinsics.areEqual(this.firstRecommendv2Cell, ((AppStart) other).firstRecommendv2Cell);
    }

    @Override
    public int hashCode() {
        // The fields fold in with a multiplier of 31, giving ((v*31 + r)*31 + t)*31 + f, where a
        // null list or a null flag adds 0.
        int result = this.min_support_version.hashCode() * 0x1F;
        ArrayList remoteConfig = this.remote_config;
        result = (result + (remoteConfig == null ? 0 : remoteConfig.hashCode())) * 0x1F;
        ArrayList tabShortCut = this.tab_short_cut;
        result = (result + (tabShortCut == null ? 0 : tabShortCut.hashCode())) * 0x1F;
        Boolean firstRecommendv2Cell = this.firstRecommendv2Cell;
        return result + (firstRecommendv2Cell != null ? firstRecommendv2Cell.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AppStart(min_support_version=" + this.min_support_version + ", remote_config=" +
                this.remote_config + ", tab_short_cut=" + this.tab_short_cut + ", firstRecommendv2Cell=" +
                this.firstRecommendv2Cell + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.min_support_version);
        // Nullable values are preceded by a 0/1 presence flag.
        ArrayList remoteConfig = this.remote_config;
        if (remoteConfig == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            // The size comes before the elements so that the reader can size the list and loop
            // exactly that many times.
            out.writeInt(remoteConfig.size());
            Iterator iterator = remoteConfig.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                ((Config) item).writeToParcel(out, flags);
            }
        }
        ArrayList tabShortCut = this.tab_short_cut;
        if (tabShortCut == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(tabShortCut.size());
            Iterator iterator = tabShortCut.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                ((Config) item).writeToParcel(out, flags);
            }
        }
        Boolean firstRecommendv2Cell = this.firstRecommendv2Cell;
        if (firstRecommendv2Cell == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            // The Boolean is stored as an int after its presence flag: true writes 1 then 1, false
            // writes 1 then 0, and null writes only 0.
            out.writeInt(firstRecommendv2Cell.booleanValue() ? 1 : 0);
        }
    }

    public static final class Creator implements Parcelable.Creator<AppStart> {
        @Override
        public final AppStart createFromParcel(Parcel parcel) {
            // Fields are read back in the order writeToParcel wrote them, and reordering either
            // side would misalign every later read.
            String s = parcel.readString();
            ArrayList remoteConfig;
            // A 0 flag means the list was null and no count follows. Otherwise the count is read
            // and that many Config records are decoded in sequence.
            if (parcel.readInt() == 0) {
                remoteConfig = null;
            } else {
                int size = parcel.readInt();
                remoteConfig = new ArrayList(size);
                for (int index = 0; index != size; index++) {
                    remoteConfig.add(Config.CREATOR.createFromParcel(parcel));
                }
            }
            ArrayList tabShortCut;
            if (parcel.readInt() == 0) {
                tabShortCut = null;
            } else {
                int size = parcel.readInt();
                tabShortCut = new ArrayList(size);
                for (int index = 0; index != size; index++) {
                    tabShortCut.add(Config.CREATOR.createFromParcel(parcel));
                }
            }
            // A second int holding the value is read only when the presence flag is non-zero, so a
            // null flag uses one int and a present one uses two.
            Boolean firstRecommendv2Cell = parcel.readInt() != 0 ? Boolean.valueOf(parcel.readInt() != 0) : null;
            return new AppStart(s, remoteConfig, tabShortCut, firstRecommendv2Cell);
        }

        @Override
        public final AppStart[] newArray(int size) {
            return new AppStart[size];
        }
    }
}
