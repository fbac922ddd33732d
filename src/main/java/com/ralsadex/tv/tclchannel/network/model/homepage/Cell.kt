/*
 * Holds one homepage item parsed by Gson from JSON fields. The item may be a live channel, an
 * on-demand program or episode, or a history entry, and the type string together with the non-null
 * ids tells these apart. Companion factories build cells from Channel, Program and
 * HistoryManager.HistoryV2 records, and toProgram and copyFrom carry data back out or merge in
 * fresher values. The Parcelable half writes and reads every field in one fixed order so a cell
 * can be passed in a Parcel. Equality and hashing are keyed on programId whenever it is present,
 * and getLineTitle and getLineId provide the IAbsLine view.
 */
package com.ralsadex.tv.tclchannel.network.model.homepage

import android.os.Parcel
import android.os.Parcelable
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine
import com.google.gson.annotations.SerializedName
import timber.log.Timber

class Cell(
    @SerializedName("ad_breaks")
    var ad_breaks: List<String>? = null,
    @SerializedName("vast_urls")
    var vast_urls: List<String>? = null,
    @SerializedName("channel_id")
    var channelId: String? = null,
    @SerializedName("program_id")
    var programId: String? = null,
    @SerializedName("bundle_id")
    var bundleId: String? = null,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("genre")
    var genre: List<String>? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("short_desc")
    var shortDesc: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("link")
    var link: String? = null,
    @SerializedName("channel_poster_showtype")
    var channelPosterShowtype: String? = null,
    @SerializedName("order")
    var order: Int? = null,
    @SerializedName("source")
    var source: String? = null,
    @SerializedName("provider")
    var provider: String? = null,
    @SerializedName("drm")
    var drm: Drm? = null,
    @SerializedName("poster_v_background")
    var posterVBackground: String? = "",
    @SerializedName("poster_h_background")
    var posterHBackground: String? = "",
    @SerializedName("poster_v_large")
    var posterVLarge: String? = "",
    @SerializedName("poster_h_large")
    var posterHLarge: String? = "",
    @SerializedName("poster_v_medium")
    var posterVMedium: String? = "",
    @SerializedName("poster_h_medium")
    var posterHMedium: String? = "",
    @SerializedName("poster_v_small")
    var posterVSmall: String? = "",
    @SerializedName("poster_h_small")
    var posterHSmall: String? = "",
    @SerializedName("episode_id")
    var episodeId: String? = null,
    @SerializedName("length")
    var length: Long = 0,
    @SerializedName("ideo_qna_ready") var ideoQna: Boolean = false,
    @SerializedName("is_multi_ending") var gameMovie: Boolean = false,
    @SerializedName("number") var episodeNumber: Int = 1,
    @SerializedName("app_episode_title")
    var appEpisodeTitle: String? = null,

    @SerializedName("isConvertedUrl")
    private var isConvertedUrl: Boolean = false

    ) : Parcelable, IAbsLine {

    // True when channelId is neither null nor empty. fromChannel sets channelId from the channel's
    // bundleId, so a channel whose bundleId is empty does not count as a channel here.
    fun isChannel(): Boolean {
        return !channelId.isNullOrEmpty()
    }

    // Applies exactly the same test as isChannel. getLineId calls this one, so changing either
    // method alone makes the two checks disagree.
    fun isChannelCell(): Boolean {
        return !channelId.isNullOrEmpty()
    }

    // An empty episodeId counts as no episode. getLineId depends on this check before it unwraps
    // episodeId with !!.
    fun isSeries(): Boolean {
        return !episodeId.isNullOrEmpty()
    }

    fun isIdeoQna(): Boolean {
        return ideoQna
    }

    // Compares type with the private OLDSERVER_IDEO constant by exact, case-sensitive string
    // equality.
    fun isMockOldeApiIdeo(): Boolean {
        return type == OLDSERVER_IDEO
    }

    // from(HistoryV2) always produces this shape: type "history" with a null link. A history cell
    // that later gets a link from copyFrom stops being offline.
    fun isOffLine(): Boolean {
        return type == "history" && link == null
    }

    // Lists only a subset of the fields. The arrays, posters other than the small ones, and the
    // flags are left out, so two cells that print the same can still differ.
    override fun toString(): String {
        return "Cell(channelId=$channelId, programId=$programId, title=$title, type=$type, source=$source, provider=$provider, episodeId=$episodeId, length=$length) , pvSmall=$posterVSmall, " +
                " phSamll=$posterHSmall,drm=$drm"
    }

    // isConvertedUrl is private but carries a SerializedName, so Gson reads it from JSON; code
    // outside the class reaches it only through this getter, setConvertedUrl and notConvertedUrl.
    fun isConvertedUrl(): Boolean {
        return isConvertedUrl
    }

    fun setConvertedUrl(isConvertedUrl: Boolean) {
        this.isConvertedUrl = isConvertedUrl
    }

    fun notConvertedUrl(): Boolean {
        return !isConvertedUrl
    }

    // Returns 0 because nothing written to the parcel is a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // The write order here is the read order in Creator.createFromParcel. Adding, removing or
    // reordering a field on one side only shifts every later value and corrupts the cell that is
    // read back.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeStringList(ad_breaks)
        out.writeStringList(vast_urls)
        out.writeString(channelId)
        out.writeString(programId)
        out.writeString(bundleId)
        out.writeString(title)
        out.writeStringList(genre)
        out.writeString(description)
        out.writeString(shortDesc)
        out.writeString(type)
        out.writeString(link)
        out.writeString(channelPosterShowtype)
        // Nullable values are written as a presence flag and then the value. For example, order 5
        // writes 1 and then 5, while a null order writes only 0, and the reader looks at the flag
        // before it reads anything more.
        if (order == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(order!!)
        }
        out.writeString(source)
        out.writeString(provider)
        if (drm == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Drm writes its own fields inline after the flag, and Drm.CREATOR reads them back at
            // the same position.
            drm!!.writeToParcel(out, flags)
        }
        out.writeString(posterVBackground)
        out.writeString(posterHBackground)
        out.writeString(posterVLarge)
        out.writeString(posterHLarge)
        out.writeString(posterVMedium)
        out.writeString(posterHMedium)
        out.writeString(posterVSmall)
        out.writeString(posterHSmall)
        out.writeString(episodeId)
        out.writeLong(length)
        // Each Boolean travels as an Int, 1 or 0, and the reader turns any non-zero value back
        // into true.
        out.writeInt(if (ideoQna) 0x1 else 0x0)
        out.writeInt(if (gameMovie) 0x1 else 0x0)
        out.writeInt(episodeNumber)
        out.writeString(appEpisodeTitle)
        out.writeInt(if (isConvertedUrl) 0x1 else 0x0)
    }

    companion object {
        private const val OLDSERVER_IDEO: String = "test-ideo"
        private const val SOURCE_IDEO: String = "Ideo"

        /**
         * JvmField exposes CREATOR as the static field that the Android Parcelable machinery looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Cell> = Creator()

        /**
         * The channel's bundleId fills channelId, bundleId and programId, so equals and hashCode
         * for these cells are keyed on the bundleId. order, episodeId and the episode data keep
         * their defaults.
         */
        fun fromChannel(p: Channel): Cell {
            return Cell().apply {
                channelId = p.bundleId
                bundleId = p.bundleId
                programId = p.bundleId
                title = p.chlname
                description = p.description
                type = "channel"
                channelPosterShowtype = "channel"
                drm = p.drm
                link = p.media
                source = p.source
                provider = p.provider

                posterHBackground = p.phBackground
                posterVBackground = p.pvBackground
                posterHLarge = p.phLarge
                posterVLarge = p.pvLarge
                posterHMedium = p.phMedium
                posterVMedium = p.pvMedium
                posterHSmall = p.phSmall
                posterVSmall = p.pvSmall
                genre = p.genre
                isConvertedUrl = p.isConvertedUrl
            }
        }

        /**
         * Only programId and title are filled from the history record. Setting type to "history"
         * and link to null makes isOffLine true for the result.
         */
        fun from(p: HistoryManager.HistoryV2): Cell {
            return Cell().apply {
                programId = p.id
                title = p.n
                description = ""

                type = "history"
                link = null
            }
        }

        /**
         * Logs the program and then maps its fields. bundleId and channelPosterShowtype stay null
         * for non-channel programs, and appEpisodeTitle and isConvertedUrl keep their defaults.
         */
        fun fromProgram(p: Program): Cell {
            Timber.d("from program: $p")
            return Cell().apply {
                episodeId = p.episodeId
                channelId = p.channelId
                programId = p.bundleId
                length = p.length
                // An empty genre list from the program is skipped, so the cell's genre stays null
                // instead of becoming an empty list.
                if (p.genre != null && p.genre!!.isNotEmpty()) {
                    genre = p.genre
                }
                description = p.desc
                shortDesc = p.shortDesc
                // The title is copied the same way in both branches. Only type, and
                // channelPosterShowtype for channels, depend on p.isChannel().
                if (!p.isChannel()) {
                    type = "avod"
                    title = p.title
                } else {
                    type = "channel"
                    title = p.title
                    channelPosterShowtype = "channel"
                }
                ad_breaks = p.ad_breaks
                vast_urls = p.vast_urls
                drm = p.drm
                link = p.media
                source = p.source
                provider = p.provider

                posterHBackground = p.phBackground
                posterVBackground = p.pvBackground
                posterHLarge = p.phLarge
                posterVLarge = p.pvLarge
                posterHMedium = p.phMedium
                posterVMedium = p.pvMedium
                posterHSmall = p.phSmall
                posterVSmall = p.pvSmall

                ideoQna = p.ideoQna
                gameMovie = p.gameMovie
                episodeNumber = p.episodeNumber
            }
        }

        /**
         * Reverses fromProgram: programId goes back into bundleId, with null becoming "", and
         * channelName also receives programId. The nulls fill the Program arguments that have no
         * default. order, the cell's bundleId and channelPosterShowtype are not carried over.
         */
        fun toProgram(cell: Cell): Program {
            // Named arguments are evaluated in the order written, and none of them has side
            // effects, so their order here has no effect.
            return Program(
                bundleId = cell.programId ?: "",
                channelId = cell.channelId,
                channelName = cell.programId,
                title = cell.title,
                episodeNumber = cell.episodeNumber,
                CategoryId = null,
                desc = cell.description,
                shortDesc = cell.shortDesc,
                date_publish = null,
                length = cell.length,
                rating = null,
                language = null,
                genre = cell.genre,
                ad_breaks = cell.ad_breaks,
                vast_urls = cell.vast_urls,
                start = null,
                end = null,
                pvSmall = cell.posterVSmall,
                phSmall = cell.posterHSmall,
                drm = cell.drm,
                media = cell.link,
                series_id = null,
                pvBackground = cell.posterVBackground,
                pvLarge = cell.posterVLarge,
                pvMedium = cell.posterVMedium,
                phBackground = cell.posterHBackground,
                phLarge = cell.posterHLarge,
                phMedium = cell.posterHMedium,
                source = cell.source,
                provider = cell.provider,
                banner = null,
                episodeId = cell.episodeId,
                type = cell.type,
                ideoQna = cell.ideoQna,
                gameMovie = cell.gameMovie,
                appEpisodeTitle = cell.appEpisodeTitle,
                isConvertedUrl = cell.isConvertedUrl()
            )
        }

        /**
         * Null-tolerant form of the member isIdeoQna: a missing cell counts as not QnA-ready.
         */
        fun isIdeoQna(cell: Cell?): Boolean {
            if (cell == null) return false
            return cell.isIdeoQna()
        }

        /**
         * Merges playback data from other into cell in place. A null other leaves cell untouched.
         * link, length, episodeId and appEpisodeTitle are overwritten even with null, but drm is
         * kept when other has none. For example, if other has a null drm and link "x", cell keeps
         * its old drm and gets link "x".
         */
        fun copyFrom(cell: Cell, other: Cell?, useEpisodeTitle: Boolean = false) {
            if (other == null) return
            if (useEpisodeTitle) {
                // With useEpisodeTitle set, the title becomes other's episode title, or other's
                // plain title when that is null. Without it, the title is left alone.
                cell.title = other.appEpisodeTitle ?: other.title
            }
            cell.appEpisodeTitle = other.appEpisodeTitle
            cell.length = other.length
            cell.link = other.link
            if (other.drm != null) {
                cell.drm = other.drm
            }
            cell.episodeId = other.episodeId
        }
    }

    // Reads the fields back in writeToParcel's order. Kotlin evaluates the named arguments in the
    // order they are written here, so this list must follow the write sequence exactly.
    class Creator : Parcelable.Creator<Cell> {
        override fun createFromParcel(parcel: Parcel): Cell {
            return Cell(
                ad_breaks = parcel.createStringArrayList(),
                vast_urls = parcel.createStringArrayList(),
                channelId = parcel.readString(),
                programId = parcel.readString(),
                bundleId = parcel.readString(),
                title = parcel.readString(),
                genre = parcel.createStringArrayList(),
                description = parcel.readString(),
                shortDesc = parcel.readString(),
                type = parcel.readString(),
                link = parcel.readString(),
                channelPosterShowtype = parcel.readString(),
                order = if (parcel.readInt() == 0) null else parcel.readInt(),
                source = parcel.readString(),
                provider = parcel.readString(),
                drm = if (parcel.readInt() == 0) null else Drm.CREATOR.createFromParcel(parcel),
                posterVBackground = parcel.readString(),
                posterHBackground = parcel.readString(),
                posterVLarge = parcel.readString(),
                posterHLarge = parcel.readString(),
                posterVMedium = parcel.readString(),
                posterHMedium = parcel.readString(),
                posterVSmall = parcel.readString(),
                posterHSmall = parcel.readString(),
                episodeId = parcel.readString(),
                length = parcel.readLong(),
                ideoQna = parcel.readInt() != 0,
                gameMovie = parcel.readInt() != 0,
                episodeNumber = parcel.readInt(),
                appEpisodeTitle = parcel.readString(),
                isConvertedUrl = parcel.readInt() != 0
            )
        }

        /**
         * Returns an array of nulls for the Parcelable framework to fill in.
         */
        override fun newArray(size: Int): Array<Cell?> {
            return arrayOfNulls(size)
        }
    }

    override fun hashCode(): Int {
        // Matches equals: cells with a program id hash by that id only.
        programId?.let { return it.hashCode() }
        // This full hash runs only when programId is null, so the programId term below always adds
        // 0. Every field is a var, so changing programId, or any field of a cell without one,
        // alters the hash of a cell already stored in a hash-based set or map.
        var result = ad_breaks?.hashCode() ?: 0
        result = 31 * result + (vast_urls?.hashCode() ?: 0)
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (programId?.hashCode() ?: 0)
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (genre?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (shortDesc?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (link?.hashCode() ?: 0)
        result = 31 * result + (channelPosterShowtype?.hashCode() ?: 0)
        result = 31 * result + (order?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + (drm?.hashCode() ?: 0)
        result = 31 * result + (posterVBackground?.hashCode() ?: 0)
        result = 31 * result + (posterHBackground?.hashCode() ?: 0)
        result = 31 * result + (posterVLarge?.hashCode() ?: 0)
        result = 31 * result + (posterHLarge?.hashCode() ?: 0)
        result = 31 * result + (posterVMedium?.hashCode() ?: 0)
        result = 31 * result + (posterHMedium?.hashCode() ?: 0)
        result = 31 * result + (posterVSmall?.hashCode() ?: 0)
        result = 31 * result + (posterHSmall?.hashCode() ?: 0)
        result = 31 * result + (episodeId?.hashCode() ?: 0)
        result = 31 * result + length.hashCode()
        result = 31 * result + (if (ideoQna) 1 else 0)
        result = 31 * result + (if (gameMovie) 1 else 0)
        result = 31 * result + episodeNumber
        result = 31 * result + (appEpisodeTitle?.hashCode() ?: 0)
        result = 31 * result + (if (isConvertedUrl) 1 else 0)
        return result
    }

    // A null title shows as "Unknown" in line views.
    override fun getLineTitle(): String {
        return title ?: "Unknown"
    }

    // Id precedence is bundleId for channel cells, then episodeId for series, then programId, then
    // "-1". A channel cell without a bundleId falls back to programId, then "-1".
    override fun getLineId(): String {
        // Worked example: a cell from fromProgram for a channel has channelId "c1" and a null
        // bundleId. With programId "p1" its line id is "p1", and with a null programId it is "-1".
        val id = if (isChannelCell()) {
            bundleId ?: programId ?: "-1"
        } else {
            if (isSeries()) {
                // Safe to unwrap: isSeries has just confirmed episodeId is non-null and non-empty.
                episodeId!!
            } else {
                programId ?: "-1"
            }
        }
        return id
    }

    // Cells that both carry a program id are compared by that id only
    override fun equals(other: Any?): Boolean {
        if (other !is Cell) return false
        // Logs on every comparison, including each collection lookup that calls equals.
        Timber.d("other == null ?: other:$other")
        val otherProgId = other.programId
        if (programId != null && otherProgId != null) {
            // Case-sensitive, so "ABC" and "abc" are different cells even though hashCode uses the
            // same ids.
            return programId.equals(otherProgId, false)
        }
        // If either cell lacks a programId, this falls back to identity, so two separate cells
        // without program ids are never equal. This keeps it consistent with the full-field
        // hashCode.
        return super.equals(other)
    }
}
