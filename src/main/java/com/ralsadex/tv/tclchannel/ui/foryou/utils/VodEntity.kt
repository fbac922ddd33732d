/*
 * Loads one VOD program's details and, for a series, its TvSeries, then publishes the outcome
 * through the vodProgram LiveData and any recommendations through recommendList. The constructor
 * starts the detail request. A valid series program goes to VodSeriesManager first, and either
 * kind of program may pass through getRecommend before vodProgram is finally set. The failure
 * paths shown set VodProgram(null, null) and plug the netMonitor out. Season and episode indices
 * stay unresolved until first read, are then matched from HistoryManager's saved season and
 * episode numbers against tvSeri, and are moved by the next/previous and setter methods.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils

import androidx.lifecycle.MutableLiveData
import app.tv.Season
import app.tv.TvSeries
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.ApiException
import com.ralsadex.tv.tclchannel.network.okretro.DataCallback
import com.ralsadex.tv.tclchannel.network.okretro.IMonitor
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import com.ralsadex.tv.tclchannel.ui.cache.VodSeriesManager
import com.google.gson.Gson
import timber.log.Timber

/**
 * Construction fires the network request at once, so callers learn of completion only by observing
 * vodProgram. isNeedRequestRecommend is checked only on the series path; non-series programs
 * always request recommendations.
 */
