/*
 * Plays one episode of a TV series on top of the VOD player, and moves to another episode by
 * launching a fresh player activity. onCreateView builds a VodEntity for the program's bundleId
 * and observes its vodProgram. When data arrives, the observer sets isRequestDataOK, fixes the
 * season and episode indices, either from the passed-in array or from the entity, and shows the
 * episode title. The previous and next buttons, and playback reaching its end, step those indices
 * through VodEntity, copy series fields onto the chosen episode and start PlayerActivity with the
 * new indices. The season-boundary overrides read the same indices and answer only after data has
 * arrived.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram
import com.ralsadex.tv.tclchannel.network.okretro.NetMonitor
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import com.ralsadex.tv.tclchannel.ui.foryou.utils.episodeIndex
import com.ralsadex.tv.tclchannel.ui.foryou.utils.seasonIndex
import com.ralsadex.tv.tclchannel.ui.player.AbstractPlayerFragment
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.player.VODPlayerFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TvSeriesPlayerFragment : VODPlayerFragment() {

    /**
     * Assigned only when the arguments hold a program with a bundleId; every navigation method
     * assumes this happened, and onDestroy checks isInitialized before touching it.
     */
    private lateinit var vodEntity: VodEntity
    /**
     * Reset to false on each view creation and set true by the first vodProgram emission; it gates
     * episode navigation and the season-boundary queries.
     */
    private var isRequestDataOK = false     // vodEntity的数据是否返回成功
    /**
     * Zero-based [season, episode] pair read from "key_s_e_index"; when absent, the entity works
     * out its own indices instead.
     */
    private var seIndexArray: IntArray? = null
    private var vodProgramDataObserver: Observer<VodProgram>? = null

    companion object {
        val TAG: String = TvSeriesPlayerFragment::class.java.simpleName

        /**
         * Stores the arguments under the same keys that startPlaybackActivity writes as intent
         * extras, so one episode's launch data reaches the next fragment; programIndexInfo is
         * stored only when non-null.
         */
        fun newInstance(
            program: Program, playingType: Int, programIndexInfo: String?,
            deeplink: Int, canSwitchChannel: String, drm: Drm?, seArr: IntArray?
        ): TvSeriesPlayerFragment {
            val args: Bundle = Bundle()
            args.putParcelable("key_program", program)
            args.putParcelable("Key_drm", drm)
            args.putInt("key_playing_type", playingType)
            args.putInt("key_deeplink", deeplink)
            args.putString("key_switch", canSwitchChannel)
            args.putIntArray("key_s_e_index", seArr)
            programIndexInfo?.let { args.putString("key_program_indexinfo", it) }

            val playerFragment = TvSeriesPlayerFragment()
            playerFragment.arguments = args
            return playerFragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.tv_series_player
    }

    override fun isDisablePlayMaxView(): Boolean  {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val movieTitle = view?.findViewById<TextView>(R.id.movie_title)
        // These casts need the layout to contain ib_previous, ib_next and sc_cc; a null view makes
        // the cast throw.
        val ibPrev = view?.findViewById<View>(R.id.ib_previous) as ImageButton
        val ibNext = view?.findViewById<View>(R.id.ib_next) as ImageButton
        val ccSwitch = view?.findViewById<View>(R.id.sc_cc) as SwitchCompat
        // Shows the episode buttons and chains D-pad focus from play to next to the CC switch,
        // with left from the switch going back to next.
        ibPrev.visibility = View.VISIBLE
        ibNext.visibility = View.VISIBLE
        playButtonContainer?.nextFocusRightId = R.id.ib_next
        ibNext.nextFocusRightId = R.id.sc_cc
        ccSwitch.nextFocusLeftId = R.id.ib_next

        val bundleId = program?.bundleId
        // Cleared here so that navigation waits for this view's own data request.
        isRequestDataOK = false
        Timber.tag(TAG).i("onCreateView bundleId = $bundleId")
        // Runs on every emission, and each run re-applies seIndexArray or reloads the index, so
        // indices passed in through the arguments take priority over the entity's own.
        val vodProgramDataObserver = Observer<VodProgram> {
            Timber.tag(TAG).i("vodProgramliveDataObserver end. isNull=${vodEntity.vodProgram.value == null}")
            isRequestDataOK = true
            val seasonIndex: Int = vodEntity.seasonIndex
            val episodeIndex: Int = vodEntity.episodeIndex
            Timber.tag(TAG).i("seasonIndex=$seasonIndex ,episodeIndex=$episodeIndex")
            getCurrentSeasonEpisode()
            val episodeBean = vodEntity.getCurrentEpisode()
            if (episodeBean != null) {
                Timber.tag(TAG).d("movieTitle?.text.title=${episodeBean.title}")
                movieTitle?.text = episodeBean.title
            }
        }

        /* 数据 */
        arguments?.let {
            // Read before the observer is registered, so the first emission already sees the
            // passed indices.
            programIndexInfo = it.getString("key_program_indexinfo")
            seIndexArray = it.getIntArray("key_s_e_index")
            program?.bundleId?.let { bundleId ->
                Timber.tag(TAG).i("vodProgramliveDataObserver start")
                // Ties the network monitor to the fragment lifecycle and routes poor-network
                // events to poorNetCallback.
                val netMonitor = NetMonitor(lifecycle, poorNetCallback)
                vodEntity =
                    VodEntity(bundleId, netMonitor = netMonitor, isNeedRequestRecommend = false)
                // Observed with viewLifecycleOwner, so callbacks stop once the view is destroyed.
                vodEntity.vodProgram.observe(viewLifecycleOwner, vodProgramDataObserver)

            }
        }
        ibPrev.setOnClickListener(this::onPreviousEpisodeClick)
        ibNext.setOnClickListener(this::onNextEpisodeClick)
        // On playback end, the next episode starts automatically only while playWhenReady is true,
        // so a paused player does not advance.
        playerListenerCallback = object : AbstractPlayerFragment.PlayerListenerCallback {
            override fun playerStateEnded() {
                playerManager?.getPlayer()?.let {
                    Timber.tag(TAG).i("play end playbackState = ${it.playbackState} ,playWhenReady = ${it.playWhenReady}")
                    if (it.playWhenReady) {
                        nextEpisode()
                    }
                }
            }

            override fun playerStateReady() {
                Timber.tag(TAG).d("play ready")
            }
        }
        return view
    }

    override fun clearPlayerListenerCallback() {
        playerListenerCallback = null
    }

    /**
     * Settles the current indices, then looks up saved play time for that episode in the
     * background; the result is only logged.
     */
    private fun getCurrentSeasonEpisode() {
        if (seIndexArray == null) {
            vodEntity.reloadSeriesIndex()
        } else {
            vodEntity.seasonIndex = seIndexArray!![0]
            vodEntity.episodeIndex = seIndexArray!![1]
        }
        vodEntity.vodProgram.value?.program?.bundleId?.let { bundleId ->
            GlobalScope.launch {
                // Builds a one-based id: bundleId "abc" with seasonIndex 0 and episodeIndex 2
                // gives "abc_1_3".
                val episodeId =
                    bundleId + "_" + (vodEntity.seasonIndex + 1) + "_" + (vodEntity.episodeIndex + 1)
                val playTimer = HistoryManager.getInstance()
                    .getSeriesEpisodePlayTime(episodeId, bundleId)
                Timber.tag(TAG)
                    .i("play start refresh series history. episodeId=$episodeId ,seriesEpisodePlayTimer=$playTimer ,bundleId=$bundleId")
            }
        }

        Timber.tag(TAG).i("getCurrentSeasonEpisode seasonIndex=${vodEntity.seasonIndex} ,episodeIndex=${vodEntity.episodeIndex}")
    }

    private fun nextEpisode() {
        if (isRequestDataOK == true) {
            // True only on the last episode of the last season: with 3 seasons and 10 episodes in
            // the third, that is seasonIndex 2 and episodeIndex 9. The !! operators throw if
            // tvSeri, seasons or the episode list is null.
            val isNotEnd2 = vodEntity.seasonIndex == vodEntity.tvSeri?.seasons?.size!! - 1 &&
                vodEntity.episodeIndex == vodEntity.tvSeri?.seasons?.get(vodEntity.seasonIndex)?.episodes?.size!! - 1
            if (isNotEnd2) {
                Timber.tag(TAG).i("nextEpisode, the last episode of the last season.")
                Utils.showToast("It's already the last episode of the last season.")
                return
            }
            // The entity moves its own indices, so the lookup below re-reads them to find the
            // target episode.
            vodEntity.setNextEpisode()
            val episode = vodEntity.tvSeri?.seasons?.get(vodEntity.seasonIndex)?.episodes?.get(vodEntity.episodeIndex)
            if (episode != null && vodEntity.vodProgram.value?.program != null) {
                // The new episode plays in a new activity launch rather than in this fragment.
                startPlaybackActivity(convertProgram(episode, vodEntity.vodProgram.value!!.program!!))
            }
        } else {
            Timber.tag(TAG).i("nextEpisode The data has not been requested back.")
            Utils.showToast("No data, please wait.")
        }
    }

    private fun previousEpisode() {
        if (isRequestDataOK == true) {
            // Mirrors the end check in nextEpisode: at season 0, episode 0 it stops with a toast
            // instead of stepping back.
            val isNotEnd2 = vodEntity.seasonIndex == 0 &&
                vodEntity.episodeIndex == 0
            if (isNotEnd2) {
                Timber.tag(TAG).i("previousEpisode, the first episode of the first season.")
                Utils.showToast("It's already the first episode of the first season.")
                return
            }
            vodEntity.setPreviousEpisode()
            val episode = vodEntity.tvSeri?.seasons?.get(vodEntity.seasonIndex)?.episodes?.get(vodEntity.episodeIndex)
            if (episode != null && vodEntity.vodProgram.value?.program != null) {
                startPlaybackActivity(convertProgram(episode, vodEntity.vodProgram.value!!.program!!))
            }
        } else {
            Timber.tag(TAG).i("previousEpisode The data has not been requested back.")
            Utils.showToast("No data, please wait.")
        }
    }

    /**
     * Mutates the episode object in place and returns it: source and provider come from the
     * series, bundleId and images from the parent program.
     */
    private fun convertProgram(episode: Program, program: Program): Program {
        episode.source = vodEntity.tvSeri?.source
        episode.provider = vodEntity.tvSeri?.provider
        episode.bundleId = program.bundleId
        episode.phMedium = program.phMedium
        episode.pvSmall = program.pvSmall
        episode.phSmall = program.phSmall
        return episode
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes the launch reuse an existing PlayerActivity on the back
     * stack instead of stacking another one. The current indices travel in the intent so the next
     * fragment can skip reloading them.
     */
    private fun startPlaybackActivity(program: Program?, timer: Long = 0, indexInfo: String? = null) {
        playerView?.hideController()
        val intent = Intent(IdeoApp.context, PlayerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("key_program", program)
        program?.drm?.let { intent.putExtra("Key_drm", it) }
        Constants.chooseVideoMode = false
        intent.putExtra("key_playing_type", 1)
        intent.putExtra("key_switch", "-1")
        intent.putExtra("key_save_curr_his", false)     // 当前节目不存入点播历史记录
        // Read back as seIndexArray by the next fragment, so its observer applies these indices
        // instead of reloading them.
        intent.putExtra("key_s_e_index", intArrayOf(vodEntity.seasonIndex, vodEntity.episodeIndex))  // 传递当前播放的episode Index
        indexInfo?.let { intent.putExtra("key_program_indexinfo", it) }
        startActivityForResult(intent, 2025)
    }

    fun onPreviousEpisodeClick(v: View?) {
        Timber.tag(TAG).i("previous episode")
        previousEpisode()
    }

    private fun onNextEpisodeClick(v: View?) {
        Timber.tag(TAG).i("next episode")
        nextEpisode()
    }

    // 检查是否是该季最后一集。
    override fun isSeasonLastEpisode(): Boolean {
        if (isRequestDataOK == false) {
            Timber.tag(TAG).i("isSeasonLastEpisode, The data has not been requested back.")
            return false
        }
        val seasonIndex = vodEntity.seasonIndex
        val episodeIndex = vodEntity.episodeIndex
        // Any null along this chain yields a null list, which the next check treats like an empty
        // one.
        val episodeList = vodEntity.tvSeri?.seasons?.get(seasonIndex)?.episodes
        if (episodeList.isNullOrEmpty()) {
            Timber.tag(TAG).i("isSeasonLastEpisode, ep list is null or empty. $seasonIndex.$episodeIndex  seasons :${vodEntity.tvSeri?.seasons?.size} ")
            return false
        }
        // With 8 episodes in the season, episodeIndex 7 returns true and any lower index returns
        // false.
        return if (episodeIndex == episodeList.size - 1) {
            Timber.tag(TAG).i("isSeasonLastEpisode return true.")
            true
        } else {
            Timber.tag(TAG).i("isSeasonLastEpisode() return false.")
            false
        }
    }

    override fun getNextSeasonFirstEpisode(): Program? {
        if (isRequestDataOK == false) {
            Timber.tag(TAG).i("getNextSeasonFirstEpisode, The data has not been requested back.")
            return null
        }
        val seasonIndex = vodEntity.seasonIndex
        val seasonSize = vodEntity.tvSeri?.seasons?.size
        // The last season has no successor, so null is returned; seasonSize!! throws if the season
        // list is missing.
        if (seasonIndex == seasonSize!! - 1) {
            // 已是最后一季，不返回任何值
            return null
        }
        // Takes episode 0 of the following season and fills it with the series fields through
        // convertProgram before returning it.
        val program = vodEntity.tvSeri?.seasons?.get(seasonIndex + 1)?.episodes?.get(0) // 返回下一季的第一集
        if (program != null && vodEntity.vodProgram.value?.program != null) {
            return convertProgram(program, vodEntity.vodProgram.value!!.program!!)
        }
        Timber.tag(TAG).i("getNextSeasonFirstEpisode, The data is null.")
        return null
    }

    override fun getNextSeasonFirstSEIndexArray(): IntArray? {
        if (isRequestDataOK == false) {
            Timber.tag(TAG).i("getNextSeasonFirstSEIndexArray, The data has not been requested back.")
            return null
        }
        val seasonIndex = vodEntity.seasonIndex
        val seasonSize = vodEntity.tvSeri?.seasons?.size
        if (seasonIndex == seasonSize!! - 1) {
            // 已是最后一季，不返回任何值
            Timber.tag(TAG).i("getNextSeasonFirstSEIndexArray, The data is null.")
            return null
        }
        // Example: seasonIndex 1 of 3 seasons gives [2, 0], the first episode of the next season.
        return intArrayOf(seasonIndex + 1, 0)
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).i("onResume")
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG).i("onPause")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag(TAG).i("onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag(TAG).i("onDestroy")
        // vodEntity may never have been assigned when the arguments lacked a bundleId, so it is
        // checked before use.
        if (::vodEntity.isInitialized && vodEntity.vodProgram.hasObservers()) {
            vodProgramDataObserver?.let { vodEntity.vodProgram.removeObserver(it) }
        }
    }

    /**
     * Built when the fragment object is constructed, so it already exists when onCreateView hands
     * it to NetMonitor. invoke shows a reminder dialog; plugOut dismisses the most recently shown
     * one.
     */
    private val poorNetCallback = object : NetMonitor.ICallback() {
        private var commDoingDialog: CommNoticeDialog? = null
        override fun invoke() {
            showWarmReminderDialog()
        }

        override fun plugOut() {
            commDoingDialog?.dismiss()
        }

        private fun showWarmReminderDialog() {
            Timber.tag(TAG).i("showWarmReminderDialog")
            // requireContext throws if the fragment is no longer attached when the callback fires.
            val dialog = CommNoticeDialog(requireContext())
            dialog.setTitle(R.string.warm_reminder_dialog_title)
            dialog.setNoticeContent(getString(R.string.warm_reminder_dialog_content))
            dialog.setBtnView(getString(R.string.warm_reminder_dialog_confirm), R.id.btn_okay, {
                dialog.dismiss()
            })
            // Hides the second button so only the confirm button remains; back can also cancel the
            // dialog.
            dialog.findViewById<View>(R.id.btn_resent).visibility = View.GONE
            dialog.setCancelable(true)
            dialog.show()
            // Kept so plugOut can dismiss it; each new dialog replaces the reference, so only the
            // latest one is dismissed.
            commDoingDialog = dialog
        }
    }
}
