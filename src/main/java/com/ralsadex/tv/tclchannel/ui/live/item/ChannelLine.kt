/*
 * Wraps one row of the live guide: a category header, a channel row (normal, local or recommend
 * v2) or a prompt program, tagged by an integer type. The type decides how the untyped data and
 * programs fields are cast, so most accessors switch on it, and a type that does not match the
 * stored object throws ClassCastException. Rows are matched by type, line id and bundle id through
 * isSameId.
 */
package com.ralsadex.tv.tclchannel.ui.live.item

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.live.UICategoryItem

/**
 * data holds a UICategoryItem for TYPE_CATE, a Channel for the three channel types and a Program
 * for TYPE_PROMPT; programs holds the channel's program list, or for a prompt the Channel it came
 * from.
 */
class ChannelLine(
    val cate: UICategoryItem,
    val type: Int,
    private val data: Any,
    private val programs: Any? = null
) : IAbsLine {

    val category: UICategoryItem
        get() = cate

    /**
     * A prompt uses its source channel's id when programs is a Channel, otherwise the program's
     * bundleId; unknown types read data as a Program id. Each !! throws if that id is null.
     */
    override fun getLineId(): String {
        return when (type) {
            TYPE_CATE -> (data as UICategoryItem).id
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).id!!
            TYPE_PROMPT -> {
                if (programs is Channel) {
                    programs.id!!
                } else {
                    (data as Program).bundleId!!
                }
            }
            else -> (data as Program).id
        }
    }

    /**
     * Null for category and prompt rows, so callers must handle a missing Channel.
     */
    val channel: Channel? get() {
        return when (type) {
            TYPE_CHANNEL -> data as Channel
            TYPE_LOCAL_CHANNEL -> data as Channel
            TYPE_RECOMMEND_V2 -> data as Channel
            else -> null
        }
    }

    fun getPictureHM(): String? {
        return when (type) {
            TYPE_CATE -> ""
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).phMedium
            TYPE_PROMPT -> (data as Program).phMedium
            else -> ""
        }
    }

    /**
     * A null or empty list yields a new empty ArrayList; otherwise the stored list itself is
     * returned through an unchecked cast, so a caller's changes to it reach this row.
     */
    fun getPrograms(): List<Program> {
        return when (type) {
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> {
                if (programs == null) {
                    Timber.i("get program for channeL: ${channel?.shortName()}")
                    arrayListOf()
                } else if (programs is List<*> && programs.isEmpty()) {
                    arrayListOf()
                } else {
                    programs as MutableList<Program>
                }
            }

            // Returns the source channel's programs, or an empty list when programs is not a
            // Channel or its list is null.
            TYPE_PROMPT -> {  //expand prompt from channel...
                (programs as? Channel)?.programs ?: arrayListOf()
            }

            else -> arrayListOf()
        }
    }

    //get item bundle ID
    val itemBundleId: String get() {
        // Category rows reuse the category id, so their line id and bundle id agree; prompt rows
        // throw if the program has no bundleId.
        return when (type) {
            TYPE_CATE -> {
                return (data as UICategoryItem).id
            }

            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).bundleId
            TYPE_PROMPT -> {
                (data as Program).bundleId!!
            }

            else -> (data as Program).id
        }
    }

    /**
     * Reads itemBundleId, so it throws for a prompt row whose program lacks a bundleId.
     */
    fun isSameBundleId(bundleId: String): Boolean {
        return bundleId == itemBundleId
    }

    val source: String? get() {
        return when (type) {
            TYPE_CATE -> ""
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).source
            TYPE_PROMPT -> (data as Program).source
            else -> ""
        }
    }

    val drm: Drm? get() {
        return when (type) {
            TYPE_CATE -> null
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).drm
            TYPE_PROMPT -> (data as Program).drm
            else -> null
        }
    }

    /**
     * Only TYPE_CHANNEL rows count; local and recommend v2 channels give false even with a fav id.
     */
    val isFav: Boolean get() {
        return type == TYPE_CHANNEL && channel?.hasFavId() == true
    }

    /**
     * True only for a normal channel row with no fav id and a non-empty recommendType.
     */
    val isRecommendAndNotFavChannel: Boolean get() {
        if (type != TYPE_CHANNEL) {
            return false
        }
        val channel = this.channel ?: return false
        return !channel.hasFavId() && !channel.recommendType.isNullOrEmpty()
    }

    /**
     * Not the negation of isFav: category, prompt, local and recommend v2 rows return false from
     * both.
     */
    fun isNotFavChannelLine(): Boolean {
        return type == TYPE_CHANNEL && channel?.hasFavId() == false
    }

    override fun getLineTitle(): String {
        return when (type) {
            TYPE_CATE -> (data as UICategoryItem).name
            TYPE_CHANNEL -> (data as Channel).chlname
            TYPE_LOCAL_CHANNEL -> (data as Channel).chlname
            TYPE_RECOMMEND_V2 -> (data as Channel).chlname
            // A prompt without a title shows Unknown-REC; an unknown type shows Unknown plus its
            // number, e.g. Unknown15 for type 15.
            TYPE_PROMPT -> (data as Program).title ?: "Unknown-REC"
            else -> "Unknown$type"
        }
    }

    // 获取 prompt
    val prompt: Program? get() {
        return when (type) {
            TYPE_PROMPT -> (data as Program)
            else -> null
        }
    }

    // 是否为推荐 v2 类型
    val isRecommendV2Row: Boolean get() {
        return type == TYPE_RECOMMEND_V2
    }

    fun shortName(): String {
        return when (type) {
            TYPE_CATE -> (data as UICategoryItem).name
            TYPE_CHANNEL, TYPE_LOCAL_CHANNEL, TYPE_RECOMMEND_V2 -> (data as Channel).shortName()
            TYPE_PROMPT -> (data as Program).toShortString()
            else -> (data as Program).toShortString()
        }
    }

    companion object {

        /**
         * Plain int codes; any other value falls into the else branches, which treat data as a
         * Program.
         */
        const val TYPE_CATE = 10
        const val TYPE_CHANNEL = 11
        const val TYPE_PROMPT = 12
        const val TYPE_LOCAL_CHANNEL = 13
        const val TYPE_RECOMMEND_V2 = 14
        /**
         * A header row carries the category both as cate and as data, and has no programs.
         */
        fun cateLine(uiCategoryItem: UICategoryItem): ChannelLine {
            return ChannelLine(uiCategoryItem, TYPE_CATE, uiCategoryItem)
        }

        fun isSameId(line: ChannelLine?, line2: ChannelLine?): Boolean {
            // Two nulls or equal rows match at once; otherwise type, line id and bundle id must
            // all agree, and a single null side gives false because its null type differs from the
            // other's int.
            return line == line2 || (line?.type == line2?.type && line?.getLineId() == line2?.getLineId() && line?.itemBundleId == line2?.itemBundleId)
        }
    }

}