class VodEntity(
    id: String,
    private val programIndexInfo: String? = null,
    val netMonitor: IMonitor? = null,
    isNeedRequestRecommend: Boolean = true
) : ProgramEntity() {
    val vodProgram = MutableLiveData<VodProgram>()
    val recommendList = MutableLiveData<List<Program>>()
    /**
     * -1 means unresolved. The first read through getSeasonIndex or getEpisodeIndex fills both
     * fields from history, but only once tvSeri has seasons.
     */
    private var seasonIndex = -1
    private var episodeIndex = -1
    private var historyManager: HistoryManager = HistoryManager.getInstance()
    /**
     * Assigned only in getSeries when the cache returns at least one series. The index methods
     * treat a null value or empty seasons as data not ready.
     */
    var tvSeri: TvSeries? = null

    companion object {
        private const val TAG = "VodEntity"
    }

    init {
        getProgram(id, isNeedRequestRecommend)
    }

    private fun getProgram(id: String, isNeedRequestRecommend: Boolean) {
        netMonitor?.plugIn()

        TCLChannelApis.getVodProgramDetail(id, object : DataCallback<VodProgram>() {
            override fun onDataSuccess(data: VodProgram) {
                // Invalid data is routed through onFailure(null), so it ends exactly like a
                // network error.
                if (data.isValid()) {
                    //get series info if need
                    if (data.program?.isSeries() == true) {
                        getSeries(data, isNeedRequestRecommend)
                    } else {
                        getRecommend(data)
                    }
                } else {
                    Timber.e("getProgram: onFailure: dada invalid.")
                    onFailure(null)
                }
            }

            override fun onFailure(tvError: ApiException?) {
                Timber.e("getProgram: onFailure: $tvError")
                netMonitor?.plugOut()
                // Observers recognise failure as a VodProgram whose program is null.
                vodProgram.value = VodProgram(null, null)
            }
        })
    }

    /**
     * Returns the episode at the resolved indices, after filling its bundleId and images from the
     * parent program and its source and provider from tvSeri. An unresolved index of -1 or an
     * out-of-range index throws inside the try and yields null.
     */
    fun getCurrentEpisode(): Program? {
        try {
            var temp: Program? = null
            getCurrentSeason()?.episodes?.let { episodes ->
                temp = episodes[getEpisodeIndex()]
                val program = vodProgram.value?.program
                temp?.bundleId = program?.bundleId
                temp?.drm = episodes[getEpisodeIndex()].drm
                temp?.source = tvSeri?.source
                temp?.provider = tvSeri?.provider
                temp?.let { Program.updateProgramImage(it, program) }
                Timber.d(" getCurrentEpisode  ")
            }
            Timber.tag(TAG)
            Timber.i(" Program isNull = ${temp == null}")
            return temp
        } catch (e: Exception) {
            Timber.tag(TAG)
            Timber.e(" getCurrentEpisode is null. exception message ${e.localizedMessage}")
            return null
        }
    }

    /**
     * While the indices are unresolved, getSeasonIndex returns -1, so get(-1) throws and the catch
     * turns it into null.
     */
    fun getCurrentSeason(): Season? {
        return try {
            tvSeri?.seasons?.get(getSeasonIndex())
        } catch (e: Exception) {
            Timber.tag(TAG)
            Timber.e(" getCurrentSeason is null. exception message ${e.localizedMessage}")
            null
        }
    }

    /**
     * Resolves the season and the episode together, so a later getSeasonIndex call returns the
     * cached value. Example: history [2, 5] against season numbers [1, 2], where season 2 has
     * episode numbers [4, 5, 6], gives episode index 1 and season index 1.
     */
    fun getEpisodeIndex(): Int {
        if (episodeIndex == -1) {
            val bid = vodProgram.value?.program?.bundleId
            Timber.d("get series history: $bid, ")

            // data ready.
            if (tvSeri == null || tvSeri?.seasons?.isEmpty() == true) {
                Timber.d(" tvSeri null or seasons is null. ${tvSeri?.seasons?.size}")
                return -1
            }

            // Element 0 is the saved season number and element 1 the saved episode number. A
            // negative season number means there is no history.
            val hisIndex = historyManager.getSeriesSNumENum(bid)
            Timber.d("get series history: $bid, ${hisIndex[0]}, ${hisIndex[1]}")
            val matchedSE = getSeriesSNumENumIndex(hisIndex, bid, tvSeri)
            val matchedS = matchedSE.first
            val matchedE = matchedSE.second
            episodeIndex = matchedE
            seasonIndex = matchedS
            Timber.i("load history for $bid, found  $matchedS-$matchedE")
            return matchedE
        } else {
            return episodeIndex
        }
    }

    fun getPreviewProgram(): Program? {
        return if (isSeries()) {
            getCurrentEpisode()
        } else {
            vodProgram.value?.program
        }
    }

    fun getRecommend(vod: VodProgram) {
        Timber.tag(TAG)
        Timber.i("getRecommend vod.program.bid = ${vod.program?.bundleId}")
        vod.program?.bundleId?.let {
            TCLChannelApis.getRecommend(it, object : DataCallback<List<Program>>() {
                override fun onDataSuccess(data: List<Program>) {
                    recommendList.value = data
                    // recommendList is written before vodProgram, so a vodProgram observer already
                    // sees any recommendations that succeeded.
                    doNextStep()
                }

                override fun onFailure(tvError: ApiException?) {
                    Timber.d("getRecommend: onFailure: ${tvError?.msg}")
                    doNextStep()
                }

                private fun doNextStep() {
                    netMonitor?.plugOut()
                    vodProgram.value = vod
                }
            })
        }
    }

    private fun getSeries(vod: VodProgram, isNeedRequestRecommend: Boolean) {
        // A series without series_id falls back to the program id, and fails with an empty
        // VodProgram if that id is also null.
        if (vod.program?.series_id == null) {
            vod.program?.series_id = vod.program?.id
            vod.program?.id ?: let {
                netMonitor?.plugOut()
                vodProgram.value = VodProgram(null, null)
                Timber.e(" FIXME, is series but id and serise_id is null. ${Gson() to vodProgram}")
                return
            }
        }
        // The !! holds because the block above either copied a non-null id into series_id or
        // returned.
        val seriesId = vod.program?.series_id!!
        Timber.i(" start get series .$seriesId")
        val vodSeriesManager = VodSeriesManager.instance
        vodSeriesManager.getItem(seriesId, object : ICacheCallBack<TvSeries> {
            override fun dataOk(picklist: List<TvSeries>, list: List<String>?) {
                // An empty cache result is treated as a failure.
                if (picklist.isEmpty()) {
                    Timber.tag(TAG)
                    Timber.i("data pick list.size =0, ")
                    netMonitor?.plugOut()
                    vodProgram.setValue(
                        VodProgram(
                            null,
                            null
                        )
                    )
                } else {
                    // Only the first returned series is used.
                    val series = picklist[0] as TvSeries
                    // Empty seasons are only logged. tvSeri is still assigned, and the index
                    // getters then keep returning -1.
                    if (series.seasons.isNullOrEmpty()) {
                        Timber.tag(TAG)
                        Timber.i("data = ${Gson().toJson(series)}")
                    }
                    tvSeri = series

                    if (isNeedRequestRecommend) getRecommend(vod)
                    else {
                        netMonitor?.plugOut()
                        vodProgram.value = vod
                    }
                }
            }

            override fun onFail(code: Int, msg: String?) {
                Timber.e("getSeries: onFailure: $code, $msg")
                netMonitor?.plugOut()
                vodProgram.value = VodProgram(null, null)
            }
        })
    }

    override fun getProgram(): Program? {
        return vodProgram.value?.program
    }

    override fun getBundleId(): String? {
        return vodProgram.value?.program?.bundleId
    }

    /**
     * Returns 100 when the stored play time equals the -200 finished marker. Otherwise it returns
     * HistoryManager.toProgress for a positive length, or 0 when the length is not positive.
     */
    fun getProgress(program: Program): Int {
        val out: Int
        val length = program.length
        val bundleId = program.bundleId
        Timber.tag(TAG)
        Timber.d("getProgress bundleId = $bundleId")
        var played_time = 0L
        // Mutates the passed program, filling a missing bundleId with this entity's bundleId
        // before the history lookup.
        if (program.bundleId == null) program.bundleId = getBundleId()
        program.bundleId?.let {
            played_time =
                historyManager.getSeriesEpisodePlayTime(program.episodeId, program.bundleId!!)
            Timber.tag(TAG)
            Timber.d("get series episode time: ${program.episodeId}, ${program.bundleId} ,$played_time")
            // Values below the marker are clamped to 0. For example, -300 becomes 0 and then goes
            // through toProgress.
            if (played_time < -200L) {
                played_time = 0
            }
        }

        //played finished.
        out = if (played_time == -200L) {
            100
        } else {
            if (length > 0) {
                val progress = HistoryManager.toProgress(played_time, length)
                Timber.tag(TAG)
                Timber.d("Progress: ${program.title},$played_time,$length,$progress")
                progress
            } else {
                0
            }
        }
        return out
    }

    /**
     * Works like getEpisodeIndex but reads history before checking readiness. The getEpisodeIndex
     * call in the log only returns the value just cached.
     */
    fun getSeasonIndex(): Int {
        if (seasonIndex == -1) {
            //-1 need reload
            val bundleId = vodProgram.value?.program?.bundleId
            Timber.d("get series history: $bundleId, ")
            // get value
            val hisIndex = historyManager.getSeriesSNumENum(bundleId)
            Timber.d("get series history: $bundleId, ${hisIndex[0]}, ${hisIndex[1]}")
            if (tvSeri == null || tvSeri?.seasons?.isEmpty() == true) {
                Timber.d(" tvSeri null or seasons is null.  ${tvSeri?.seasons?.size}")
                return -1
            }

            val matchedSE = getSeriesSNumENumIndex(hisIndex, bundleId, tvSeri)
            val matchedS = matchedSE.first
            val matchedE = matchedSE.second
            seasonIndex = matchedS
            episodeIndex = matchedE
            Timber.i("load history for $bundleId, $matchedS-${getEpisodeIndex()}")
            return matchedS
        } else {
            return seasonIndex
        }
    }

    /**
     * Maps the history season and episode numbers to season and episode indices in [series],
     * falling back to 0 where no match is found.
     */
    private fun getSeriesSNumENumIndex(
        hisIndex: List<Int>,
        bundleId: String?,
        series: TvSeries?
    ): Pair<Int, Int> {
        // -1 marks no match yet. Every path below replaces it, so both returned indices are always
        // at least 0.
        var s = -1
        var e = -1
        Timber.d("get series seasonIndex, s.size:${series?.seasons?.size}, for$bundleId  ")
        //history is null
        if (hisIndex[0] < 0) {
            Timber.i("get series seasonIndex no history for$bundleId, use default.")

            s = 0
            e = 0
        } else {
            // The loop does not stop at the first matching season, so a later season with the same
            // number overrides s. Example: history [2, 9] with season numbers [1, 2], where
            // episode 9 is missing, gives (1, 0).
            series?.seasons?.forEachIndexed { index, season ->
                if (season.seasonNumber == hisIndex[0]) {
                    Timber.d("found s-number :${season.seasonNumber} at  $index")
                    var found = false
                    run episodes@{
                        season.episodes.forEachIndexed { eIndex, program ->
                            if (hisIndex[1] == program.episodeNumber) {
                                Timber.d("found e-number :${program.episodeNumber} at  $eIndex")
                                s = index
                                e = eIndex
                                found = true
                                // Leaves only the run block, ending the episode scan for this
                                // season while the season loop continues.
                                return@episodes
                            }
                        }
                    }
                    if (!found) {
                        // e is reset to 0 only if no earlier matching season has set it.
                        if (e == -1) {
                            Timber.e("not found e-num:${hisIndex[1]} the max is ${season.episodes.lastOrNull()?.episodeNumber} , use 0, for $bundleId ")
                            e = 0
                        }
                        s = index
                    }
                }
            }
        }

        // No season number matched, so the result is (0, 0). Callers check that seasons is
        // non-empty before calling, so index 0 exists.
        if (s == -1) {
            Timber.e("not found match history. ${hisIndex[0]}-${hisIndex[1]} use default , for $bundleId ")
            s = 0
            e = 0
        }

        return s to e
    }

    /**
     * Returns the history-matched season and episode indices as a two-element array without
     * caching them. It returns null when there is no bundleId or the seasons are not ready.
     */
    fun getSeriesSNumENum(): IntArray? {
        val bid = vodProgram.value?.program?.bundleId ?: return null
        if (tvSeri == null || tvSeri?.seasons?.isEmpty() == true) {
            Timber.d(" reload series index, but tvSeri null or seasons is null.  ${tvSeri?.seasons?.size}")
            return null
        } else {
            val snen = getSeriesSNumENumIndex(historyManager.getSeriesSNumENum(bid), bid, tvSeri)
            Timber.d("reload getSeriesSNumENum s:${snen.first}  e:${snen.second}")
            return intArrayOf(snen.first, snen.second)
        }
    }

    fun isSeries(): Boolean {
        return vodProgram.value?.program?.isSeries() == true
    }

    /**
     * Overwrites the cached indices with the current history match, for example after playback has
     * updated HistoryManager.
     */
    fun reloadSeriesIndex() {
        val bid = vodProgram.value?.program?.bundleId ?: return
        if (tvSeri == null || tvSeri?.seasons?.isEmpty() == true) {
            Timber.d(" reload series index, but tvSeri null or seasons is null.  ${tvSeri?.seasons?.size}")
            return
        }
        val snen = getSeriesSNumENumIndex(historyManager.getSeriesSNumENum(bid), bid, tvSeri)
        seasonIndex = snen.first
        episodeIndex = snen.second
        Timber.d("reload getSeriesSNumENum s:${getSeasonIndex()}  e:${getEpisodeIndex()}")
    }

    /**
     * Stores the value without a bounds check. Setting -1 makes the next read re-resolve from
     * history.
     */
    fun setEpisodeIndex(episodeIndex: Int) {
        this.episodeIndex = episodeIndex
    }

    /**
     * Example with two seasons where season 1 has 3 episodes: (1, 2) moves episode to 3, which
     * equals the size, so it rolls to season 2, episode 0. Season 2 equals the season count, so
     * the result wraps to (0, 0).
     */
    fun setNextEpisode() {
        //move to {s, e}
        Timber.d("setNext episode: ${getEpisodeIndex()}, ${getSeasonIndex()}")

        // getEpisodeIndex resolves the index lazily first, so this adds 1 to the resolved value.
        episodeIndex = getEpisodeIndex() + 1
        //是否需要滚动到下一季的第一集
        if (tvSeri?.seasons?.get(getSeasonIndex())?.episodes?.let {
                getEpisodeIndex() == it.size
            } == true
        ) {
            episodeIndex = 0
            seasonIndex = getSeasonIndex() + 1

            if (tvSeri != null && tvSeri!!.seasons != null && getSeasonIndex() == tvSeri!!.seasons!!.size) {
                //end, no next, reset to season 0, e0.
                seasonIndex = 0
            }
        }
        Timber.d("after setNext episode: ${getEpisodeIndex()}, ${getSeasonIndex()}")
    }

    /**
     * Example: (1, 0), where season 0 has 4 episodes, becomes (0, 3). At (0, 0) nothing changes,
     * so unlike setNextEpisode there is no wraparound.
     */
    fun setPreviousEpisode() {
        Timber.d("setPrevious episode: ${getSeasonIndex()}, ${getEpisodeIndex()}")
        //是否需要滚动到上一季的最后一集
        if (getEpisodeIndex() == 0) {
            //not the first season.
            if (getSeasonIndex() > 0) {
                seasonIndex = getSeasonIndex() - 1
                val size = tvSeri?.seasons?.get(getSeasonIndex())?.episodes!!.size
                Timber.d("after setPrevious episode:${getSeasonIndex()}, ${getEpisodeIndex()}, size=$size")
                episodeIndex = size - 1
            }
        } else {
            if (getEpisodeIndex() > 0) {
                episodeIndex = getEpisodeIndex() - 1
            }
        }
        Timber.i("after setPrevious episode: ${getSeasonIndex()}, ${getEpisodeIndex()}")
    }

    /**
     * Stores the value without a bounds check. getCurrentSeason and getCurrentEpisode catch an
     * out-of-range value and return null.
     */
    fun setSeasonIndex(seasonIndex: Int) {
        this.seasonIndex = seasonIndex
    }

    /**
     * Returns false when there is no program. It returns true only when the program's
     * isConvertedUrl is false.
     */
    fun notConvertedUrl(): Boolean {
        return getProgram()?.isConvertedUrl == false
    }
}

// The fragments read the lazily resolved indices and the current season/episode in property form.
var VodEntity.seasonIndex: Int
    get() = getSeasonIndex()
    set(value) = setSeasonIndex(value)
var VodEntity.episodeIndex: Int
    get() = getEpisodeIndex()
    set(value) = setEpisodeIndex(value)
/**
 * Every read calls getCurrentEpisode again, which rewrites the episode's bundleId, source,
 * provider and images and may resolve the indices from history.
 */
val VodEntity.currentEpisode: Program? get() = getCurrentEpisode()
val VodEntity.currentSeason: Season? get() = getCurrentSeason()
val VodEntity.previewProgram: Program? get() = getPreviewProgram()
fun VodEntity.getTvSeri(): TvSeries? = tvSeri
fun VodEntity.getVodProgram(): MutableLiveData<VodProgram> = vodProgram
