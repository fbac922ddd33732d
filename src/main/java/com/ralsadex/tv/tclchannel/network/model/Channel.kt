/*
 * Holds one channel as read from JSON by Gson, with its list of programs, and moves it between
 * Android components through the Parcel methods. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, and any new field has to be added to both at the same
 * position. Several methods change the object in place: updateForApiProgramlistByChannelIds,
 * filterStartTime and createChannelAsProgram all modify the channel itself, and the first one also
 * changes the programs in its list. Ids beginning with "fav" or "rec" mark favourite and
 * recommended copies, and the id helpers add or remove those prefixes.
 */
package com.ralsadex.tv.tclchannel.network.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.cache.StringKey
import com.ralsadex.tv.tclchannel.ui.live.RecommendAdapter
import timber.log.Timber

/**
 * A channel with its program guide, read from JSON and passed between
 * components as a [Parcelable].
 */
data class Channel(
    @SerializedName("id")
    var serverId: String,
    @SerializedName("uiid")
    var id: String? ,

    @SerializedName("bundle_id")
    var bundleId: String ,

    @SerializedName("name")
    var name: String = "",
    @SerializedName("description")
    var description: String? ,
    @SerializedName("logo")
    var logo: String? ,
    @SerializedName("logo_highlight")
    var logoHighlight: String? ,
    @SerializedName("splash_screen")
    var splashScreen: String? ,
    @SerializedName("back_drop")
    val backDrop: String? ,
    @SerializedName("source")
    val source: String ,
    @SerializedName("provider")
    val provider: String? ,
    @SerializedName("programs")
    var programs: MutableList<Program>,
    @SerializedName("drm")
    var drm: Drm? = null,
    @SerializedName("logo_blackwhite")
    var logoBlackwhite: String? ,
    @SerializedName("logo_color")
    var logoColor: String? ,

    @SerializedName("poster_h_background")
    val phBackground: String? ,
    @SerializedName("poster_h_large")
    val phLarge: String? ,
    @SerializedName("poster_h_medium")
    val phMedium: String? ,
    @SerializedName("poster_h_small")
    val phSmall: String? ,
    @SerializedName("poster_v_background")
    val pvBackground: String? ,
    @SerializedName("poster_v_large")
    val pvLarge: String? ,
    @SerializedName("poster_v_medium")
    val pvMedium: String? ,
    @SerializedName("poster_v_small")
    val pvSmall: String? ,

    @SerializedName("genre")
    var genre: List<String> ? ,
    @SerializedName("channel_id")
    var channelId: String? = null,

    @SerializedName("media")
    var media: String? = null,
    @SerializedName("channel_name")
    var chlName: String? = null,
    @SerializedName("isConvertedUrl")
    var isConvertedUrl: Boolean = false,

    @SerializedName("recommendation_type")
    var recommendType: String? = null,

    @SerializedName("poster_type")
    var posterType: String? = null,

    @SerializedName("recommend_poster")
    var recommendPoster: String? = null,

    @SerializedName("prefer_poster")
    var preferPoster: String? = null,

    ) : Parcelable, StringKey {

    companion object {

        /**
         * Builds a minimal channel from a single id, which becomes serverId, id and bundleId
         * alike. A null name becomes "", source and provider become "", and the program and genre
         * lists start empty but can be changed.
         */
        fun createChannel(
            noNullBundleId: String,
            name: String?,
            phSmall: String? ,
            phMedium: String? ,
            phLarge: String? ,
            phBackground: String? ): Channel {
            return Channel(
                serverId = noNullBundleId,
                id = noNullBundleId,
                bundleId = noNullBundleId,
                name = name?:"",
                description = null, logo = null, logoHighlight = null, splashScreen = null,
                backDrop = null, source = "", provider = "",programs = emptyList<Program>().toMutableList(), drm = null,
                logoBlackwhite = null, logoColor = null, phBackground = phBackground, phLarge = phLarge,
                phMedium=phMedium, phSmall = phSmall, pvBackground=null, pvLarge = null, pvMedium = null, pvSmall = null,
                genre = ArrayList()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = object : Parcelable.Creator<Channel> {
            override fun createFromParcel(`in`: Parcel): Channel {
                // The values are read in exactly the order writeToParcel writes them. The non-null
                // reads (serverId, bundleId, name, source) use !!, so a parcel holding null in one
                // of those slots throws here.
                return Channel(
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString()!!,
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString()!!,
                    `in`.readString(),

                    ArrayList<Program>().apply {
                        // Reads the program count that writeToParcel writes first, then rebuilds
                        // that many programs one after another from the same parcel.
                        val count = `in`.readInt()
                        for(i in 0 until count){
                            add(
                                Program.CREATOR.createFromParcel(`in`)
                            )
                        }
                    },

                    if (`in`.readInt() == 0) null else Drm.CREATOR.createFromParcel(`in`),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.createStringArrayList(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readInt() != 0,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString()
                )
            }

            // Gives a new array with every slot null.
            override fun newArray(size: Int): Array<Channel?> {
                return arrayOfNulls(size)
            }
        }

        /*
         * Converts a Channel object to a Program object carrying the channel's
         * name, description, posters and source.
         */
        fun toProgram(channel: Channel): Program {
            // Fills the Program constructor by position. The channel's display name, description,
            // genre, posters, drm, media, source and provider go in, and the remaining slots get
            // empty or null values. createChannelAsProgram then overrides some of these fields.
            return Program(
                "", channel.serverId, channel.bundleId, channel.chlname, 0, null,
                channel.description, "", null, 0L, null, null,
                channel.genre, emptyList(), emptyList(), null, null,
                channel.pvSmall, channel.phSmall, channel.drm, channel.media, null,
                channel.pvBackground, channel.pvLarge, channel.pvMedium,
                channel.phBackground, channel.phLarge, channel.phMedium,
                channel.source, channel.provider, null, null,
                "", false, false, null,
                isConvertedUrl = channel.isConvertedUrl
            )
        }

        /*
         * Whether the id starts with the "rec" prefix, looking only at its first 8 characters.
         */
        fun isRecommend(ch: String?): Boolean {
            // A null id counts as not recommended.
            if(ch==null) { return false }
            val chlid = if(ch.length>8) { ch.substring(0, 8)} else ch
            return chlid.startsWith("rec")
        }
    }

    /*
     * Prefixes "rec" to serverId, or to bundleId when serverId is missing.
     */
    fun createRecommendId(): String {
        // For example, serverId "42" gives "rec42", which isRecommend then accepts.
        return "rec" + (serverId ?: bundleId)
    }

    // Fills the channel from the alternative channelId and chlName fields when they are present,
    // then copies the channel's details into each of its programs. id is filled before the loop so
    // the programs receive the completed id.
    fun updateForApiProgramlistByChannelIds() {
        // 1st, make the source (channel)  more completed
        chlName?.let {
            // A non-null chlName always replaces name, even when name is already set.
            name = it
        }
        channelId?.let {
            serverId = it
        }

        // id keeps its own value and only falls back to channelId when it is null.
        id = id ?: channelId

        // 2nd, make the included (program) more completed
        programs?.forEach {
            // Each program takes the channel's id, bundleId, source, provider and drm, overwriting
            // what it held before.
            updateChlInfoInProgram(it)
            if ( it.genre.isNullOrEmpty() ){
                // A program takes the channel's genre only when its own genre is null or empty.
                it.genre = genre
            }
        }
    }

    // Changes the given program in place. Nothing is copied, so the same Program object is
    // modified wherever else it is referenced.
    fun updateChlInfoInProgram(it: Program) {
        it.channelId = id
        it.bundleId = bundleId
        it.source = source
        it.provider = provider
        it.drm = drm
    }

    /*
     * Whether the last program of the list is the current one.
     */
    fun lastProgramIsCurrent(): Boolean = if (programs.isEmpty()) false else programs.last().isCurrentProgram

    // Gives "" when logoColor is null or empty. A value beginning with "http", which also covers
    // "https", is used as it is, and any other value is treated as a path and prefixed with
    // BASE_POSTER_URL.
    val highLightLogo: String
        get() = if (TextUtils.isEmpty(this.logoColor)) {
            ""
        } else {
            if (logoColor!!.startsWith("http"))  {
                logoColor!!
            } else {
                Constants.BASE_POSTER_URL + this.logoColor
            }
        }

    // copy() on a data class is shallow, so the program list is rebuilt from per-program copies
    // carrying the new channelId. Both id and channelId of the copy are set to the argument, while
    // genre and drm stay shared with the original.
    fun deepCopy(channelId: String?): Channel {
        val copy = copy(id = channelId)
        copy.channelId = channelId
        val copiedProgramList = mutableListOf<Program>()
        copy.programs?.forEach {
            copiedProgramList.add(it.copy(channelId= channelId))
        }
        copy.programs = copiedProgramList
        return copy
    }

    // Leaves this channel unchanged and returns fresh program copies whose channelId is the
    // argument.
    fun deepCopyProgramList(channelId: String): List<Program> {
        val copiedProgramList = mutableListOf<Program>()
        this.programs?.forEach {
            copiedProgramList.add(it.copy(channelId= channelId))
        }
        return copiedProgramList
    }

    /*
     * The program playing right now, or null if there is none.
     */
    val playingProgram: Program?
        get() {
            // One timestamp is taken up front so that every program is tested against the same
            // instant.
            val now = System.currentTimeMillis()
            // Returns the first program in list order for which isPlaying(now) is true, logging
            // each program it checks along the way.
            programs?.forEach { if(it.isPlaying(now)) {
                           Timber.i("is playing true:: " + it.startTime
                                     +",  now:" + now
                                     + " end: " + it.endTime + " " + it.end )
                           return it
                       } else {
                           Timber.i("is playing false: " + it.startTime
                                     + ", " + " now:" + now
                                     + " end: " + it.endTime )
                       }
            }
            return null
        }

    /**
     * interface stable key
     */
    override fun getCacheKey(): String = bundleId

    // 0 means the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

   // Evaluates playingProgram, so it walks the list and logs each program checked.
   fun hasPlayingProgram(): Boolean =  if (playingProgram!=null) true else false

   // True only when preferPoster equals "recommendation" exactly, and a null preferPoster gives
   // false.
   fun isPreferRecommedImage(): Boolean {
        if (preferPoster == null) {
            return false
        } else {
            return if ("recommendation" == preferPoster)
                        true
                   else
                        false
         }
   }

    // Uses recommendPoster only when the recommendation image is preferred and the poster is
    // non-empty. Otherwise it returns logoColor, which may be null.
    val channelRecommendPosterImage: String?
        get() {
           return if (isPreferRecommedImage() && recommendPoster != null && recommendPoster!!.isNotEmpty() )
                   recommendPoster
               else
                   logoColor
        }

   fun isProgramPosterType () : Boolean {
        // When the debug flag in RecommendAdapter is on, every channel is treated as having the
        // program poster type.
        if (RecommendAdapter.DBG_LOAD_IMG) {
            return true
        }
        // A null posterType gives false.
        return posterType?.let { it == "program" } ?: false
    }

   // Gives a short summary for logs, such as "(chl.id='7', bundleId='b7', name='News')".
   fun shortName(): String {
         return "(chl.id='" + id + "', bundleId='" + bundleId + "', name='" + chlname + "')"
   }

    // Throws NullPointerException when id is null.
    val uid: String
        get() = id!!

   // Gives the same value as uid and likewise throws when id is null.
   val chlNum: String
        get() = id!!

   fun notConvertedUrl(): Boolean = !isConvertedUrl

   // Picks the smallest non-empty horizontal poster and falls back to pvSmall, returning "" if
   // both are missing. A result beginning with "http" is kept as it is; anything else is prefixed
   // with BASE_POSTER_URL.
   val smallPoster: String
        get() {
            var url: String = smallestAvailableHorizontalPoster.orEmpty()
            var T: String = ""
            if (url.isNullOrEmpty()) {  // if url is "" or null
                url = this.pvSmall.orEmpty()
                if (url.isNullOrEmpty()) {
                  return ""
                }
            }

            if (url!!.startsWith("http")) T= url else T = Constants.BASE_POSTER_URL + url
            return T
       }

    // Drops the programs before the first one whose endTime is later than startTime. For example,
    // with end times [100, 200, 300] and startTime 150, the index is 1 and the list becomes [200,
    // 300].
    fun filterStartTime(startTime: Long) {
        if (programs.isNullOrEmpty()) {
            Timber.e("programs is null or empty.")
            return
        }
        // If no program ends after startTime, the index stays 0 and the list is kept whole.
        var firstFutureIndex  = 0
        for (i in programs.indices) {
            if (programs.get(i).endTime>startTime) {
                firstFutureIndex = i
                break
            }
        }

        // list from first future (i.e. not the last past)
        programs = if (firstFutureIndex == 0) programs
                   else  programs.subList(firstFutureIndex, programs.size)
    }

    // Lists every field, including the whole program list, so the output can be long.
    override fun toString(): String {
        return "Channel(serverId=$serverId, id=$id, bundleId=$bundleId, name=$name, description=$description, logo=$logo, " +
                "logoHighlight=$logoHighlight, splashScreen=$splashScreen, backDrop=$backDrop, source=$source, provider=$provider, " +
                "programs=$programs, drm=$drm, logoBlackwhite=$logoBlackwhite, logoColor=$logoColor, " +
                "phBackground=$phBackground, phLarge=$phLarge, phMedium=$phMedium, phSmall=$phSmall, pvBackground=$pvBackground," +
                " pvLarge=$pvLarge, pvMedium=$pvMedium, pvSmall=$pvSmall, genre=$genre, channelId=$channelId, media=$media, " +
                "chlName=$chlName, isConvertedUrl=$isConvertedUrl, recommendType=$recommendType, posterType=$posterType, " +
                "recommendPoster=$recommendPoster, preferPoster=" + preferPoster + ")"
    }

    // Turns the channel itself into a program entry and appends it to the channel's own program
    // list. The channel is therefore changed, and the new program is also returned.
    fun createChannelAsProgram():Program {
        val newPgm = Channel.toProgram(this)
        // These assignments override what toProgram set: channelId is set to the channel's id, id
        // to bundleId, and both desc and shortDesc to the description.
        newPgm.channelId = this.id
        newPgm.id = this.bundleId
        newPgm.desc = this.description
        newPgm.shortDesc = this.description
        // the list can still be missing despite its non-null type
        if (this.programs == null) {
            this.programs = ArrayList()
        }
        this.programs.add(newPgm)
        return newPgm
    }

    // Calls updateForApiProgramlistByChannelIds first, which changes this channel and its
    // programs, and then returns a copy. For example, id "123" gives "fav123", while an id that
    // already starts with "fav" is kept. The copy shares its program list with this channel.
    fun createFavChannel(): Channel {
        updateForApiProgramlistByChannelIds()

        return if (!hasFavId()) {
            copy(id = "fav" + this.id)
        } else {
            copy()
        }
    }


    // Gives the same result as isFavId. A null id gives false.
    fun hasFavId() : Boolean {
        this.id?.let {
            if (this.id!!.startsWith("fav")) return true
        }
        return false
    }

    val isFavId: Boolean
        get() {
            id?.let {
                if (it.startsWith("fav"))
                    return true
            }
            return false
        }

    // Strips one "fav" prefix, so "fav123" gives "123". Ids without the prefix, including null,
    // come back unchanged.
    fun getNormalId(): String? {
        if (isFavId) {
            return id?.substring("fav".length)
        } else {
            return id
        }
    }

    // @JvmName gives the getter a different JVM name so it does not clash with getNormalId()
    // above.
    val normalId: String?
        @JvmName("normalIdProp") get() = getNormalId()

    // Uses chlname, which already falls back to chlName, and checks chlName once more when chlname
    // is empty. The result is "" when both are missing.
    fun goodName(): String {
        return if (chlname.isNullOrEmpty() ) {
            if (chlName.isNullOrEmpty()) "" else chlName!!
        } else {
            chlname
        }
    }
    // Prefers name unless it is "", then a non-null chlName, and otherwise gives "".
    val chlname: String
         get() = if (name != "") { name } else if (chlName!=null) { chlName!! } else { "" }


    // Adds the prefix even when id already starts with "fav" or is null, so the results are
    // "favfav1" and "favnull".
    val favId: String
        get() {
            return "fav" + id
        }

    // Checks the horizontal posters from smallest to largest and returns the first non-empty one,
    // or null when all of them are empty.
    val smallestAvailableHorizontalPoster: String?
        get() = when {
                 !phSmall.isNullOrEmpty() -> phSmall
                 !phMedium.isNullOrEmpty() -> phMedium
                 !phLarge.isNullOrEmpty() -> phLarge
                 !phBackground.isNullOrEmpty() -> phBackground
                 else -> null

             }


    // The write order here is the format that createFromParcel reads, and the two have to change
    // together.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(serverId)
        out.writeString(id)
        out.writeString(bundleId)
        out.writeString(name)
        out.writeString(description)
        out.writeString(logo)
        out.writeString(logoHighlight)
        out.writeString(splashScreen)
        out.writeString(backDrop)
        out.writeString(source)
        out.writeString(provider)
        // The count is written before the programs so that the reader knows how many programs
        // follow.
        out.writeInt(programs.size)
        programs.forEach { it.writeToParcel(out, flags) }

        // An int flag, 0 for absent and 1 for present, comes before the drm body, because the
        // reader needs to know whether a Drm follows.
        if(drm == null ) { out.writeInt(0)
        } else { out.writeInt(1);  drm!!.writeToParcel(out, flags) }

        out.writeString(logoBlackwhite)
        out.writeString(logoColor)

        out.writeString(phBackground)
        out.writeString(phLarge)
        out.writeString(phMedium)
        out.writeString(phSmall)
        out.writeString(pvBackground)

        out.writeString(pvLarge)
        out.writeString(pvMedium)
        out.writeString(pvSmall)

        // A null genre is written as a null list, and createStringArrayList reads it back as null.
        out.writeStringList(genre)
        out.writeString(channelId)
        out.writeString(media)
        out.writeString(chlName)
        // The Boolean is written as an int, and the reader treats any non-zero value as true.
        out.writeInt(if (isConvertedUrl) 1 else 0)

        out.writeString(recommendType)
        out.writeString(posterType )
        out.writeString(recommendPoster )
        out.writeString(preferPoster )
    }

    // Combines the same fields that the data class's equals compares, in constructor order, so
    // equal channels give equal hashes. Each step multiplies by 31, and null fields contribute 0.
    override fun hashCode(): Int {
        var result = serverId.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + bundleId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (logo?.hashCode() ?: 0)
        result = 31 * result + (logoHighlight?.hashCode() ?: 0)
        result = 31 * result + (splashScreen?.hashCode() ?: 0)
        result = 31 * result + (backDrop?.hashCode() ?: 0)
        result = 31 * result + source.hashCode()
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + programs.hashCode()
        result = 31 * result + (drm?.hashCode() ?: 0)
        result = 31 * result + (logoBlackwhite?.hashCode() ?: 0)
        result = 31 * result + (logoColor?.hashCode() ?: 0)
        result = 31 * result + (phBackground?.hashCode() ?: 0)
        result = 31 * result + (phLarge?.hashCode() ?: 0)
        result = 31 * result + (phMedium?.hashCode() ?: 0)
        result = 31 * result + (phSmall?.hashCode() ?: 0)
        result = 31 * result + (pvBackground?.hashCode() ?: 0)
        result = 31 * result + (pvLarge?.hashCode() ?: 0)
        result = 31 * result + (pvMedium?.hashCode() ?: 0)
        result = 31 * result + (pvSmall?.hashCode() ?: 0)
        result = 31 * result + (genre?.hashCode() ?: 0)
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (media?.hashCode() ?: 0)
        result = 31 * result + (chlName?.hashCode() ?: 0)
        result = 31 * result + (if (isConvertedUrl) 1 else 0)
        result = 31 * result + (recommendType?.hashCode() ?: 0)
        result = 31 * result + (posterType?.hashCode() ?: 0)
        result = 31 * result + (recommendPoster?.hashCode() ?: 0)
        result = 31 * result + (preferPoster?.hashCode() ?: 0)
        return result
    }
}
