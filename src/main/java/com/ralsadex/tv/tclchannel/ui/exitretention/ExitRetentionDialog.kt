/*
 * Shows the exit-confirmation dialog at the bottom of the screen, with up to five recommended
 * channels, an optional reminder notice, and cancel and confirm buttons. setData must be called
 * before the view is built, because onCreateView posts the stored response into
 * listMutableLiveData and dataObserver turns it into grid columns and cards. Clicking a card runs
 * two requests in order. First the channel is looked up by bundle id on an IO coroutine, then its
 * EPG is fetched, and the result launches PlayerActivity. Confirm only sets isExitApp, and
 * onDestroy performs the actual app exit after a delay.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.DialogFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.RetentionEvent
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteFragment
import com.ralsadex.tv.tclchannel.ui.live.ReminderManager
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.tclchannel.ui.tab.TabContainerFragment
import java.util.LinkedList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * tabFragment is used only to name the page in every RetentionEvent, through getPageTitle, and
 * cancelListener is told when the user backs out or presses cancel.
 */
class ExitRetentionDialog(
    private val cancelListener: IExitRetentionListener?,
    private val tabFragment: MenuLaunchableFragment,
) : DialogFragment() {
    private var retentionTitle: TextView? = null
    /**
     * Set only through setData. It feeds the recommendation list, the D-pad bounds checks and the
     * type in the playback state string.
     */
    private var retentionResponse: ExitRetention? = null
    private var exitRecommendContent: LinearLayout? = null
    private var exitRetentionGridView: RetentionGridView? = null
    private val tclApiService: TCLChannelApiService by lazy { NetworkUtils.tclChannelApiService }
    private var guessTitle: AppCompatTextView? = null
    private var exitCancelText: TextView? = null
    private var exitConfirmText: TextView? = null
    private lateinit var tvCancel: androidx.appcompat.widget.LinearLayoutCompat
    private lateinit var tvConfirm: androidx.appcompat.widget.LinearLayoutCompat
    /**
     * Written by the grid callback whenever a card becomes the current selection.
     */
    private var lastFocusPosition = -1
    private var TAG = this.javaClass.simpleName
    var drm: Drm? = null

    var mCurrentFocusedChannel: Channel? = null

    /**
     * Receives each channel whose card gains focus, together with mCurrentFocusedChannel and drm.
     */
    var mChannelCardData = MutableLiveData<Channel>()

    var channelsResponse: List<Channel>? = null

    /**
     * Observed in onViewCreated by dataObserver, so each new value rebuilds the grid adapter.
     */
    private var listMutableLiveData = MutableLiveData<LinkedList<ChannelDataObject>>()

    /**
     * Acts as a click gate: a card click starts a request only while this is true, it is set false
     * when the request starts, and requestChannelData sets it back to true once the blocking call
     * returns.
     */
    var secondRequestDown: Boolean? = true
    /**
     * Bundle ids for the blocking channel lookup; requestChannelDataFromServer clears it and then
     * adds exactly one id.
     */
    internal val channelList = mutableListOf<String>()
    private var dataRequestDown = true

    /**
     * Set by the confirm button and read in onDestroy to exit the app, and by the EPG path to drop
     * late results.
     */
    var isExitApp: Boolean = false

    /**
     * Evaluated while the object is being constructed, when retentionResponse is still null, so it
     * starts at 0 until setData stores the channel count.
     */
    private var columnNumber = retentionResponse?.channels?.size ?: 0
    private val numberOne = 1
    private val numberTwo = 2
    private val numberThree = 3
    private val numberFour = 4
    /**
     * Column cap for the grid and the divisor in the D-pad row and column arithmetic.
     */
    private var retentionColumn = 5
    /**
     * Reused buffer that postRetention clears and refills before posting it as the LiveData value.
     */
    private val exitList = LinkedList<ChannelDataObject>()

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view =
            inflater.inflate(R.layout.layout_exit_retention, container, false)
        // Without a title, non-cancelable and not closed by outside touches, so the dialog can
        // only be left through the back key handler or the two buttons.
        dialog?.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
        updateReminderNoticeView(view)
        // Handles back only on ACTION_DOWN, so the matching key-up does not cancel again. It
        // returns true to consume the key, and every other key falls through to default handling.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                dialog?.cancel()
                cancelListener?.onExitRetentionCancel()
                IdeoApp.LogFireHoseEvent(
                    RetentionEvent(
                        getPageTitle(tabFragment), "", "", "", "",
                        "return"
                    )
                )
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        tvCancel = view.findViewById(R.id.exit_cancel_layout)
        tvConfirm = view.findViewById(R.id.exit_confirm_layout)
        exitCancelText = view.findViewById(R.id.exit_cancel_text)
        exitConfirmText = view.findViewById(R.id.exit_confirm_text)
        exitRecommendContent = view.findViewById(R.id.exit_recommend_content)
        exitRetentionGridView = view.findViewById(R.id.retention_result_gridview)
        exitRetentionGridView?.setCallback(mGridViewCallback)
        guessTitle = view.findViewById(R.id.guest_title)
        retentionTitle = view.findViewById(R.id.guess_content_title)
        // Cancel closes the dialog with cancel(), notifies the listener and logs a "cancel" event;
        // it never sets isExitApp.
        tvCancel.setOnClickListener {
            dialog?.cancel()
            cancelListener?.onExitRetentionCancel()
            IdeoApp.LogFireHoseEvent(
                RetentionEvent(
                    getPageTitle(tabFragment), "", "", "", "",
                    "cancel"
                )
            )
        }
        // Confirm only hides the player and flags isExitApp; the exit itself runs from onDestroy
        // after dismiss tears the fragment down.
        tvConfirm.setOnClickListener {
            dialog?.dismiss()
            isExitApp = true
            PlayerManager.getInstance().setPlayerViewGone()
            IdeoApp.LogFireHoseEvent(
                RetentionEvent(
                    getPageTitle(tabFragment), "", "", "", "",
                    "confirm"
                )
            )

        }
        // Initial focus goes to confirm, and its focused color is set here by hand because the
        // focus listeners are attached only below.
        tvConfirm.requestFocus()
        exitConfirmText?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.retention_text_color_focused)
        )
        tvCancel.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                exitCancelText?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.retention_text_color_focused)
                )
            } else {
                exitCancelText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
        }
        tvConfirm.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                exitConfirmText?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.retention_text_color_focused)
                )
            } else {
                exitConfirmText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
        }
        // Left moves focus to the first card, right to the last visible card of the first row. In
        // both cases it returns false, so the key is not consumed.
        tvConfirm.setOnKeyListener { v, keyCode, event ->
            var focusView: View? = null
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Consumes left when there are no channels or none were counted, so focus cannot
                // leave the button row.
                if (!(retentionResponse?.channels?.isNotEmpty() == true) || columnNumber < numberOne) {
                    return@setOnKeyListener true
                }
                focusView = exitRetentionGridView?.getChildAt(0)
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!(retentionResponse?.channels?.isNotEmpty() == true)) {
                    return@setOnKeyListener true
                }
                // Example for right: with columnNumber 3 focus goes to child 2, and with 7 it goes
                // to child 4, the fifth card. postRetention never shows more than five cards.
                focusView = if (columnNumber >= numberFour + 1) {
                    exitRetentionGridView?.getChildAt(numberFour)
                } else if (columnNumber < numberOne) {
                    return@setOnKeyListener true
                } else {
                    exitRetentionGridView?.getChildAt(columnNumber - 1)
                }
            } else {
                return@setOnKeyListener false
            }
            focusView?.requestFocus()
            return@setOnKeyListener false
        }
        // Cancel shares the same left and right focus rules through the companion handler.
        tvCancel.setOnKeyListener { v, keyCode, event -> handleGridDpadKeySecondary(this, v, keyCode, event) }

        // In kids mode the recommendation area and titles are hidden and no list is posted.
        if (!DeviceProfile.kidsMode) {
            Timber.tag(TAG)
            Timber.i("onCreateView:retentionResponse %s", retentionResponse)
            postRetention(retentionResponse)
        } else {
            controlVisibility()
        }

        return view
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The 900 ms delay runs on the main looper, so the exit happens only after the dialog is
        // gone.
        if (isExitApp) {
            Handler(Looper.getMainLooper()).postDelayed(
                { IdeoApp.getSingleStance().exitApp() }, 900
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Any pause, such as starting PlayerActivity or leaving the screen, dismisses the dialog.
        dismiss()
    }

    /**
     * Styles the window on every resume: transparent background, the retention animation, bottom
     * gravity, full width and content height.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog!!.window
        setShowsDialog(true)
        if (window != null) {
            window.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(requireContext(), R.color.transparent))
            )
            val params = window.attributes
            params.windowAnimations = (R.style.retention_GridView)
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }
    }

    /**
     * Hides the recommendation title, content area and guess title together; the buttons and the
     * reminder notice stay visible.
     */
    internal fun controlVisibility() {
        retentionTitle?.visibility = View.GONE
        exitRecommendContent?.visibility = View.GONE
        guessTitle?.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the observer stops with the view and not with the
        // fragment.
        listMutableLiveData.observe(viewLifecycleOwner, dataObserver)
    }

    /**
     * Builds a new ArrayObjectAdapter and bridge adapter for each posted list and then adds every
     * item, so the grid always shows exactly the latest list.
     */
    private val dataObserver = Observer<LinkedList<ChannelDataObject>> {
        val bridgeAdapter: ArrayObjectAdapter?
        val adapter = ExitRetentionDialogAdapter()
        bridgeAdapter = ArrayObjectAdapter(adapter)
        Timber.tag(TAG)
        Timber.i("ChannelDataObject size  %s", it.size)
        val size = it.size
        // Example: 7 items give 5 columns and 3 items give 3. An empty list leaves the column
        // count unchanged.
        if (size >= retentionColumn) {
            exitRetentionGridView?.setNumColumns(retentionColumn)
        } else if (size == numberOne) {
            exitRetentionGridView?.setNumColumns(numberOne)
        } else if (size == numberTwo) {
            exitRetentionGridView?.setNumColumns(numberTwo)
        } else if (size == numberThree) {
            exitRetentionGridView?.setNumColumns(numberThree)
        } else if (size == numberFour) {
            exitRetentionGridView?.setNumColumns(numberFour)
        }

        // Focus on a card stores that card's channel and DRM; a click starts the two-step playback
        // request only while no other request is running.
        val retentionItemBridgeAdapter = object : RetentionItemBridgeAdapter(bridgeAdapter) {
            override fun getOnItemFocusChangedListener(): OnItemFocusChangedListener {
                return object : OnItemFocusChangedListener {

                    override fun onItemFocusChanged(
                        itemView: View?,
                        viewHolder: ItemBridgeAdapter.ViewHolder?,
                        item: Any?,
                        hasFocus: Boolean,
                        position: Int,
                    ) {
                        if (hasFocus) {
                            if (item is ChannelDataObject) {
                                item.channel?.let {
                                    drm = it.drm
                                    mChannelCardData.value = it
                                    mCurrentFocusedChannel = it
                                }
                            }
                        }
                    }
                }
            }

            override fun getOnItemViewClickedListener(): OnItemViewClickedListener {
                return OnItemViewClickedListener { _, _, item, pos ->
                    if (item is ChannelDataObject) {
                        if (secondRequestDown == true) {
                            requestChannelDataFromServer(item.bundleId, pos)
                        }
                    }
                }
            }
        }
        exitRetentionGridView?.setAdapter(retentionItemBridgeAdapter)
        exitRetentionGridView?.setColumnWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        // Items are added after the adapter is attached, so the grid fills from this one addAll.
        bridgeAdapter.addAll(0, it)

    }

    /**
     * Needs to be called before onCreateView, which reads retentionResponse. columnNumber counts
     * every channel in the response, including those beyond the five shown.
     */
    fun setData(retentionResponse: ExitRetention?) {
        columnNumber = retentionResponse?.channels?.size ?: 0
        this.retentionResponse = retentionResponse
        dataRequestDown = true
    }

    /**
     * Receives only the cancel outcomes, from the back key and the cancel button; confirm does not
     * call it.
     */
    interface IExitRetentionListener {
        fun onExitRetentionCancel()
    }

    companion object {
        /**
         * Key handler of the cancel button, also reached from app.ui.listeners.AccountKeyListener.
         * The label keeps the returns of the listener it was written as.
         */
        @JvmStatic
        fun handleGridDpadKeySecondary(d: ExitRetentionDialog, v: View, keyCode: Int, event: KeyEvent?): Boolean =
            d.run setOnKeyListener@{
                // Receives the dialog as the run receiver, so the same private fields and limits
                // as the confirm key handler apply.
                var focusView: View? = null
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (!(retentionResponse?.channels?.isNotEmpty() == true) || columnNumber < numberOne) {
                        return@setOnKeyListener true
                    }
                    focusView = exitRetentionGridView?.getChildAt(0)
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (!(retentionResponse?.channels?.isNotEmpty() == true)) {
                        return@setOnKeyListener true
                    }
                    focusView = if (columnNumber >= numberFour + 1) {
                        exitRetentionGridView?.getChildAt(numberFour)
                    } else if (columnNumber < numberOne) {
                        return@setOnKeyListener true
                    } else {
                        exitRetentionGridView?.getChildAt(columnNumber - 1)
                    }
                } else {
                    return@setOnKeyListener false
                }
                focusView?.requestFocus()
                return@setOnKeyListener false
            }
    }

    /**
     * Fetches program data for one channel by server id. After caching the result, it hands the
     * channel to onEpgChannelReady on the UI thread, or shows a toast when no program is left.
     */
    internal fun getEPGByChannelId(channelId: String, pos: Int) {
        if (isExitApp) {
            Timber.i("getEPGByChannelId, but exitApp. ignore other task.")
            return
        }
        // Element 0 is sent as the start and element 1 as the end of the EPG request window.
        val reqStringData: List<String> = Utils.getEpgRequestTime(3)
        NetworkUtils.tclChannelApiService.getEPGByChannelId(
            start = reqStringData[0], end = reqStringData[1],
            bundleIds = listOf(channelId)
        ).enqueue(object : Callback<List<Channel>> {
            override fun onFailure(call: Call<List<Channel>>, e: Throwable) {
                Timber.w("get epg fail. ${e.localizedMessage}")
            }

            override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {
                if (response.isSuccessful) {
                    val data = response.body()
                    // An empty or missing body ends the flow with only a log entry, with no toast.
                    if (data.isNullOrEmpty()) {
                        Timber.tag(TAG)
                        Timber.e("get channel  list  empty or null. $channelId:" + reqStringData[0] + '-'.toString() + reqStringData[1] + " ")
                        return
                    }
                    val channel = data.first()
                    val programs: List<Program>? = channel.programs

                    if (programs.isNullOrEmpty()) {
                        Timber.tag(TAG)
                        Timber.e("get channel program list  empty or null. $channelId:" + reqStringData[0] + '-'.toString() + reqStringData[1] + " ")
                        return
                    }
                    // Drops programs before the current time and refreshes the program list, so
                    // the first remaining program is the one to play.
                    channel.filterStartTime(System.currentTimeMillis())
                    channel.updateForApiProgramlistByChannelIds()
                    val program = channel.programs?.first()
                    program?.let { p ->
                        if (channel.media != null && channel.media != p.media) {
                            Timber.e("channel. url not same with program! chl:" + channel.bundleId)
                            Timber.tag("MEDIA")
                            Timber.d("channel.url: " + channel.media + ", media:" + p.media + "  ")
                            Timber.tag("MEDIA")
                            Timber.d("### ${call.request().url}  ")
                        }

                        // The channel media wins whenever it is non-empty, so playback uses the
                        // channel URL.
                        if (!TextUtils.isEmpty(channel.media)) {
                            p.media = channel.media
                        }

                        // cache the loaded channel and keep it for history
                        ChannelManager.instance.addItem(channel, false)
                        HistoryManager.getInstance().addCachedChlForHistory(channel)

                        // Caching above still happens after the dialog is gone or exit was chosen;
                        // only the UI step is skipped.
                        if (!isScreenAlive() || isExitApp) {
                            Timber.i("Exit retention , fragment is not valid.")
                            return
                        }

                        activity?.runOnUiThread {
                            onEpgChannelReady(channel, pos)
                        }
                    } ?: run {
                        // no program could be played or the activity is gone
                        if (!isScreenAlive() || isExitApp) {
                            Timber.i("Exit retention , fragment is not valid.")
                            return
                        }

                        Timber.tag(TAG)
                        Timber.e("get retention empty channel exception")
                        requireContext().let {
                            Toast.makeText(
                                it,
                                it.getString(R.string.string_favorite_channel_play_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    Timber.e("EPG API error")
                }
            }
        })
    }

    /**
     * The EPG result is used only if it belongs to the channel still stored in
     * mCurrentFocusedChannel. Playback is then built from that stored channel, not from the EPG
     * channel.
     */
    private fun onEpgChannelReady(channel: Channel, mSelectIndex: Int) {
        val nowClickedBundleId =
            mCurrentFocusedChannel?.bundleId
        val loadedBundleId = channel.programs.first().bundleId

        // Example: if focus moved to a card with bundle id B while the EPG for A was loading, the
        // ids differ and the result is dropped.
        if (nowClickedBundleId != loadedBundleId) {
            Timber.tag(TAG)
            Timber.e("two channel click,  now:${nowClickedBundleId},  $loadedBundleId")
            return
        }

        mCurrentFocusedChannel?.let {

            val program = Channel.toProgram(it)
            program?.run {
                startChannelActivity(program, mSelectIndex)
            }
        }
    }

    /**
     * Tab containers and the favorites page report their own page name; any other fragment is
     * named by its class.
     */
    private fun getPageTitle(fragment: MenuLaunchableFragment): String {
        val f = fragment
        return if (f is TabContainerFragment) {
            f.getPageFragmentName()
        } else if (f is FavoriteFragment) {
            f.pageFragmentName
        } else {
            f.javaClass.simpleName
        }
    }


    /**
     * False once the fragment is detached, has lost its context or is being removed. This gates
     * every UI step after a network result.
     */
    internal fun isScreenAlive(): Boolean {
        return !(isDetached || context == null || isRemoving)
    }

    /**
     * Hides the recommendation title when it is null or empty. It turns at most five channels into
     * cards and hides the whole area when there are none.
     */
    private fun postRetention(retentionResponse: ExitRetention?) {
        exitList.clear()
        val channels = retentionResponse?.channels
        val title = retentionResponse?.title
        val emptyTitle = title != null && title.isEmpty()
        if (!emptyTitle && title != null) {
            retentionTitle?.text = title
        } else {
            retentionTitle?.visibility = View.GONE
        }
        if (!channels.isNullOrEmpty()) {
            var i = 0
            for (channel in channels) {
                // The counter is raised before the check, so the sixth channel makes it 6 and ends
                // the loop after five cards.
                if (++i > 5) {
                    break
                }
                val item = ChannelDataObject()
                item.bundleId = channel.bundleId
                item.postHorizontalSmall = "${channel.phSmall}"
                item.channel = channel
                exitList.add(item)
            }
            Timber.tag(TAG)
            Timber.i("postRetention: exitList size %s", exitList.size)
            listMutableLiveData.value = exitList
        } else {
            controlVisibility()
        }
        dataRequestDown = true
    }

    /**
     * Blocks the calling thread on the channel lookup, so it must run off the main thread. A null
     * result leaves channelsResponse null, and the flag is reset either way.
     */
    internal fun requestChannelData() {
        if (channelList.size > 0) {
            (TCLChannelApis.blockExecute(
                tclApiService.getChannelListByBundleIds(
                    bundleIds = channelList
                )
            ) as List<Channel>?)?.let {
                channelsResponse = it
            }
        }
        secondRequestDown = true
    }

    /**
     * Clears the previous lookup state and closes the click gate before starting the IO coroutine.
     */
    internal fun requestChannelDataFromServer(bundleId: String, pos: Int) {
        channelList.clear()
        channelsResponse = null
        secondRequestDown = false
        // Uncaught errors in this coroutine go to retentionCoroutineExceptionHandler, which hides
        // the recommendation area.
        CoroutineScope(Dispatchers.IO + retentionCoroutineExceptionHandler).launch {
            channelList.add(bundleId)
            requestChannelData()
            // A null response shows the failure toast on the main thread, unless exit was chosen
            // or the screen is gone.
            if (channelsResponse == null) {
                withContext(Dispatchers.Main) {
                    secondRequestDown = true
                    Timber.tag(TAG)
                    Timber.e("requestChannelDataFromServer data exception")
                    if (!isExitApp && isScreenAlive()) {
                        val errorMsg: String =
                            getResources().getString(R.string.data_request_fail)
                        Utils.showToast(errorMsg)
                    }
                }
            } else {
                // An empty list ends the flow quietly; otherwise the first channel becomes the
                // focused channel that onEpgChannelReady later checks against.
                val channel = channelsResponse?.firstOrNull() ?: return@launch
                drm = channel.drm
                mCurrentFocusedChannel = channel
                Timber.tag(TAG)
                Timber.i("requestChannelDataFromServer: %s", channel)
                getEPGByChannelId(
                    channel.serverId,
                    pos
                )
            }
        }
    }

    /**
     * Runs its work on the UI thread, since it hides views, and does nothing when the fragment has
     * no activity.
     */
    private val retentionCoroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        activity?.runOnUiThread {
            dataRequestDown = true
            controlVisibility()
            Timber.tag(TAG)
            Timber.e("load_retention_content_fail： %s", throwable.message)
        }
    }
    /**
     * Adjusts D-pad down on the grid and records the selected position; it always returns false,
     * so the grid's own key handling still runs.
     */
    private val mGridViewCallback = object : RetentionGridView.OnGridViewCallback {
        override fun onItemSelected(currentPosition: Int, ketCode: Int): Boolean {
            if (ketCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                val data = listMutableLiveData.value ?: return false
                // Example with 7 items and 5 columns: row 1 and column 2. From position 3, nowRow
                // is 0 and nowColumn is 3.
                val row = data.size / retentionColumn
                val column = data.size % retentionColumn
                val nowRow = currentPosition / retentionColumn
                var nowColumn = currentPosition % retentionColumn
                // on the last row, move focus to the last item when the column below is empty
                if (nowColumn != 0 && row - 1 == nowRow) {
                    if (++nowColumn > column && column != 0) {
                        exitRetentionGridView?.get(exitRetentionGridView!!.childCount - 1)!!.requestFocus()
                    }
                }

            }
            return false
        }

        override fun onItemSelectedCurrent(currentPosition: Int) {
            lastFocusPosition = currentPosition
            Timber.tag(TAG)
            Timber.i("onItemSelectedCurrent: currentPosition%s", currentPosition)
        }
    }

    /**
     * Logs a "play" event and starts PlayerActivity with the program, DRM and state. The dialog is
     * dismissed first, so its onPause dismissal has nothing left to close.
     */
    internal fun startChannelActivity(program: Program, mSelectIndex: Int) {
        // Example: an empty type and index 2 give "Retention::2", which is both the event state
        // and the index extra.
        val state = "Retention:${retentionResponse?.type ?: ""}:$mSelectIndex"
        val channelId = program.bundleId ?: ""
        val item = "channel"
        val focusState = "play"
        var logEvent = RetentionEvent(
            getPageTitle(tabFragment),
            channelId,
            state,
            program.name,
            item,
            focusState
        )
        IdeoApp.LogFireHoseEvent(logEvent)

        val intent = Intent(requireContext(), PlayerActivity::class.java)
        intent.putExtra("key_program", program)
        intent.putExtra("Key_drm", drm)
        intent.putExtra("key_program_indexinfo", state)
        intent.putExtra("key_playing_type", 1)
        intent.putExtra("key_switch", "1")
        intent.putExtra("key_from_retention_dialog", true)
        // dismiss does not set isExitApp, so the app keeps running while the player opens.
        dialog?.dismiss()
        startActivity(intent)
    }

    /**
     * One grid card: the bundle id used for the click request, the source channel, and the small
     * poster string taken from the channel.
     */
    class ChannelDataObject {
        var bundleId = ""
        var channel: Channel? = null
        private var title = ""
        var postHorizontalSmall = ""
        /**
         * True when no channel is attached to this card.
         */
        fun channelResultData(): Boolean {
            return (channel == null)
        }
    }

    /**
     * Shows the earliest reminder from ReminderManager, with element 0 of the formatted date as
     * the time and element 1 as the date; with no reminder the notice is hidden.
     */
    private fun updateReminderNoticeView(exitLayout: View?) {
        if (exitLayout == null) {
            return
        }
        val rootLayout = exitLayout.findViewById<View>(R.id.exit_has_reminder_root)
        val reminder = ReminderManager.getInstance().getFirstReminder()
        if (reminder == null) {
            rootLayout.visibility = View.GONE
        } else {
            val timeText = rootLayout.findViewById<TextView>(R.id.exit_has_reminder_notice_time)
            val dateText = rootLayout.findViewById<TextView>(R.id.exit_has_reminder_notice_date)
            val noticeDate =
                ProgramGuideUtil.getExitReminderDateFormat(reminder.startTime)
            timeText.text = noticeDate.get(0)
            dateText.text = noticeDate.get(1) + ordinalSuffix(noticeDate.get(1))
            rootLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Takes the trailing digits of the text as the day; null, empty or digit-free text gives "th".
     */
    private fun ordinalSuffix(date: String?): String {
        val day = (date ?: "").takeLastWhile { it.isDigit() }.toIntOrNull() ?: return "th"
        // Example: 12 gives "th" through this teen rule, 21 gives "st", 3 gives "rd" and 23 gives
        // "rd".
        if (day % 100 in 11..13) return "th"
        return when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }
}
