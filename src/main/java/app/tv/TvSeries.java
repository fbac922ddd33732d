/*
 * Holds one TV series decoded from JSON, with Gson mapping each key to a final field through
 * @SerializedName, and carries it between Android components as a Parcelable. writeToParcel and
 * SeriesCreator.createFromParcel walk the fields in one shared order, with a presence flag before
 * releaseYear and a count before the seasons, so a change to one must be mirrored in the other or
 * every later field is read from the wrong bytes. equals, hashCode and toString cover all 26
 * fields, while getCacheKey exposes only the id. seasons is the one field the main constructor
 * refuses as null.
 */
package app.tv;

import hashing.HashMath;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.tv.tclchannel.ui.cache.StringKey;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

/**
 * Сериал
 */
public final class TvSeries implements Parcelable, StringKey {

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel written
     * by writeToParcel.
     */
    public static final Creator<TvSeries> CREATOR = new SeriesCreator();
    /**
     * id feeds getCacheKey, where a null id becomes a shared fallback key.
     */
    @SerializedName("id")
    public final String id;
    @SerializedName("origin_id")
    public final String originId;
    @SerializedName("title")
    public final String title;

    @SerializedName("caption")
    public final String caption;

    @SerializedName("trailer")
    public final String trailer;

    /**
     * genre, tags, avaAreas, directors and actors may each be null; equals, hashCode and the
     * parcel code all accept a null list.
     */
    @SerializedName("genre")
    public final List<String> genre;

    @SerializedName("tags")
    public final List<String> tags;

    @SerializedName("language")
    public final String language;

    @SerializedName("ava_areas")
    public final List<String> avaAreas;

    @SerializedName("desc")
    public final String desc;
    @SerializedName("short_desc")
    public final String shortDesc;
    /**
     * releaseYear is the only boxed number, so it can be null and needs its own presence flag in
     * the parcel format.
     */
    @SerializedName("release_year")
    public final Integer releaseYear;
    @SerializedName("directors")
    public final List<String> directors;
    @SerializedName("actors")
    public final List<String> actors;
    @SerializedName("rating")
    public final String rating;
    @SerializedName("is_pay")
    public final String isPay;
    @SerializedName("season_total")
    public final String seasonTotal;
    @SerializedName("source")
    public final String source;
    @SerializedName("provider")
    public final String provider;
    /**
     * The main constructor rejects a null seasons list, which is why hashCode and writeToParcel
     * use it without a null test.
     */
    @SerializedName("seasons")
    public final ArrayList<Season> seasons;
    /**
     * The six poster fields default to empty strings, not null, when built through the no-argument
     * constructor.
     */
    @SerializedName("poster_v_large")
    public final String posterVLarge;
    @SerializedName("poster_h_large")
    public final String posterHLarge;
    @SerializedName("poster_v_medium")
    public final String posterVMedium;
    @SerializedName("poster_h_medium")
    public final String posterHMedium;
    @SerializedName("poster_v_small")
    public final String posterVSmall;
    @SerializedName("poster_h_small")
    public final String posterHSmall;

    /**
     * Gives every field a neutral default: the six posters become empty strings, seasons an empty
     * list and everything else null. Gson can use a no-argument constructor like this one before
     * filling fields from JSON, so keys missing from the input keep these defaults. Arguments
     * follow the main constructor's parameter order, not the field order.
     */
    public TvSeries() {
        this(
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, "", "", "", "", "", "",
                new ArrayList<>(), null, null, null, null, null
        );
    }

    /**
     * Parameter order differs from field order: releaseYear comes first, then the scalar strings,
     * the six posters, seasons and finally the five string lists, and every caller,
     * createFromParcel included, must pass values in this order. Fields are assigned directly, so
     * the lists passed in are kept, not copied.
     */
    public TvSeries(Integer releaseYear, String id, String originId, String title, String caption, String trailer, String language, String desc, String shortDesc, String rating, String isPay, String seasonTotal, String source, String provider, String posterVLarge, String posterHLarge, String posterVMedium, String posterHMedium, String posterVSmall, String posterHSmall, ArrayList seasons, List genre, List tags, List avaAreas, List directors, List actors) {
        // Throws before any field is set when seasons is null, the one argument checked here.
        Intrinsics.checkNotNullParameter(seasons, "seasons");
        this.id = id;
        this.originId = originId;
        this.title = title;
        this.caption = caption;
        this.trailer = trailer;
        this.genre = genre;
        this.tags = tags;
        this.language = language;
        this.avaAreas = avaAreas;
        this.desc = desc;
        this.shortDesc = shortDesc;
        this.releaseYear = releaseYear;
        this.directors = directors;
        this.actors = actors;
        this.rating = rating;
        this.isPay = isPay;
        this.seasonTotal = seasonTotal;
        this.source = source;
        this.provider = provider;
        this.seasons = seasons;
        this.posterVLarge = posterVLarge;
        this.posterHLarge = posterHLarge;
        this.posterVMedium = posterVMedium;
        this.posterHMedium = posterHMedium;
        this.posterVSmall = posterVSmall;
        this.posterHSmall = posterHSmall;
    }

