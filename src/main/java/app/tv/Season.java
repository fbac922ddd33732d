/*
 * Models one season of a series as a record of final fields that Gson fills from the JSON keys
 * named in each @SerializedName, and that Android passes between components as a Parcelable.
 * writeToParcel flattens the fields in a fixed order. The nested SeasonCreator reads them back in
 * that same order and hands them to the full constructor, whose parameter order differs. Episodes
 * are Program objects and are parcelled through Program's own writeToParcel and CREATOR. equals,
 * hashCode and toString cover every field, so two seasons are equal only when all their values,
 * lists included, match.
 */
package app.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.tv.tclchannel.network.model.livetv.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class Season implements Parcelable {
    /**
     * Android finds a Parcelable's creator through this public static field named CREATOR; it
     * rebuilds a Season from a parcel that writeToParcel wrote.
     */
    public static final Parcelable.Creator<Season> CREATOR = new SeasonCreator();

    @SerializedName("id")
    public final String id;

    @SerializedName("origin_id")
    public final String originId;

    @SerializedName("title")
    public final String title;

    @SerializedName("trailer")
    public final String trailer;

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

    @SerializedName("release_year")
    public final String releaseYear;

    @SerializedName("is_pay")
    public final String isPay;

    @SerializedName("directors")
    public final List<String> directors;

    @SerializedName("actors")
    public final List<String> actors;

    /**
     * Boxed so that a missing number can be null; writeToParcel marks that case with a lone 0
     * instead of a value.
     */
    @SerializedName("season_number")
    public final Integer seasonNumber;

    @SerializedName("episode_total")
    public final String episodeTotal;

    @SerializedName("update_total")
    public final String updateTotal;

    @SerializedName("schedule_update_time")
    public final String scheduleUpdateTime;

    @SerializedName("series_id")
    public final String seriesId;

    /**
     * Parcelled as a count followed by each Program's own parcel form, not through a generic list
     * writer.
     */
    @SerializedName("episodes")
    public final ArrayList<Program> episodes;

    /**
     * One of six poster strings; the no-arg constructor starts each of them as an empty string
     * rather than null.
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
     * Starts every poster field at "" and episodes at an empty list, and leaves all other fields,
     * seasonNumber included, null, so a Season made here can be parcelled and hashed without
     * meeting a null episodes list.
     */
    public Season() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, "", "", "", "", "", "",
                new ArrayList<>(), null, null, null, null, null);
    }

    /**
     * Assigns each argument to the field of the same name with no copying or checks. seasonNumber
     * comes first and the list parameters come last, an order unlike the field order, and
     * SeasonCreator has to follow it.
     */
    public Season(Integer seasonNumber, String id, String originId, String title, String trailer, String language,
            String desc, String shortDesc, String releaseYear, String isPay, String episodeTotal, String updateTotal,
            String scheduleUpdateTime, String seriesId, String posterVLarge, String posterHLarge, String posterVMedium,
            String posterHMedium, String posterVSmall, String posterHSmall, ArrayList<Program> episodes,
            List<String> genre, List<String> tags, List<String> avaAreas, List<String> directors,
            List<String> actors) {
        this.id = id;
        this.originId = originId;
        this.title = title;
        this.trailer = trailer;
        this.genre = genre;
        this.tags = tags;
        this.language = language;
        this.avaAreas = avaAreas;
        this.desc = desc;
        this.shortDesc = shortDesc;
        this.releaseYear = releaseYear;
        this.isPay = isPay;
        this.directors = directors;
        this.actors = actors;
        this.seasonNumber = seasonNumber;
        this.episodeTotal = episodeTotal;
        this.updateTotal = updateTotal;
        this.scheduleUpdateTime = scheduleUpdateTime;
        this.seriesId = seriesId;
        this.episodes = episodes;
        this.posterVLarge = posterVLarge;
        this.posterHLarge = posterHLarge;
        this.posterVMedium = posterVMedium;
        this.posterHMedium = posterHMedium;
        this.posterVSmall = posterVSmall;
        this.posterHSmall = posterHSmall;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof admits only Season itself and the comparison stays
        // symmetric.
        if (!(o instanceof Season)) {
            return false;
        }
        Season other = (Season) o;
        return Objects.equals(id, other.id)
                && Objects.equals(originId, other.originId)
                && Objects.equals(title, other.title)
                && Objects.equals(trailer, other.trailer)
                && Objects.equals(genre, other.genre)
                && Objects.equals(tags, other.tags)
                && Objects.equals(language, other.language)
                && Objects.equals(avaAreas, other.avaAreas)
                && Objects.equals(desc, other.desc)
                && Objects.equals(shortDesc, other.shortDesc)
                && Objects.equals(releaseYear, other.releaseYear)
                && Objects.equals(isPay, other.isPay)
                && Objects.equals(directors, other.directors)
                && Objects.equals(actors, other.actors)
                && Objects.equals(seasonNumber, other.seasonNumber)
                && Objects.equals(episodeTotal, other.episodeTotal)
                && Objects.equals(updateTotal, other.updateTotal)
                && Objects.equals(scheduleUpdateTime, other.scheduleUpdateTime)
                && Objects.equals(seriesId, other.seriesId)
                && Objects.equals(episodes, other.episodes)
                && Objects.equals(posterVLarge, other.posterVLarge)
                && Objects.equals(posterHLarge, other.posterHLarge)
                && Objects.equals(posterVMedium, other.posterVMedium)
                && Objects.equals(posterHMedium, other.posterHMedium)
                && Objects.equals(posterVSmall, other.posterVSmall)
                && Objects.equals(posterHSmall, other.posterHSmall);
    }

    @Override
    public final int hashCode() {
        int result = Objects.hashCode(id);
        result = result * 31 + Objects.hashCode(originId);
        result = result * 31 + Objects.hashCode(title);
        result = result * 31 + Objects.hashCode(trailer);
        result = result * 31 + Objects.hashCode(genre);
        result = result * 31 + Objects.hashCode(tags);
        result = result * 31 + Objects.hashCode(language);
        result = result * 31 + Objects.hashCode(avaAreas);
        result = result * 31 + Objects.hashCode(desc);
        result = result * 31 + Objects.hashCode(shortDesc);
        result = result * 31 + Objects.hashCode(releaseYear);
        result = result * 31 + Objects.hashCode(isPay);
        result = result * 31 + Objects.hashCode(directors);
        result = result * 31 + Objects.hashCode(actors);
        result = result * 31 + Objects.hashCode(seasonNumber);
        result = result * 31 + Objects.hashCode(episodeTotal);
        result = result * 31 + Objects.hashCode(updateTotal);
        result = result * 31 + Objects.hashCode(scheduleUpdateTime);
        result = result * 31 + Objects.hashCode(seriesId);
        // episodes is dereferenced here rather than passed to Objects.hashCode, so it must be
        // non-null at this point.
        result = result * 31 + episodes.hashCode();
        result = result * 31 + Objects.hashCode(posterVLarge);
        result = result * 31 + Objects.hashCode(posterHLarge);
        result = result * 31 + Objects.hashCode(posterVMedium);
        result = result * 31 + Objects.hashCode(posterHMedium);
        result = result * 31 + Objects.hashCode(posterVSmall);
        result = result * 31 + Objects.hashCode(posterHSmall);
        return result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Season(id=").append(id).append(", originId=").append(originId).append(", title=")
                .append(title).append(", trailer=").append(trailer).append(", genre=").append(genre)
                .append(", tags=").append(tags).append(", language=").append(language).append(", avaAreas=")
                .append(avaAreas).append(", desc=").append(desc).append(", shortDesc=").append(shortDesc)
                .append(", releaseYear=").append(releaseYear).append(", isPay=").append(isPay)
                .append(", directors=").append(directors).append(", actors=").append(actors)
                .append(", seasonNumber=").append(seasonNumber).append(", episodeTotal=").append(episodeTotal)
                .append(", updateTotal=").append(updateTotal).append(", scheduleUpdateTime=")
                .append(scheduleUpdateTime).append(", seriesId=").append(seriesId).append(", episodes=")
                .append(episodes).append(", posterVLarge=").append(posterVLarge).append(", posterHLarge=")
                .append(posterHLarge).append(", posterVMedium=").append(posterVMedium).append(", posterHMedium=")
                .append(posterHMedium).append(", posterVSmall=").append(posterVSmall).append(", posterHSmall=")
                .append(posterHSmall).append(')').toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(originId);
        out.writeString(title);
        out.writeString(trailer);
        out.writeStringList(genre);
        out.writeStringList(tags);
        out.writeString(language);
        out.writeStringList(avaAreas);
        out.writeString(desc);
        out.writeString(shortDesc);
        out.writeString(releaseYear);
        out.writeString(isPay);
        out.writeStringList(directors);
        out.writeStringList(actors);
        // A flag of 1 precedes a present season number; 0 alone stands for none.
        if (seasonNumber == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(seasonNumber);
        }
        out.writeString(episodeTotal);
        out.writeString(updateTotal);
        out.writeString(scheduleUpdateTime);
        out.writeString(seriesId);
        // The count goes first so the reader knows how many Program records follow; two episodes,
        // for example, write 2 and then two Program payloads, each with the same flags.
        out.writeInt(episodes.size());
        for (Program program : episodes) {
            program.writeToParcel(out, flags);
        }
        out.writeString(posterVLarge);
        out.writeString(posterHLarge);
        out.writeString(posterVMedium);
        out.writeString(posterHMedium);
        out.writeString(posterVSmall);
        out.writeString(posterHSmall);
    }

    /**
     * A raw Creator, so createFromParcel and newArray deal in Object; CREATOR exposes it under the
     * Season type.
     */
    public static final class SeasonCreator implements Parcelable.Creator {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            // Each read mirrors a write in writeToParcel one for one; the order of locals here is
            // the parcel order, not the constructor's.
            String id = parcel.readString();
            String originId = parcel.readString();
            String title = parcel.readString();
            String trailer = parcel.readString();
            ArrayList<String> genre = parcel.createStringArrayList();
            ArrayList<String> tags = parcel.createStringArrayList();
            String language = parcel.readString();
            ArrayList<String> avaAreas = parcel.createStringArrayList();
            String desc = parcel.readString();
            String shortDesc = parcel.readString();
            String releaseYear = parcel.readString();
            String isPay = parcel.readString();
            ArrayList<String> directors = parcel.createStringArrayList();
            ArrayList<String> actors = parcel.createStringArrayList();
            // Reads the presence flag and reads the value only when the flag is nonzero: a parcel
            // holding 1 then 5 yields 5, while a lone 0 yields null and consumes nothing more.
            Integer seasonNumber = parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt());
            String episodeTotal = parcel.readString();
            String updateTotal = parcel.readString();
            String scheduleUpdateTime = parcel.readString();
            String seriesId = parcel.readString();
            // Reads back the episode count and builds that many Program objects in order, in a
            // list sized up front to that count.
            int episodeCount = parcel.readInt();
            ArrayList episodes = new ArrayList<>(episodeCount);
            for (int i = 0; i != episodeCount; i++) {
                episodes.add(Program.CREATOR.createFromParcel(parcel));
            }
            String posterVLarge = parcel.readString();
            String posterHLarge = parcel.readString();
            String posterVMedium = parcel.readString();
            String posterHMedium = parcel.readString();
            String posterVSmall = parcel.readString();
            String posterHSmall = parcel.readString();
            // The arguments are reordered to the constructor's signature, seasonNumber first and
            // the lists last; a wrong order here would silently swap strings of the same type.
            return new Season(seasonNumber, id, originId, title, trailer, language, desc, shortDesc, releaseYear,
                    isPay, episodeTotal, updateTotal, scheduleUpdateTime, seriesId, posterVLarge, posterHLarge,
                    posterVMedium, posterHMedium, posterVSmall, posterHSmall, episodes, genre, tags, avaAreas,
                    directors, actors);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Season[size];
        }
    }
}
