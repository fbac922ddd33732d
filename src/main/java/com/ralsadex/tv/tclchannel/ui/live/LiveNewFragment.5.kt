package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.ChannelPreviewStart
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewEnd
import com.ralsadex.tv.tclchannel.analytics.events.VodPreviewStart
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import m4.l1_2

class LiveNewFragment : AbstractTabFragment(), ILivetvCategoryListener, IRequestDataCallback<UICategoryItem>,
    ProgramItemListener, l1_2.c_2, IListItemListener<ChannelLine>, IItemVisibleList<ChannelLine>, GuideView.IGuideListener {

    private val programGuideManager = ProgramGuideManager<Program>()        //ProgramGuideManager上层桥接到程序单、频道条获取
    private var rightMargin = -1                                            //标签间距

    private var chlLogoSize = -1
    private lateinit var programTitleView: TextView                 //program title
    private lateinit var programDescView: TextView                  //program 描述
    private lateinit var programGenreView: LinearLayout             //program 标签
    lateinit var programDetailsTime: TextView
    private lateinit var playInFullNotice: TextView
    lateinit var playInFullTime: TextView
    private var countJob: Job? = null

    private var currentClickProgram: Program? = null                //当前点击的节目单
    private var focusProgram:Program? = null                        //节目单界面当前聚焦的节目单
    private var hasInStop = false                                   //stop: activity invisable。
    private var hasPause = false
    private var currentPreviewProgram: Program? = null
    private var isNeedStopUpdateUI = false                          //当前Fragment不展示时，停止更新UI相关

    /**
     * 更新标签集合，同时控制显示。
     */
    private fun setProgramGenres(genres: MutableList<String>?) {
        if (genres != null) {
            val tmp = ArrayList<String>()
            var jj = 0
            for (g in genres) {
                if (TextUtils.isEmpty(g)) {
                    continue
                }
                // 最多显示3个标签
                if (jj >= 3) {
                    break
                }
                val str: String = vd.m_2.o1(g).toString()
                if (TextUtils.isEmpty(str)) {
                    continue
                }
                tmp.add(str)
                jj++
            }
            programGenreView.removeAllViews()
            for (genre in tmp) {
                val tx = TextView(context)
                tx.isFocusable = false
                tx.isFocusableInTouchMode = false
                tx.setPadding(resources.getDimension(R.dimen.dimens_9dp).toInt(), 0, resources.getDimension(R.dimen.dimens_9dp).toInt(), 0)
                tx.setBackgroundResource(R.drawable.round_label)
                tx.gravity = Gravity.CENTER
                tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                tx.setTextColor(Color.WHITE)
                tx.text = vd.i_2.J0(genre.toString())
                tx.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                // Width wraps the label text, and height matches the genre row.
                val layoutParams = LinearLayout.LayoutParams(-2, -1)
                // -1 means not yet read. The margin is read from resources once and reused for
                // every label after that.
                if (rightMargin == -1) {
                    rightMargin = resources.getDimensionPixelSize(R.dimen.livetv_genre_margin_right)
                }
                layoutParams.rightMargin = rightMargin
                tx.layoutParams = layoutParams
                programGenreView.addView(tx)
            }
            // The row is shown only if at least one label was added. Null, empty or all-blank
            // genres hide both the row and the spacer.
            if (programGenreView.childCount > 0) {
                programGenreView.visibility = View.VISIBLE
                genreSapcer.visibility = View.VISIBLE
                return
            }
        }
        programGenreView.visibility = View.GONE
        genreSapcer.visibility = View.GONE
    }

    /**
     * 统一开启自动播放倒计时。
     *
     */
    private fun startDoCountDown() {
        // No countdown starts while the fragment is not shown, or when needStopCountDown returns
        // true.
        if (isNeedStopUpdateUI) {
            return
        }
        if (needStopCountDown()) {
            return
        }

        cf.a_2.a.a("startCount")
        cf.a_2.a.d("start do count down. stop first, hasInStop:" + hasInStop + ", " + hasPause)
        // With the debug flag set, this returns before the old countdown is cancelled, and no new
        // one is started.
        if (ProgramGuideManager.DEBUG_STOP_LIVETV_COUNTDONE) {
            return
        }
        // Cancel any running countdown before checking pause state, so a paused or stopped screen
        // never keeps an old countdown alive. The views are not hidden here because they are made
        // visible just below.
        stopCountDown(false)

        if (hasInStop || hasPause) {
            cf.a_2.a.i("start count down , but in $hasInStop, $hasPause ignore.")
            return
        }
        updateCountDonwViewsVisibilty(View.VISIBLE)
        // countJob becomes null when no program has been clicked, though the countdown views were
        // made visible above.
        countJob = currentClickProgram?.let { countDown(null, it, ProgramGuideUtil.FULL_SCREEN_TIMEOUT_LIVE_TAB) }
    }

    /**
     * 取消倒计时。
     *
     * @param updateVisibility false， 是否同步通知fragment views。
     */
    private fun stopCountDown(updateVisibility: Boolean) {
        if (countJob != null) {
            countJob?.cancel(CancellationException("start new job!").apply { this.initCause(null) })
            cf.a_2.a.a("startCount")
            cf.a_2.a.d("stop do count down!")
        }
        if (updateVisibility) {
            updateCountDonwViewsVisibilty(View.INVISIBLE)
        }
    }

    /**
     * Track analysis metrics event.
     *
     */
    private fun trackEvent(program: Program) {
        // The first preview only emits a start event. Later ones end the previous preview, then
        // start the new one, even when it is the same program. A missing id or title is sent as
        // "-1".
        if (currentPreviewProgram == null) {
            //第一次选中的节目单。
            if(program.isChannel) {
                IdeoApp.LogFireHoseEvent(
                    ChannelPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            } else {
                IdeoApp.LogFireHoseEvent(
                    VodPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            }
        } else {
            val pIsChannel = currentPreviewProgram?.isChannel ?: false
            if(pIsChannel) {
                IdeoApp.LogFireHoseEvent(ChannelPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            } else {
                IdeoApp.LogFireHoseEvent(VodPreviewEnd(TAG, currentPreviewProgram?.bundleId ?: "-1"))
            }
            if(program.isChannel) {
                IdeoApp.LogFireHoseEvent(
                    ChannelPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            } else {
                IdeoApp.LogFireHoseEvent(
                    VodPreviewStart(
                        TAG,
                        program.bundleId ?: "-1",
                        program.title ?: "-1",
                        ""
                    )
                )
            }
        }
        currentPreviewProgram = program
    }

    /**
     * 更新界面上，countdown views can visible.
     *
     * @param visibility View.GONE, VISIBLE...
     */
    private fun updateCountDonwViewsVisibilty(visibility: Int) {
        cf.a_2.a.d("update count down view: ${visibility==View.VISIBLE}")
        // This may run before the views are bound, so unset views are skipped instead of throwing.
        if (::playInFullTime.isInitialized) {
            playInFullTime.visibility = visibility
        }
        if (::playInFullNotice.isInitialized) {
            playInFullNotice.visibility = visibility
        }
    }

    /**
     * 页面层当前高亮节目单控制。
     *
     * @param tag 当前节目单。
     */
    private fun updateCurrentMedia(tag: Program) {
        cf.a_2.a.d("update current click Media, channel:" + tag.channelId + ", program:" + tag.toShortString())
        currentClickProgram = tag
    }

    private fun updateCurrentTimeIndicator(startTime: Long) {
    }

    private fun updateFocusProgram(program: Program, channel: Channel? = null) {
        // The detail request callback compares its reply against this to drop stale results.
        focusProgram = program
    }

    /**
     * 更新当前页面上的节目单详细信息。
     */
    private fun updateProgramDetails(program: Program, channel: Channel? = null) {

        program.program?.let { detail ->
            programDetailsTime.visibility = View.VISIBLE
            updateFocusProgram(program.program!!, channel)
            // A program with no description yet is fetched through the manager. One that already
            // has a description is re-shown at once.
            if (TextUtils.isEmpty(detail.desc)) {
                // request details
                programGuideManager.requestGetProgramDetails(detail, object : IRequestDataCallback<Program> {
                    override fun onRequestDataDone(itemlist: MutableList<Program>, o1: Any?) {
                        val p = itemlist[0]
                        if (p != null && this@LiveNewFragment.isScreenAlive()) {

                            // The reply arrives later, so it is applied only if focus is still on
                            // the requested program. A slow answer for an earlier program never
                            // overwrites the one now shown.
                            if (p.id == focusProgram?.id) {
                                programDescView.text = p.desc
                                setProgramGenres(p.genre)
                                programTitleView.text = detail.title
                                programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(program.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(program.endTime)

                                // Store the fetched text on the detail, so the next visit takes
                                // the else branch and shows it without a new request.
                                detail.desc = p.desc
                                detail.genre = p.genre
                            }
                        }
                    }

                    override fun onRequestDataFail(msg: String) {
                        cf.a_2.a.w("fail, request p.desc. i: ${detail.id}")
                    }

                    override fun onRequestDataNotSupport(msg: String) {
                        cf.a_2.a.w("not support, request p.desc. i: ${detail.id}")
                    }
                })
            } else {

                // re-show
                setProgramGenres(detail.genre)
                programTitleView.text = detail.title
                programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(program.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(program.endTime)

                programDescView.text = UIUtils.getShortDesc(detail.shortDesc, detail.desc)
            }
        }
    }

    /**
     * 显示一个频道预览。
     * channel logo, program.
     */
    private fun updatePromptChannelDetails(channel: Channel, requestManager: RequestManager) {
        cf.a_2.a.i("ondata ok data:" + channel.shortName() + ". ")


        // Clear first so the previous logo does not stay visible while the new one loads.
        requestManager.clear(chlLogo)
        requestManager.load(Constants.getPosterUrl(channel.highLightLogo))
            .override(chlLogoSize, chlLogoSize).b().s(R.drawable.default_channel_logo).h(R.drawable.default_channel_logo)
            .into(chlLogo)

        val playingProgram = channel.playingProgram
        // With no playing program, text and genres are cleared so the last channel's details are
        // not left on screen.
        if (null == playingProgram) {
            setProgramGenres(null)
            programTitleView.text = ""
            programDetailsTime.visibility = View.INVISIBLE
            genreSapcer.visibility = View.GONE
            programDescView.text = ""
        } else {
            setProgramGenres(playingProgram.genre)
            programTitleView.text = playingProgram.title
            genreSapcer.visibility = View.VISIBLE
            programDetailsTime.visibility = View.VISIBLE
            programDetailsTime.text = ProgramGuideUtil.getLocalTimeString(playingProgram.startTime) + " - " + ProgramGuideUtil.getLocalTimeString(playingProgram.endTime)

            programDescView.text = UIUtils.getShortDesc(playingProgram.shortDesc, playingProgram.desc)
        }
    }

    /**
     * 刷新界面显示程序单信息。
     *
     * @param program 有值时，程序单。
     * @param channel 有值时，channel所播放的程序单。
     * @param loadLogo 是否需要重新显示logo信息。
     */
    private fun updatePromptDefaultDetails(program: Program?, requestManager: RequestManager, channel: Channel? = null, loadLogo: Boolean = true) {

        val des: String
        val title: String?
        val genre: MutableList<String>?
        //logo picture
        val poster: String?

        requestManager.clear(chlLogo)
        // The program takes precedence over the channel. With both null, the title is null and the
        // description empty.
        if (null != program) {
            genre = program.genre
            title = program.title
            des = UIUtils.getShortDesc(program.shortDesc, program.desc)
            poster = Constants.getPosterUrl(program.smallestAvailableHorizontalPoster)
        } else {
            genre = channel?.genre
            title = channel?.getName()
            des = channel?.description ?: ""
            poster = Constants.getPosterUrl(channel?.smallestAvailableHorizontalPoster)
        }

        // The logo was cleared above even when loadLogo is false, so in that case it stays empty.
        if (loadLogo) {
            requestManager.load(poster).override(chlLogoSize, chlLogoSize).b().s(R.drawable.default_channel_logo).h(R.drawable.default_channel_logo)
                .into(chlLogo)
        }
        setProgramGenres(genre)
        programTitleView.text = title
        programDetailsTime.visibility = View.INVISIBLE
        programDetailsTime.text = ""
        genreSapcer.visibility = View.GONE
        programDescView.text = des
    }

    private fun updatePromptVodDetails(program: Program, requestManager: RequestManager) {
        requestManager.clear(chlLogo)
        val poster = Constants.getPosterUrl(program.smallestAvailableHorizontalPoster)
        requestManager.load(poster).override(chlLogoSize, chlLogoSize).j().s(R.drawable.default_channel_logo).h(R.drawable.default_channel_logo)
            .into(chlLogo)
        setProgramGenres(program.genre)
        programTitleView.text = program.title
        programDetailsTime.visibility = View.INVISIBLE
        genreSapcer.visibility = View.GONE
        programDescView.text = UIUtils.getShortDesc(program.shortDesc, program.desc)
    }

    /**
     * 将当前选中的频道同步展示到首屏上。
     *
     * @param chl 当前播放的频道。
     */
    private fun updateScreenChannelInfo(chl: ChannelLine) {
        val c = chl.category
        // The recommend category is not passed to the category menu.
        if (c.id != UICategoryItem.ID_RECOMMEND) {
            livetvCategoryMenuView.updateSelectedCategory(c)
        }
        // The logo size is read once and kept. Until this first runs, chlLogoSize stays -1.
        if (chlLogoSize == -1) chlLogoSize = UIUtils.getDp2pixSize(R.dimen.livetv_channel_logoview_w)
        // Lines of type 12 keep their current logo, and the log message calls them recommend.
        if (chl.type == 12) {
            cf.a_2.a.i(" update channel logo, type is recommend. ignore.")
        } else {
            loadChannelLogo(chl.channel)
        }
    }

    /**
     * 对外接口。
     * 取消当前界面开启的节目单倒计时。
     *
     */
    override fun cancelCountDown() {
        // Unlike the restart inside startDoCountDown, this also hides the countdown views.
        stopCountDown(true)
    }

    companion object {
        val TAG = LiveNewFragment::class.java.simpleName
    }
}
