/*
 * Program holds one guide entry or on-demand item, filled by Gson from the server's JSON, and
 * serves as a cache entry keyed by its bundle id. The start and end strings are parsed on demand
 * through ProgramGuideUtil into cached longs, and the current-program checks compare these with
 * System.currentTimeMillis. The poster helpers try the smallest non-empty image first, and
 * updateProgramImage fills in missing posters from another instance. Parceling is positional:
 * writeToParcel and Creator.createFromParcel must list the fields in the same order, so a new
 * field has to be added to both at the same position.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv

import android.os.Parcel
import android.os.Parcelable

import timber.log.Timber

import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.ui.cache.StringKey
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil

import com.google.gson.annotations.SerializedName

/**
 * Program schedule.
 */
data class Program(
    // Program id.
    @SerializedName("id") var id: String = "",

    // Channel id.
    @SerializedName("channel_id") var channelId: String?,

    // Bundle id, used as the cache key.
    @SerializedName("bundle_id")
    var bundleId: String?,

    // Program title.
    @SerializedName("title") var title: String?,

    // Episode number.
    @SerializedName("number") var episodeNumber: Int,

    // Program category id.
    @SerializedName("category_id") private var CategoryId: String?,

    // Program description.
    @SerializedName("desc") var desc: String?,

    // Program description.
    @SerializedName("short_desc") var shortDesc: String?,

    // Program date published.
    @SerializedName("date_publish") private val date_publish: String?,

    // Program length
    @SerializedName("length") var length: Long,

    // TV-rating.
    @SerializedName("rating") var rating: String?,

    // Program language.
    @SerializedName("language") var language: String?,

    // Program genre.
    @SerializedName("genre") var genre: List<String>?,

    @SerializedName("ad_breaks")
    val ad_breaks: List<String>?,

    @SerializedName("vast_urls")
    var vast_urls: List<String>?,

    // Start time as returned by the server
    @SerializedName("start") var start: String?,

    @SerializedName("end") var end: String?,

    @SerializedName("poster_v_small") var pvSmall: String?,

    @SerializedName("poster_h_small") var phSmall: String?,

    @SerializedName("drm") var drm: Drm? = null,

    @SerializedName("media") var media: String? = "",

    @SerializedName("series_id") var series_id: String?,

    @SerializedName("poster_v_background") var pvBackground: String? = "",

    @SerializedName("poster_v_large") var pvLarge: String? = "",

    @SerializedName("poster_v_medium") var pvMedium: String? = "",

    @SerializedName("poster_h_background") var phBackground: String? = "",

    @SerializedName("poster_h_large") var phLarge: String? = "",

    @SerializedName("poster_h_medium") var phMedium: String? = "",

    @SerializedName("source") var source: String?,

    @SerializedName("provider") var provider: String?,

    @SerializedName("banner") var banner: String?,

    @SerializedName("episode_id") var episodeId: String? = null,

    // e.g. avod or channel
    @SerializedName("type") var type: String? = null,

    @SerializedName("ideo_qna_ready") var ideoQna: Boolean = false,

    @SerializedName("is_multi_ending") var gameMovie: Boolean = false,

    @SerializedName("app_episode_title") var appEpisodeTitle: String? = null,

    @SerializedName("channel_name") var channelName: String? = null,

    @SerializedName("isConvertedUrl") var isConvertedUrl: Boolean = false,

    @SerializedName("recommend_poster") var recommendPoster: String? = null

) : Parcelable, StringKey {

    // Used as the StringKey cache key. A null bundleId is logged and mapped to the fixed key
    // "null-bid", so every program without a bundle id shares that one key.
    override fun getCacheKey(): String {
        if (bundleId == null) {
            Timber.e("cache key is null.   ${this.toShortString()}")
            return "null-bid"
        }
        return bundleId!!
    }

    fun isIdeoQna() = ideoQna

    // The @JvmName is needed because this getter would otherwise compile to isIdeoQna(), the same
    // JVM signature as the function above; the same holds for the other renamed property
    // accessors.
    val isIdeoQna: Boolean
        @JvmName("isIdeoQnaProp") get() = isIdeoQna()

    fun isGameMovie() = gameMovie

    val isGameMovie: Boolean
        @JvmName("isGameMovieProp") get() = isGameMovie()

    fun getProgram() = this

    // This is a body property, so it is not part of the data class's equals, copy or parcel data.
    // Both -1 and 0 count as "not parsed yet", so a parse that returns either value is repeated on
    // every read.
    var startTime: Long = -1
        get() {
            if (field == -1L || field == 0L) {
                field = ProgramGuideUtil.parseServerTime(start)
            }
            return field
        }

    // Never null, because it goes through name, which maps a null title to "".
    fun getDisplayTitle() = name

    val displayTitle: String
        @JvmName("displayTitleProp") get() = getDisplayTitle()


    // Cached the same way as startTime, but parsed from the end string.
    var endTime: Long = -1
        get() {
            if (field == -1L || field == 0L) {
                field = ProgramGuideUtil.parseServerTime(end)
            }
            return field
        }

    val name: String
        get() = if (title == null) {
            ""
        } else {
            title!!
        }

    // Returns the raw type, for example "avod" or "channel", or "" when it is unset.
    fun getPromptType(): String {
        if (type == null) return ""
        return type!!
    }

    // Returns the first non-null, non-empty URL in the order small, medium, large, background. For
    // example, pvSmall "" and pvMedium "m.jpg" give "m.jpg". If all four are null or empty, the
    // result is null.
    fun getSmallestAvailableVerticalPoster(): String? {
        if (!pvSmall.isNullOrEmpty()) {
            return pvSmall
        } else if (!pvMedium.isNullOrEmpty()) {
            return pvMedium
        } else if (!pvLarge.isNullOrEmpty()) {
            return pvLarge
        } else if (!pvBackground.isNullOrEmpty()) {
            return pvBackground
        }
        return null
    }

    // Uses the same fallback order as the vertical version, but over the horizontal poster fields.
    fun getSmallestAvailableHorizontalPoster(): String? {
        if (!phSmall.isNullOrEmpty()) {
            return phSmall
        } else if (!phMedium.isNullOrEmpty()) {
            return phMedium
        } else if (!phLarge.isNullOrEmpty()) {
            return phLarge
        } else if (!phBackground.isNullOrEmpty()) {
            return phBackground
        }
        return null
    }

    // A non-empty channelId is enough, so an "avod" item that carries a channel id also counts as
    // a channel, and isVod and isChannel can both be true.
    fun isChannel() = !channelId.isNullOrEmpty() || type == "channel"

    val isChannel: Boolean
        @JvmName("isChannelProp") get() = isChannel()

    // Tries recommendPoster only when needCheckRecommendPoster is true. A null or empty result
    // falls back to this program's smallest horizontal poster and then to the channel's. For
    // example, flag false, phSmall null and phMedium "b" give "b". The result can still be null or
    // empty if the channel has no poster.
    fun getRecommendImage(needCheckRecommendPoster: Boolean, channel: Channel): String? {
        val poster = when {
            needCheckRecommendPoster -> recommendPoster
            else -> null
        }.takeIf { !it.isNullOrEmpty() } ?: getSmallestAvailableHorizontalPoster()
        return poster.takeIf { !it.isNullOrEmpty() } ?: channel.smallestAvailableHorizontalPoster
    }

    fun isVod(): Boolean {
        return type == "avod"
    }

    // Either id on its own makes this a series item.
    fun isSeries(): Boolean {
        return !series_id.isNullOrEmpty() || !episodeId.isNullOrEmpty()
    }

    val isSeries: Boolean
        @JvmName("isSeriesProp") get() = isSeries()

    fun notConvertedUrl() = !isConvertedUrl

    // Reads and writes the same flag as isConvertedUrl. The setter is renamed because both
    // properties would otherwise generate setConvertedUrl.
    var convertedUrl: Boolean
        get() = isConvertedUrl
        @JvmName("setConvertedUrlProp") set(value) { isConvertedUrl = value }

    // Replaces the generated data-class toString with a short subset of fields for logging.
    override fun toString(): String {
        return "Program(id='$id', bundleId=$bundleId, title=$title, length=$length, " +
            "series_id=$series_id, source=$source, episodeId=$episodeId), pvsmall=$pvSmall"
    }

    fun toShortString(): String {
        return "Program(id=$id, channelId=$channelId, title=$title, start=$start, end=$end, " +
            "bundleId:$bundleId)"
    }

    // The range includes both ends and triggers the lazy parse of both times. If endTime is below
    // startTime, the range is empty and the result is false.
    val isCurrentProgram: Boolean
        get() {
            val now = System.currentTimeMillis()
            return now in startTime..endTime
        }

    val isCurrentPlaying: Boolean
        get() = isCurrentProgram

    // Applies the same inclusive test as isCurrentProgram, but to the instant passed in instead of
    // the current clock.
    fun isPlaying(now: Long): Boolean {
        return now in startTime..endTime
    }

    // Field order here defines the parcel layout read back by Creator. Lists go through
    // writeStringList, which Creator reads with createStringArrayList.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(channelId)
        parcel.writeString(bundleId)
        parcel.writeString(title)
        parcel.writeInt(episodeNumber)
        parcel.writeString(CategoryId)
        parcel.writeString(desc)
        parcel.writeString(shortDesc)
        parcel.writeString(date_publish)
        parcel.writeLong(length)
        parcel.writeString(rating)
        parcel.writeString(language)
        parcel.writeStringList(genre)
        parcel.writeStringList(ad_breaks)
        parcel.writeStringList(vast_urls)
        parcel.writeString(start)
        parcel.writeString(end)
        parcel.writeString(pvSmall)
        parcel.writeString(phSmall)
        // An int marker comes before the optional Drm: 0 means null, and 1 means Drm's own parcel
        // data follows.
        if (drm == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            drm!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(media)
        parcel.writeString(series_id)
        parcel.writeString(pvBackground)
        parcel.writeString(pvLarge)
        parcel.writeString(pvMedium)
        parcel.writeString(phBackground)
        parcel.writeString(phLarge)
        parcel.writeString(phMedium)
        parcel.writeString(source)
        parcel.writeString(provider)
        parcel.writeString(banner)
        parcel.writeString(episodeId)
        parcel.writeString(type)
        // Booleans are stored as 1 or 0 and read back with a != 0 test.
        parcel.writeInt(if (ideoQna) 1 else 0)
        parcel.writeInt(if (gameMovie) 1 else 0)
        parcel.writeString(appEpisodeTitle)
        parcel.writeString(channelName)
        parcel.writeInt(if (isConvertedUrl) 1 else 0)
        parcel.writeString(recommendPoster)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Program> {
        /**
         * Arguments are passed by position, mirroring the write order in writeToParcel. Since id
         * is a non-null String, it is always written, which is why its read can be asserted
         * non-null. startTime and endTime are not carried over and are parsed again on first
         * access.
         */
        override fun createFromParcel(parcel: Parcel): Program {
            return Program(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Drm.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString()
            )
        }

        /**
         * Supplies the typed array that Android's Parcelable machinery asks for when unparceling
         * arrays.
         */
        override fun newArray(size: Int): Array<Program?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Program> = Creator()

        /**
         * Copies only five poster fields, and only where cur's value is null or empty; the other
         * poster fields stay untouched. A null newProgram does nothing, and a null or empty value
         * on newProgram simply replaces an empty one.
         */
        fun updateProgramImage(cur: Program, newProgram: Program?) {
            if (newProgram == null) return
            if (cur.phLarge.isNullOrEmpty()) cur.phLarge = newProgram.phLarge
            if (cur.phSmall.isNullOrEmpty()) cur.phSmall = newProgram.phSmall
            if (cur.pvSmall.isNullOrEmpty()) cur.pvSmall = newProgram.pvSmall
            if (cur.pvMedium.isNullOrEmpty()) cur.pvMedium = newProgram.pvMedium
            if (cur.phMedium.isNullOrEmpty()) cur.phMedium = newProgram.phMedium
        }
    }
}