    /**
     * Compares every field with Intrinsics.areEqual, which treats two nulls as equal and otherwise
     * calls equals, returning false at the first field that differs.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so this test accepts only TvSeries instances and keeps equals
        // symmetric.
        boolean z = obj instanceof TvSeries;
        if (!z) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, ((TvSeries) obj).id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.originId, ((TvSeries) obj).originId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, ((TvSeries) obj).title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.caption, ((TvSeries) obj).caption)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.trailer, ((TvSeries) obj).trailer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.genre, ((TvSeries) obj).genre)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tags, ((TvSeries) obj).tags)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.language, ((TvSeries) obj).language)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.avaAreas, ((TvSeries) obj).avaAreas)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.desc, ((TvSeries) obj).desc)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.shortDesc, ((TvSeries) obj).shortDesc)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.releaseYear, ((TvSeries) obj).releaseYear)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.directors, ((TvSeries) obj).directors)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.actors, ((TvSeries) obj).actors)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rating, ((TvSeries) obj).rating)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.isPay, ((TvSeries) obj).isPay)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seasonTotal, ((TvSeries) obj).seasonTotal)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.source, ((TvSeries) obj).source)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.provider, ((TvSeries) obj).provider)) {
            return false;
        }
        // Lists, seasons included, compare element by element in order, so the same seasons in
        // another order make two series unequal.
        if (!Intrinsics.areEqual(this.seasons, ((TvSeries) obj).seasons)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterVLarge, ((TvSeries) obj).posterVLarge)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterHLarge, ((TvSeries) obj).posterHLarge)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterVMedium, ((TvSeries) obj).posterVMedium)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterHMedium, ((TvSeries) obj).posterHMedium)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterVSmall, ((TvSeries) obj).posterVSmall)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.posterHSmall, ((TvSeries) obj).posterHSmall)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the usual 31-multiplier hash over the same 26 fields equals compares, in the same
     * order and counting a null field as 0, so equal series give equal hashes.
     */
    @Override
    public final int hashCode() {
        String str = this.id;
        int hashCode = 0;
        // Each step adds one field's hash to the running value and multiplies by 31, wrapping on
        // int overflow; an id hashing to 97 with a null originId gives 97*31 = 3007, then (3007 +
        // 0)*31 = 93217 before title is added.
        int hashCode2 = ((str != null ? str.hashCode() : 0) * 31);
        String str2 = this.originId;
        int hashCode3 = (hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.title;
        int hashCode4 = (hashCode3 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.caption;
        int hashCode5 = (hashCode4 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.trailer;
        int hashCode6 = (hashCode5 + (str5 != null ? str5.hashCode() : 0)) * 31;
        List<String> list = this.genre;
        int hashCode7 = (hashCode6 + (list != null ? list.hashCode() : 0)) * 31;
        List<String> list2 = this.tags;
        int hashCode8 = (hashCode7 + (list2 != null ? list2.hashCode() : 0)) * 31;
        String str6 = this.language;
        int hashCode9 = (hashCode8 + (str6 != null ? str6.hashCode() : 0)) * 31;
        List<String> list3 = this.avaAreas;
        int hashCode10 = (hashCode9 + (list3 != null ? list3.hashCode() : 0)) * 31;
        String str7 = this.desc;
        int hashCode11 = (hashCode10 + (str7 != null ? str7.hashCode() : 0)) * 31;
        String str8 = this.shortDesc;
        int hashCode12 = (hashCode11 + (str8 != null ? str8.hashCode() : 0)) * 31;
        Integer num = this.releaseYear;
        int hashCode13 = (hashCode12 + (num != null ? num.hashCode() : 0)) * 31;
        List<String> list4 = this.directors;
        int hashCode14 = (hashCode13 + (list4 != null ? list4.hashCode() : 0)) * 31;
        List<String> list5 = this.actors;
        int hashCode15 = (hashCode14 + (list5 != null ? list5.hashCode() : 0)) * 31;
        String str9 = this.rating;
        int hashCode16 = (hashCode15 + (str9 != null ? str9.hashCode() : 0)) * 31;
        String str10 = this.isPay;
        int hashCode17 = (hashCode16 + (str10 != null ? str10.hashCode() : 0)) * 31;
        String str11 = this.seasonTotal;
        int hashCode18 = (hashCode17 + (str11 != null ? str11.hashCode() : 0)) * 31;
        String str12 = this.source;
        int hashCode19 = (hashCode18 + (str12 != null ? str12.hashCode() : 0)) * 31;
        String str13 = this.provider;
        int hashCode20 = (hashCode19 + (str13 != null ? str13.hashCode() : 0)) * 31;
        ArrayList<Season> arrayList = this.seasons;
        // seasons is added without a null check, relying on the constructor's rejection of null.
        int hashCode21 = (hashCode20 + arrayList.hashCode()) * 31;
        String str14 = this.posterVLarge;
        int hashCode22 = (hashCode21 + (str14 != null ? str14.hashCode() : 0)) * 31;
        String str15 = this.posterHLarge;
        int hashCode23 = (hashCode22 + (str15 != null ? str15.hashCode() : 0)) * 31;
        String str16 = this.posterVMedium;
        int hashCode24 = (hashCode23 + (str16 != null ? str16.hashCode() : 0)) * 31;
        String str17 = this.posterHMedium;
        int hashCode25 = (hashCode24 + (str17 != null ? str17.hashCode() : 0)) * 31;
        String str18 = this.posterVSmall;
        int hashCode26 = (hashCode25 + (str18 != null ? str18.hashCode() : 0)) * 31;
        String str19 = this.posterHSmall;
        // hashCode, still 0 here, is reused for the last field, which is added without a final
        // multiply by 31.
        if (str19 != null) {
            hashCode = str19.hashCode();
        }
        return hashCode26 + hashCode;
    }

    /**
     * Every series without an id gets the same key invalid_id, so such series share one key.
     */
    @Override
    public final String getCacheKey() {
        String str = this.id;
        if (str == null) {
            str = "invalid_id";
        }
        return str;
    }

    /**
     * Lists the fields in declaration order; StringBuilder.append prints a null field as null and
     * a list through its own toString.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("TVSeri(id=");
        sb.append(this.id);
        sb.append(", originId=");
        sb.append(this.originId);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", caption=");
        sb.append(this.caption);
        sb.append(", trailer=");
        sb.append(this.trailer);
        sb.append(", genre=");
        sb.append(this.genre);
        sb.append(", tags=");
        sb.append(this.tags);
        sb.append(", language=");
        sb.append(this.language);
        sb.append(", avaAreas=");
        sb.append(this.avaAreas);
        sb.append(", desc=");
        sb.append(this.desc);
        sb.append(", shortDesc=");
        sb.append(this.shortDesc);
        sb.append(", releaseYear=");
        sb.append(this.releaseYear);
        sb.append(", directors=");
        sb.append(this.directors);
        sb.append(", actors=");
        sb.append(this.actors);
        sb.append(", rating=");
        sb.append(this.rating);
        sb.append(", isPay=");
        sb.append(this.isPay);
        sb.append(", seasonTotal=");
        sb.append(this.seasonTotal);
        sb.append(", source=");
        sb.append(this.source);
        sb.append(", provider=");
        sb.append(this.provider);
        sb.append(", seasons=");
        sb.append(this.seasons);
        sb.append(", posterVLarge=");
        sb.append(this.posterVLarge);
        sb.append(", posterHLarge=");
        sb.append(this.posterHLarge);
        sb.append(", posterVMedium=");
        sb.append(this.posterVMedium);
        sb.append(", posterHMedium=");
        sb.append(this.posterHMedium);
        sb.append(", posterVSmall=");
        sb.append(this.posterVSmall);
        sb.append(", posterHSmall=");
        return HashMath.appendClosing(sb, this.posterHSmall, ')');
    }

    /**
     * 0 means the parcel carries no file descriptors or other special objects.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in declaration order, which SeriesCreator.createFromParcel reads back in
     * exactly this order; flags is passed on unchanged to each season.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Throws if the destination parcel is null, before anything is written.
        Intrinsics.checkNotNullParameter(parcel, "out");
        // writeString and writeStringList accept null and record it, so nullable strings and lists
        // come back as null rather than as empty values.
        parcel.writeString(this.id);
        parcel.writeString(this.originId);
        parcel.writeString(this.title);
        parcel.writeString(this.caption);
        parcel.writeString(this.trailer);
        parcel.writeStringList(this.genre);
        parcel.writeStringList(this.tags);
        parcel.writeString(this.language);
        parcel.writeStringList(this.avaAreas);
        parcel.writeString(this.desc);
        parcel.writeString(this.shortDesc);
        // признак наличия значения, затем само значение
        Integer num = this.releaseYear;
        // For releaseYear 2019 this writes the ints 1 and 2019; for null it writes only 0, and the
        // reader skips the second int when it sees 0.
        if (num != null) {
            parcel.writeInt(1);
            parcel.writeInt(num.intValue());
        } else {
            parcel.writeInt(0);
        }
        parcel.writeStringList(this.directors);
        parcel.writeStringList(this.actors);
        parcel.writeString(this.rating);
        parcel.writeString(this.isPay);
        parcel.writeString(this.seasonTotal);
        parcel.writeString(this.source);
        parcel.writeString(this.provider);
        ArrayList<Season> arrayList = this.seasons;
        // The count goes first so the reader knows how many Season records follow; two seasons
        // write 2 and then each season's own fields.
        parcel.writeInt(arrayList.size());
        // Each season writes itself inline, and Season.CREATOR must read back exactly what this
        // writes, since the posters follow directly after.
        for (Season season : arrayList) {
            season.writeToParcel(parcel, flags);
        }
        // The posters come last, after the seasons, which is why the reader reads them inside its
        // final constructor call.
        parcel.writeString(this.posterVLarge);
        parcel.writeString(this.posterHLarge);
        parcel.writeString(this.posterVMedium);
        parcel.writeString(this.posterHMedium);
        parcel.writeString(this.posterVSmall);
        parcel.writeString(this.posterHSmall);
    }

    /**
     * Rebuilds a TvSeries from the layout writeToParcel produces.
     */
    public static final class SeriesCreator implements Creator {
        /**
         * Parcel uses this to get a TvSeries array of length i with every entry null.
         */
        @Override
        public final Object[] newArray(int i) {
            return new TvSeries[i];
        }
        @Override
        public final
        Object createFromParcel(Parcel parcel) {
            // Throws on a null parcel before any read.
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Each read mirrors one write in writeToParcel, so the locals map to fields by
            // position: string to string5 are id to trailer, string6 is language, string7 and
            // string8 are desc and shortDesc, and string9 to string13 are rating to provider.
            String string = parcel.readString();
            String string2 = parcel.readString();
            String string3 = parcel.readString();
            String string4 = parcel.readString();
            String string5 = parcel.readString();
            // The five list locals map in order to genre, tags, avaAreas, directors and actors.
            ArrayList<String> createStringArrayList = parcel.createStringArrayList();
            ArrayList<String> createStringArrayList2 = parcel.createStringArrayList();
            String string6 = parcel.readString();
            ArrayList<String> createStringArrayList3 = parcel.createStringArrayList();
            String string7 = parcel.readString();
            String string8 = parcel.readString();
            // A 0 flag means releaseYear was null and no value follows; any other flag makes the
            // next int the year.
            Integer valueOf = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
            ArrayList<String> createStringArrayList4 = parcel.createStringArrayList();
            ArrayList<String> createStringArrayList5 = parcel.createStringArrayList();
            String string9 = parcel.readString();
            String string10 = parcel.readString();
            String string11 = parcel.readString();
            String string12 = parcel.readString();
            String string13 = parcel.readString();
            // Season count written by writeToParcel; a negative value makes the ArrayList
            // constructor throw before the loop runs.
            int readInt = parcel.readInt();
            ArrayList arrayList = new ArrayList(readInt);
            int i = 0;
            // Reads exactly readInt seasons through Season.CREATOR; a count of 0 skips the loop
            // and leaves an empty list.
            while (i != readInt) {
                i++;
                arrayList.add(Season.CREATOR.createFromParcel(parcel));
            }
            // Java evaluates arguments left to right, so the six readString calls inside this call
            // run after the seasons and yield posterVLarge through posterHSmall in write order;
            // values go in the constructor's parameter order, with valueOf first and the lists
            // last.
            return new TvSeries(valueOf, string, string2, string3, string4, string5, string6, string7, string8, string9, string10, string11, string12, string13, parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), arrayList, createStringArrayList, createStringArrayList2, createStringArrayList3, createStringArrayList4, createStringArrayList5);
        }
    }
}
