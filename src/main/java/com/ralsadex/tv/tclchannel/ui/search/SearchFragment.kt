/*
 * Runs a TV search screen in which an on-screen keypad or voice input fills a SearchEditText, and
 * searchData sends paged keyword queries on IO coroutines. Each query's results become
 * VodAndChannelDataObject entries in searchList, which is posted through listMutableLiveData;
 * dataObserver then rebuilds the grid adapter. An empty field or an empty result falls back to
 * trending: its ids are split into vod and channel maps, resolved by bundle id, merged and sorted
 * by order. A click on a search result first looks the item up again by bundle id, then opens
 * VodActivity or, for a channel, loads its EPG program before PlayerActivity. dataRequestDown
 * keeps search requests from overlapping, and the lastSearch* fields feed the analytics Search
 * events.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.Search
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.favorite.Trending
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.search.SearchResponse
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteVerticalGridView
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoSpeechRecognizer
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import com.ralsadex.tv.plus.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.LinkedList

/**
 * Receives recognized speech through the IdeoSpeechRecognizer.Listener callbacks onResults,
 * onStartListening, onStopListening and onError.
 */
class SearchFragment : MenuLaunchableFragment(), View.OnClickListener, IdeoSpeechRecognizer.Listener {
  /**
   * True while the keypad is hidden (voice mode); setKeypadVisiable sets it, and any keypad key
   * other than the search icon clears it. Through lastSearchType it chooses "voice" or "type" in
   * analytics events.
   */
  private var isVoiceSearch: Boolean = false
  var channelsResponse: List<Channel>? = null
  var mChannelProgram: Program? = null
  var mCurrentFocusedProgram: Program? = null
  var mCurrentFocusedChannel: Channel? = null
  val vodChannelList = mutableListOf<String>()
  val channelList = mutableListOf<String>()
  /**
   * Accumulates results across pages: it is cleared for page 1 and appended to on load-more, and
   * the same instance is posted each time.
   */
  private val searchList = LinkedList<VodAndChannelDataObject>()
  var vodResponse: List<Program>? = null
  var trendingVodResponse: List<Program>? = null
  var trendingChannelsResponse: List<Channel>? = null
  var drm: Drm? = null
  /**
   * Starts high so the load-more check in onItemSelectedCurrent does not stop paging before the
   * first response sets the real value.
   */
  var totalPages = 1000
  /**
   * Caret index used by keypad editing; in moveMode, characters are inserted and deleted at this
   * index instead of at the end.
   */
  private var positionIndex = 0
  private var lastSearchType = isVoiceSearch
  private var lastSearchText = ""
  /**
   * Duration in ms of the previous search request, reported as "<trend>-<ms>" in the next Search
   * event.
   */
  private var lastSearchTimeMs: Long = 0
  /**
   * One of the SearchResultType ids; it drives getIndexInfo and allows load-more only for
   * TYPE_SEARCH.
   */
  var searchResultType = SearchResultType.TYPE_TRENDING.id
  private var lastSearchResultType = SearchResultType.TYPE_TRENDING.id
  private var lastServerSearchType: String? = null
  private var localResponse: SearchResponse? = null
  /**
   * Grid column count: 3 with the keypad shown, 5 in voice mode. It also sets how close to the end
   * the focus must be before the next page loads.
   */
  var TRENDING_COLUMNS = 3
  /**
   * Keyed by bundle id, so a duplicate trending id keeps only its last order.
   */
  var mChannelTrendingMap: MutableMap<String, SearchObject> = mutableMapOf()
  var mVodTrendingMap: MutableMap<String, SearchObject> = mutableMapOf()
  var listMutableLiveData = MutableLiveData<LinkedList<VodAndChannelDataObject>>()
  /**
   * When false, the blink runnable still re-posts itself but leaves the text and selection alone.
   * It is false while the field has focus or voice mode is on.
   */
  private var shouldBlink = true
  var mVodCardData = MutableLiveData<Program>()
  var mChannelCardData = MutableLiveData<Channel>()
  var mKeyBoardView: LinearLayout? = null
  lateinit var mEditText: SearchEditText
  var mGridView: com.ralsadex.tv.tclchannel.ui.favorite.FavoriteVerticalGridView? = null
  private var sTextView: TextView? = null
  private var zTextView: TextView? = null
  private var eTextView: TextView? = null
  private var lTextView: TextView? = null
  private var num1TextView: TextView? = null
  private var num8TextView: TextView? = null
  private var progress: ProgressBar? = null
  private var searchResult: LinearLayoutCompat? = null
  private var emptyTextView: ImageView? = null
  private var deleteTextView: ImageView? = null
  private lateinit var mKeypadSearchBtn: ImageView
  private lateinit var mVoiceSearchIcon: ImageView
  private var garbageBasket: ImageView? = null
  var mostSearch: TextView? = null
  private var mExtraHintView: TextView? = null
  private var ideoSpeechRecognizer: IdeoSpeechRecognizer? = null
  /**
   * Set by the left and right caret keys; while it is true, typed characters go at positionIndex
   * instead of being appended.
   */
  private var moveMode = false
  var page = 1
  var lastFocusPosition = -1
  val mHandler = Handler(Looper.getMainLooper())
  /**
   * True when no search request is in flight. searchData and load-more set it to false before
   * sending, and it goes back to true after results are posted or on failure.
   */
  var dataRequestDown = true
  /**
   * False while the bundle-id lookup that follows a grid click is running.
   */
  var secondRequestDown: Boolean? = true
  /**
   * Caret position seen on the previous key event of the edit text; it decides when DPAD_LEFT
   * opens the navigation menu.
   */
  private var lastPosition = -1
  var lastSelectView: View? = null
  private val tclApiService by lazy { NetworkUtils.tclChannelApiService }
  /**
   * Logs the failure and shows the heading without the grid or the progress bar.
   */
  private val trendCoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    Timber.e(throwable)
    activity?.runOnUiThread { trendingExceptionShown() }
  }
  /**
   * Besides showing the empty tip, it resets dataRequestDown so a later search can still be sent.
   */
  private val searchCoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    Timber.e(throwable)
    dataRequestDown = true
    activity?.runOnUiThread { showEmptyTip() }
  }
  /**
   * Posts a runnable that re-posts itself every 500 ms until mHandler's callbacks are removed,
   * which the caret keys and onDestroy do. Each tick re-applies the selection: leftMove with text
   * "abc" and positionIndex 1 selects 1, while neither flag selects the end, 3.
   */
  private fun blink(leftMove: Boolean, rightMove: Boolean) {
    mHandler.post(object : Runnable {
      override fun run() {
        if (shouldBlink) {
          val viewText = mEditText.text?.length!!
          mEditText.isPressed = true
          mEditText.text = mEditText.text
          if (viewText >= 0) {
            when {
              leftMove && viewText > 0 -> {
                mEditText.setSelection(positionIndex)
              }
              // Moving right honors positionIndex only while it is below the length; at the end
              // the else branch puts the caret after the last character.
              rightMove && positionIndex < viewText -> {
                mEditText.setSelection(positionIndex)
              }
              else -> {
                mEditText.setSelection(viewText)
              }
            }
          }
        }
        mHandler.postDelayed(this, 500)
      }
    })
  }
  /**
   * Loading state: the progress bar replaces the results and heading until controlVisibilityShown
   * or trendingExceptionShown runs.
   */
  private fun controlVisibilityHidden() {
    progress?.visibility = View.VISIBLE
    searchResult?.visibility = View.GONE
    mostSearch?.visibility = View.GONE
  }
  fun controlVisibilityShown() {
    progress?.visibility = View.GONE
    searchResult?.visibility = View.VISIBLE
    mostSearch?.visibility = View.VISIBLE
  }
  /**
   * Failure state for trending: the progress bar and grid are hidden but the heading stays.
   */
  fun trendingExceptionShown() {
    progress?.visibility = View.GONE
    searchResult?.visibility = View.GONE
    mostSearch?.visibility = View.VISIBLE
  }
  @SuppressLint("ObjectAnimatorBinding")
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(R.layout.fragment_search, container, false)
    mExtraHintView = view.findViewById(R.id.search_extra_hint)
    mKeyBoardView = view.findViewById(R.id.search_content_edit_control)
    mEditText = view.findViewById(R.id.search_edittext)
    mGridView = view.findViewById(R.id.search_right_program)
    mGridView?.setCallback(mGridViewCallback)
    sTextView = view.findViewById(R.id.s)
    zTextView = view.findViewById(R.id.z)
    eTextView = view.findViewById(R.id.e)
    lTextView = view.findViewById(R.id.l)
    num1TextView = view.findViewById(R.id.num1)
    num8TextView = view.findViewById(R.id.num8)
    garbageBasket = view.findViewById(R.id.garbage_basket)
    mostSearch = view.findViewById(R.id.most_search)
    mKeypadSearchBtn = view.findViewById(R.id.search_icon)
    mVoiceSearchIcon = view.findViewById(R.id.voice_search_icon)
    if (IdeoApp.isFireTv()) {
      mVoiceSearchIcon.visibility = View.GONE
      mEditText.setPadding(0, 0, 0, 9)
    }
    emptyTextView = view.findViewById(R.id.empty_symbol)
    deleteTextView = view.findViewById(R.id.delete)
    progress = view.findViewById(R.id.search_progress)
    searchResult = view.findViewById(R.id.search_result)
    // This key listener only records the focused view, so backFromMenu can return focus to the
    // search icon.
    mKeypadSearchBtn.setOnKeyListener { v, keyCode, event -> trackLastSelectView(event, keyCode, this, v) }
    // Devices that support voice input start in voice mode with the keypad hidden.
    isVoiceSearch = IdeoApp.isSupportVoiceInput()
    setKeypadVisiable(!isVoiceSearch)
    mExtraHintView?.visibility = if (IdeoApp.isSupportVoiceInput()) View.VISIBLE else View.GONE
    // Handles keys on the edit text. It returns true for DPAD_UP while focused, so focus can't
    // leave upward; every other key returns false and is passed on.
    val keyDispatchListener = { v: View, keyCode: Int, event: KeyEvent ->
      // A long press on DPAD_CENTER starts voice input
      if (v.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && IdeoApp.isSupportVoiceInput() &&
        (event.flags and KeyEvent.FLAG_LONG_PRESS) != 0
      ) {
        setKeypadVisiable(false)
        mEditText.requestFocus()
        onVoiceRecogonize()
      }
      if (event.action == KeyEvent.ACTION_UP) {
        if (mKeyBoardView?.visibility != View.VISIBLE) {
          onStopListening()
        }
      }
      if (v.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        true
      } else {
        // The click listener is installed again on every key event and captures that event. A
        // click then acts on the last captured key: a single center release either searches at
        // once or, if held under 300 ms, opens the keypad.
        mEditText.setOnClickListener {
          if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event
              .repeatCount == 0
          ) {
            if (IdeoApp.isFireTv()) {
              isVoiceSearch = false
              searchData()
            } else if (event.eventTime - event.downTime < 300) {
              setKeypadVisiable(true)
              mEditText.requestFocus()
            }
          }
        }
        if (isVoiceSearch && mEditText.text.isNotEmpty() && v.hasFocus()) {
          mExtraHintView?.setText(R.string.search_extra_hint_text_search_mode)
        } else {
          mExtraHintView?.setText(R.string.search_extra_hint_in_input_mode)
        }
        if (v.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
          // Checks the caret as it was before this event. The press that moves the caret to 0 does
          // not open the menu; the next LEFT press with the caret already at 0 does.
          if (lastPosition == 0 && mEditText.selectionStart == 0) {
            getNavigationMenuCallback().navMenuToggle(true, 40)
          }
          lastSelectView = v
        }
        lastPosition = mEditText.selectionStart
        false
      }
    }
    mEditText.setOnKeyListener(keyDispatchListener)
    // An empty field shows trending right away; otherwise the screen is marked as showing search
    // results.
    if (mEditText.length() == 0) {
      searchResultType = SearchResultType.TYPE_TRENDING.id
      requestTrending()
    } else searchResultType = SearchResultType.TYPE_SEARCH.id
    // Hides the system soft keyboard, since text comes only from the on-screen keypad or speech.
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    mEditText.showSoftInputOnFocus = false
    mEditText.requestFocus()
    blink(false, false)
    // Stops blinking while the field is focused and in voice mode. If the background is a
    // GradientDrawable, its stroke turns blue while focused.
    mEditText.setOnFocusChangeListener { _, hasFocus ->
      shouldBlink = !hasFocus
      if (isVoiceSearch) shouldBlink = false
      (mEditText.drawable as? GradientDrawable)?.also {
        it.setStroke(2,
          ContextCompat.getColor(requireContext(),
            if (hasFocus) R.color.blue_color else R.color.edittext_line_color))
      }
    }
    // In keypad mode only, the search icon shows as active once the field holds any text.
    mEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(editable: Editable?) {
        if (!isVoiceSearch) {
          mVoiceSearchIcon.setImageResource(
            if (editable?.length == 0) R.drawable.ic_text_search_unactive
            else R.drawable.ic_text_search_active)
        }
      }
    })
    mKeypadSearchBtn.setOnClickListener {
      searchData()
    }
    // Walks the keypad's view tree so every key gets the key and click handling.
    setItemClickListener(mKeyBoardView!!)
    // The fragment is the recognizer's listener, so speech events come back to onResults and the
    // other callbacks.
    ideoSpeechRecognizer = IdeoSpeechRecognizer(this)
    ideoSpeechRecognizer!!.initSpeechRecognizer(requireActivity())
    return view
  }
  /**
   * Builds the search query. For example, "news" on page 2 gives keyword=news, page=2 and
   * page_size=200, plus type=channel when FlavorConstants.IS_LITE is set.
   */
  private fun getSearchQueryMap(searchTerm: String, page: Int) = mutableMapOf<String, String>().apply {
    put("keyword", searchTerm)
    put("page", page.toString())
    put("page_size", "200")
    if (FlavorConstants.IS_LITE) {
      put("type", "channel")
    }
  }
  private fun isFragmentAlive(): Boolean {
    return isAdded && isResumed
  }
  /**
   * True for both TYPE_TRENDING and TYPE_NO_RESULT, judged by the previous search, not the current
   * one.
   */
  private fun isTrending(): Boolean {
    return lastSearchResultType != SearchResultType.TYPE_SEARCH.id
  }
  private fun trending(): String = if (isTrending()) "trend" else ""
  private fun sourceType(): String = lastServerSearchType ?: "unknown"
  /**
   * Maps the current result type to the "key_program_indexinfo" extra passed to the player and
   * detail screens; an unknown id is logged and treated as search.
   */
  private fun getIndexInfo(): String = when (searchResultType) {
    SearchResultType.TYPE_SEARCH.id -> "search:0:0"
    SearchResultType.TYPE_NO_RESULT.id -> "searchemptytrend:0:0"
    SearchResultType.TYPE_TRENDING.id -> "searchtrend:0:0"
    else -> {
      Timber.w("getIndexInfoWith: search result type invalid")
      "search:0:0"
    }
  }
  /**
   * Starts a new query at page 1. Blank text shows a toast, and a call made while a request is in
   * flight is ignored.
   */
  private fun searchData() {
    page = 1
    val searchText = mEditText.text.toString().trim()
    if (searchText.isNotEmpty()) {
      if (dataRequestDown) {
        dataRequestDown = false
        requestSearchProgram(page, false, searchText)
      }
    } else {
      Utils.showToast(resources.getString(R.string.Search_Result))
    }
  }
  /**
   * Shows loading, then runs the Retrofit call synchronously on an IO coroutine. A body is handed
   * to postSearchValue; a missing body shows the empty tip on Main. Afterwards, a "keepsearch"
   * event is logged for the previous query before the lastSearch* fields are overwritten with this
   * one, so the order of these steps matters.
   */
  fun requestSearchProgram(page: Int, loadMore: Boolean, requestText: String) {
    controlVisibilityHidden()
    CoroutineScope(Dispatchers.IO + searchCoroutineExceptionHandler).launch {
      val startTime = System.currentTimeMillis()
      val result = tclApiService.getSearchProgram(searchParam = getSearchQueryMap(requestText, page)).execute()
      val endTime = System.currentTimeMillis()
      totalPages = result.body()?.totalPages!!
      Timber.tag(TAG).i("requestSearchProgram:mEditText?.text.toString() %s", requestText)
      Timber.tag(TAG).i("requestSearchProgram:page %s", page)
      Timber.tag(TAG).i("requestSearchProgram:totalPages %s", totalPages)
      Timber.tag(TAG).i("requestSearchProgram:requestTime %s ms", endTime - startTime)
      val response = result.body()
      if (response != null) {
        postSearchValue(response, loadMore)
      } else {
        Timber.tag(TAG).i("load search empty, trending is empty")
        withContext(Dispatchers.Main) {
          dataRequestDown = true
          showEmptyTip()
        }
      }
      localResponse = response
      Timber.tag(TAG).i("data source: ${response?.data?.sourceType}")
      // The event for the previous query is logged only when a new first page is fetched, not on
      // load-more.
      if (lastSearchText.isNotEmpty() && page == 1) {
        IdeoApp.LogFireHoseEvent(
          Search(lastSearchText, "", "", "keepsearch", "", "",
            if (lastSearchType) "voice" else "type",
            "${trending()}-$lastSearchTimeMs",
            sourceType()))
      }
      // These fields now describe this query; later play, keepsearch and exit events report them.
      lastSearchType = isVoiceSearch
      lastSearchText = requestText
      lastSearchTimeMs = endTime - startTime
      lastSearchResultType = searchResultType
      lastServerSearchType = localResponse?.data?.sourceType
    }
  }
  @SuppressLint("SetTextI18n")
  private fun postSearchValue(searchData: SearchResponse, loadMore: Boolean) {
    if (!loadMore) {
      searchList.clear()
    }
    val items = searchData.data?.items
    if (!items.isNullOrEmpty()) {
      for (item in items) {
        val vodObject = VodAndChannelDataObject()
        vodObject.bundleId = item.bundleId.toString()
        vodObject.posterHorizontalSmall = item.posterHSmall.toString()
        vodObject.type = item.type.toString()
        searchList.add(vodObject)
      }
    }
    listMutableLiveData.postValue(searchList)
    // TYPE_NO_RESULT here makes isTrending true for the next event and sets the index info to
    // "searchemptytrend:0:0".
    searchResultType = if (searchList.size > 0) SearchResultType.TYPE_SEARCH.id else SearchResultType.TYPE_NO_RESULT.id
    Timber.tag(TAG).i("set search result type : $searchResultType ")
    dataRequestDown = true
    activity?.runOnUiThread {
      // The grid can take focus only when it has results.
      if (searchList.size > 0) {
        mGridView?.focusable = View.FOCUSABLE
      } else {
        mGridView?.focusable = View.NOT_FOCUSABLE
      }
      controlVisibilityShown()
      if (mEditText.text?.isNotEmpty() == true) {
        // More than 200 items means a later page has been appended (page_size is 200), so focus
        // returns to the grid at the last focused position.
        if (searchList.size > 200) {
          mGridView?.requestFocus()
          mGridView?.smoothScrollToPosition(lastFocusPosition)
        }
        // With no match, the heading says so and trending is requested, which replaces the grid
        // contents.
        if (searchList.size <= 0) {
          mostSearch?.text = resources.getString(R.string.no_results_matching)
          searchList.clear()
          requestTrending()
        } else {
          mostSearch?.text = searchData.data?.text
        }
      }
    }
  }
  @SuppressLint("SetTextI18n")
  fun showEmptyTip() {
    controlVisibilityShown()
    mostSearch?.text = "0${resources.getString(R.string.results_matching)}\"${mEditText.text}\""
    Utils.showToast(resources.getString(R.string.load_Search_content_fail))
  }
  /**
   * Fetches trending ids synchronously on IO and passes them to requestTrendingData; a missing
   * body shows the trending failure state.
   */
  fun requestTrending() {
    controlVisibilityHidden()
    CoroutineScope(Dispatchers.IO + trendCoroutineExceptionHandler).launch {
      val trendingResponse = NetworkUtils.tclChannelApiService.getTrending().execute()
      Timber.tag(TAG).i("requestTrending: trendingResponse%s", trendingResponse)
      val trending = trendingResponse.body()
      if (trending != null) {
        requestTrendingData(trending)
      } else {
        Timber.d("load search empty, trending is empty")
        withContext(Dispatchers.Main) {
          trendingExceptionShown()
        }
      }
    }
  }
  @SuppressLint("SetTextI18n")
  private fun requestTrendingData(trending: Trending) {
    val items = trending.items
    mVodTrendingMap.clear()
    mChannelTrendingMap.clear()
    if (items != null) {
      for (item in items) {
        val searchObject = SearchObject()
        if (item.type == "avod") {
          searchObject.bundleId = item.bundle_id
          searchObject.order = item.order
          mVodTrendingMap[item.bundle_id] = searchObject
        } else if (item.type == "channel") {
          searchObject.bundleId = item.bundle_id
          searchObject.order = item.order
          mChannelTrendingMap[item.bundle_id] = searchObject
        }
      }
    }
    channelList.clear()
    vodChannelList.clear()
    for ((_, value) in mVodTrendingMap) {
      vodChannelList.add(value.bundleId)
    }
    for ((_, value) in mChannelTrendingMap) {
      channelList.add(value.bundleId)
    }
    val list = LinkedList<VodAndChannelDataObject>()
    CoroutineScope(Dispatchers.IO + trendCoroutineExceptionHandler).launch {
      requestTrendingVodData()
      requestTrendingChannelData()
      trendingVodResponse?.forEach { program ->
        val vodObject = VodAndChannelDataObject()
        vodObject.bundleId = program.bundleId ?: ""
        // A vod's order is looked up by its bundle id; a program missing from the map gets 0.
        vodObject.order = mVodTrendingMap[vodObject.bundleId]?.order ?: 0
        vodObject.program = program
        vodObject.type = "avod"
        list.add(vodObject)
      }
      trendingChannelsResponse?.forEachIndexed { index, channel ->
        val channelObject = VodAndChannelDataObject()
        // Pairs the i-th returned channel with the i-th entry of mChannelTrendingMap, which keeps
        // insertion order. Channels beyond the map's size get order 0.
        channelObject.order = mChannelTrendingMap.values.elementAtOrNull(index)?.order ?: 0
        channelObject.channel = channel
        channelObject.type = "channel"
        list.add(channelObject)
      }
      // sortBy is stable, so equal orders keep vods ahead of channels. For example, a vod with
      // order 2 and a channel with order 1 end up channel first.
      list.sortBy { it.order }
      withContext(Dispatchers.Main) {
        listMutableLiveData.value = list
        controlVisibilityShown()
      }
    }
  }
  /**
   * Blocking call that must run off the main thread; when the result is null, the previous
   * trendingVodResponse is kept.
   */
  fun requestTrendingVodData() {
    if (vodChannelList.size > 0) {
      val list = TCLChannelApis.blockExecute(tclApiService.getVodListByBundleIds(bundleIds = vodChannelList))
      if (list != null) {
        trendingVodResponse = list
      }
    }
  }
  /**
   * Same as the vod lookup, but for the channel id list, storing into trendingChannelsResponse.
   */
  fun requestTrendingChannelData() {
    if (channelList.size > 0) {
      val list = TCLChannelApis.blockExecute(tclApiService.getChannelListByBundleIds(bundleIds = channelList))
      if (list != null) {
        trendingChannelsResponse = list
      }
    }
  }
  /**
   * Same lookup as for trending, but stores into vodResponse, which the click path in
   * requestVodDataFromServer reads.
   */
  fun requestVodData() {
    if (vodChannelList.size > 0) {
      val list = TCLChannelApis.blockExecute(tclApiService.getVodListByBundleIds(bundleIds = vodChannelList))
      if (list != null) {
        vodResponse = list
      }
    }
  }
  /**
   * Stores into channelsResponse, which requestChannelDataFromServer reads after a click on a
   * channel result.
   */
  fun requestChannelData() {
    if (channelList.size > 0) {
      val list = TCLChannelApis.blockExecute(tclApiService.getChannelListByBundleIds(bundleIds = channelList))
      if (list != null) {
        channelsResponse = list
      }
    }
  }
  /**
   * Narrows vodChannelList to the clicked id, fetches it, and opens the detail screen for the
   * first program returned; an empty reply opens nothing.
   */
  fun requestVodDataFromServer(bundleId: String) {
    secondRequestDown = false
    vodResponse = null
    vodChannelList.clear()
    CoroutineScope(Dispatchers.IO + searchCoroutineExceptionHandler).launch {
      vodChannelList.add(bundleId)
      requestVodData()
      withContext(Dispatchers.Main) {
        secondRequestDown = true
        vodResponse?.firstOrNull()?.let { startVodDetailActivity(it) }
      }
    }
  }
  /**
   * Looks up the clicked channel. Posting it to mChannelCardData makes its observer start watching
   * the channel's EPG program, and getEPGByChannelId requests the EPG for the same bundle id.
   */
  fun requestChannelDataFromServer(bundleId: String) {
    channelList.clear()
    channelsResponse = null
    secondRequestDown = false
    mChannelProgram = null
    CoroutineScope(Dispatchers.IO + searchCoroutineExceptionHandler).launch {
      channelList.add(bundleId)
      requestChannelData()
      withContext(Dispatchers.Main) {
        secondRequestDown = true
        channelsResponse?.firstOrNull()?.let {
          mCurrentFocusedChannel = it
          mChannelCardData.value = it
          getEPGByChannelId(bundleId)
        }
      }
    }
  }
  /**
   * Observes the channel's EPG program for the view lifecycle and caches each value in
   * mChannelProgram, which the channel click path reads before starting playback.
   */
  private fun getChannelProgram(channelId: String) {
    ChannelEntity(channelId).epgProgram.observe(viewLifecycleOwner) { program ->
      mChannelProgram = program
    }
  }
  /**
   * Handles a long press on DPAD_CENTER from the hosting screen the same way the edit text
   * listener does, and returns true so the key is consumed.
   */
  override fun onKeyDown(
    keyCode: Int,
    event: KeyEvent?,
  ): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event != null
      && (event.flags and KeyEvent.FLAG_LONG_PRESS) != 0
      && IdeoApp.isSupportVoiceInput()
    ) {
      Timber.tag(TAG).e("keyCode: $keyCode")
      setKeypadVisiable(false)
      mEditText.requestFocus()
      onVoiceRecogonize()
      true
    } else false
  }
  /**
   * Starts recognition only when RECORD_AUDIO is granted; otherwise it asks for the permission,
   * whose result is forwarded in onRequestPermissionsResult.
   */
  fun onVoiceRecogonize() {
    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      ideoSpeechRecognizer?.onDpadCenterKeyDwon()
    } else {
      ideoSpeechRecognizer?.requestFragmentRecordAudioPermission(this)
    }
  }
  /**
   * Switches between keypad mode (3 columns) and voice mode (5 columns); the hint texts, voice
   * icon, isVoiceSearch and grid column count all follow.
   */
  fun setKeypadVisiable(visible: Boolean) {
    if (visible) {
      isVoiceSearch = false
      mVoiceSearchIcon.setImageResource(R.drawable.ic_text_search_unactive)
      mEditText.setHint(R.string.search_hint_in_input_mode)
      mExtraHintView?.setText(R.string.search_extra_hint_in_input_mode)
      mKeyBoardView?.visibility = View.VISIBLE
      TRENDING_COLUMNS = 3
    } else {
      isVoiceSearch = true
      mVoiceSearchIcon.setImageResource(R.drawable.ic_voice_search_deactive)
      mEditText.setHint(R.string.search_hint_in_voice_mode)
      mExtraHintView?.setText(R.string.search_extra_hint_in_voice_mode)
      mKeyBoardView?.visibility = View.GONE
      TRENDING_COLUMNS = 5
    }
    mGridView?.setNumColumns(TRENDING_COLUMNS)
  }
  /**
   * Appends the recognized text and moves the caret to the end: "ab" plus "cd" sets positionIndex
   * to 4. It then searches right away.
   */
  override fun onResults(resultString: String) {
    if (ideoSpeechRecognizer == null && isFragmentAlive()) {
      return
    }
    val length = mEditText.text.length + resultString.length
    positionIndex = length
    mEditText.addSearchText(resultString, moveMode, length)
    mEditText.setSelection(mEditText.text.length)
    mExtraHintView?.setText(R.string.search_extra_hint_text_search_mode)
    onStopListening()
    searchData()
  }
  fun getEPGByChannelId(bundleId: String) {
    // Utils.getEpgRequestTime(3) supplies the window, with element 0 used as start and element 1
    // as end.
    val requestTime = Utils.getEpgRequestTime(3)
    NetworkUtils.tclChannelApiService.getEPGByChannelId(
      bundleIds = listOf(bundleId),
      start = requestTime[0],
      end = requestTime[1],
    ).enqueue(EpgResponseCallback(bundleId, requestTime, this))
  }
  // Plays the searched channel once its EPG request has answered
  private fun <T> epgCallback(channelId: String, requestTime: List<String>) = object : Callback<T> {
    // Plays whatever program is cached in mChannelProgram, if any.
    override fun onResponse(call: Call<T>, response: Response<T>) {
      Timber.tag(TAG).i("getEPGByChannelId: %s %s", channelId, requestTime)
      mChannelProgram?.let { startChannelActivity(it) }
    }
    override fun onFailure(call: Call<T>, t: Throwable) {
      Timber.tag(TAG).e(t, "getEPGByChannelId: %s", channelId)
    }
  }
  /**
   * Only ERROR_NO_MATCH shows a toast; other error types are only logged.
   */
  override fun onError(errorType: Int) {
    Timber.tag(TAG).i("onError: $errorType ${ideoSpeechRecognizer == null}")
    if (ideoSpeechRecognizer == null && !isFragmentAlive()) {
      return
    }
    if (errorType == SpeechRecognizer.ERROR_NO_MATCH) {
      Timber.tag("onerror ....")
      Utils.showLongToast(resources.getString(R.string.speech_no_match))
    }
  }
  /**
   * Each new listening session clears the field and the caret index before results arrive.
   */
  override fun onStartListening() {
    if (ideoSpeechRecognizer == null && isFragmentAlive()) {
      return
    }
    mEditText.setText("")
    positionIndex = 0
    mVoiceSearchIcon.setImageResource(R.drawable.ic_voice_search_active)
  }
  override fun onStopListening() {
    if (ideoSpeechRecognizer == null && isFragmentAlive()) {
      return
    }
    mVoiceSearchIcon.setImageResource(R.drawable.ic_voice_search_deactive)
  }
  /**
   * One grid cell. Search results carry only bundleId, poster and type, while trending cells carry
   * a resolved program or channel.
   */
  class VodAndChannelDataObject {
    var bundleId = ""
    var posterHorizontalSmall = ""
    var type = ""
    var title = ""
    var id = ""
    var program: Program? = null
    var channel: Channel? = null
    var order = 0
    /**
     * True for raw search results, which need a lookup by bundle id before they can be opened.
     */
    val isSearchResultData: Boolean
      get() = program == null && channel == null
  }
  class SearchObject {
    var bundleId = ""
    var type = ""
    var title = ""
    var order = 0
  }
  /**
   * Each emission builds a new presenter and adapter and swaps them into the grid instead of
   * updating the existing one.
   */
  private val dataObserver =
    Observer<LinkedList<VodAndChannelDataObject>> {
      this.mGridView?.setNumColumns(TRENDING_COLUMNS)
      val gridPresenter = ArrayObjectAdapter(SearchGridPresenter())
      val adapter = object : ItemBridgeAdapter(gridPresenter) {
        override fun onBind(viewHolder: ViewHolder) {
          super.onBind(viewHolder)
          // The click listener is set at bind time and reads the cell's item when clicked.
          viewHolder.itemView.setOnClickListener {
            val dataObject = viewHolder.item as? VodAndChannelDataObject ?: return@setOnClickListener
            // Recorded for the "search:<page>:<position>" analytics index.
            lastFocusPosition = viewHolder.adapterPosition
            val program = dataObject.program
            val channel = dataObject.channel
            when {
              // A search result's type picks the lookup: "channel" goes to the channel lookup, and
              // any other type to the vod lookup.
              dataObject.isSearchResultData -> {
                if (dataObject.type == "channel") {
                  requestChannelDataFromServer(dataObject.bundleId)
                } else {
                  requestVodDataFromServer(dataObject.bundleId)
                }
              }
              program != null -> startVodDetailActivity(program)
              channel != null -> {
                mCurrentFocusedChannel = channel
                mChannelCardData.value = channel
                // Plays only if the EPG program of this channel has already been loaded. Otherwise
                // the click does nothing.
                mChannelProgram?.takeIf { it.bundleId == channel.bundleId }?.let { startChannelActivity(it) }
              }
            }
          }
        }
      }
      this.mGridView?.setAdapter(adapter)
      gridPresenter.addAll(0, it)
    }
  /**
   * Both observers are bound to the view lifecycle, so they stop when the view is destroyed.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    this.mChannelCardData.observe(viewLifecycleOwner, mChannelCardDataObserver)
    this.listMutableLiveData.observe(viewLifecycleOwner, dataObserver)
  }
  companion object {
    var TAG = SearchFragment::class.java.simpleName
    // Named handlers of this screen's observers and listeners, reached from app.ui.listeners/support.
    @JvmStatic
    fun onDataChanged(f: SearchFragment, list: LinkedList<VodAndChannelDataObject>) = f.dataObserver.onChanged(list)
    @JvmStatic
    fun onChannelCardChanged(f: SearchFragment, channel: Channel) = f.mChannelCardDataObserver.onChanged(channel)
    @JvmStatic
    fun trackLastSelectView(event: KeyEvent?, keyCode: Int, f: SearchFragment, v: View): Boolean = with(f) {
      // Remembers the focused view so backFromMenu can restore focus; it returns false, so the key
      // still gets its default handling.
      if (v.hasFocus()) {
        lastSelectView = v
      }
      false
    }
    /**
     * A click on a keypad key: types its character, moves the caret, deletes, clears or searches.
     */
    @JvmStatic
    fun handleItemClick(f: SearchFragment, view: View) = with(f) {
        // Pressing any keypad key except the search icon leaves voice mode for later events.
        if (view.id != R.id.search_icon) {
          isVoiceSearch = false
        }
        Log.i(TAG, "setItemClickListener: view positionIndex${positionIndex}")
        // Outside moveMode, a key's character is appended: for "ab" plus "c", positionIndex
        // becomes 3 and the caret goes to the end. In moveMode, it is inserted at positionIndex,
        // which then advances by one.
        if (view is TextView) {
          val text = view.text.toString()
          if (!moveMode) {
            positionIndex = mEditText.text.length + 1
            mEditText.addSearchText(text, false, positionIndex)
            mEditText.setSelection(mEditText.text.length)
          } else {
            mEditText.addSearchText(text, true, positionIndex)
            positionIndex += 1
            mEditText.setSelection(positionIndex)
          }
        }
        if (view.id == R.id.empty_symbol) {
          if (!moveMode) {
            positionIndex = mEditText.text.length + 1
            mEditText.addSearchText(" ", false, positionIndex)
            mEditText.setSelection(mEditText.text.length)
          } else {
            mEditText.addSearchText(" ", true, positionIndex)
            positionIndex += 1
            mEditText.setSelection(positionIndex)
          }
        }
        // In moveMode, the character before positionIndex is deleted and the caret moves back one.
        // Otherwise the last character is deleted: for "abc", positionIndex goes to 3, the text
        // becomes "ab", and positionIndex ends at 2. Nothing happens when positionIndex is 0.
        if (view.id == R.id.delete) {
          if (positionIndex > 0) {
            if (moveMode) {
              mEditText.deleteSearchText(true, positionIndex)
              positionIndex -= 1
              mEditText.setSelection(positionIndex)
            }
          }
          if (positionIndex > 0) {
            if (!moveMode) {
              positionIndex = mEditText.text.length
              mEditText.deleteSearchText(false, positionIndex)
              mEditText.setSelection(mEditText.text.length)
            }
          }
          if (positionIndex > 0) {
            if (!moveMode) {
              positionIndex -= 1
            }
          }
        }
        // Stops the blink loop, moves the caret right, and leaves moveMode on reaching the end.
        // For "abc", going from 2 to 3 turns moveMode off. A new blink loop starts afterwards.
        if (view.id == R.id.right_skip) {
          mHandler.removeCallbacksAndMessages(null)
          if (positionIndex < mEditText.text?.length!!) {
            moveMode = true
            positionIndex += 1
          }
          if (positionIndex >= mEditText.text?.length!!) {
            positionIndex = mEditText.text.length
            moveMode = false
          }
          blink(false, true)
        }
        // Moves the caret left and enters moveMode unless the caret is already at 0.
        if (view.id == R.id.left_skip) {
          mHandler.removeCallbacksAndMessages(null)
          if (positionIndex != 0) {
            moveMode = true
            positionIndex -= 1
          }
          blink(true, false)
        }
        if (view.id == R.id.search_icon) {
          searchData()
        }
        // Clears the field and resets the caret index to 0.
        if (view.id == R.id.garbage_basket) {
          positionIndex = 0
          mEditText.text?.clear()
        }
    }
  }
  /**
   * Returns focus to the last view recorded by the key listeners.
   */
  override fun backFromMenu(focusNavMenu: Boolean) {
    lastSelectView?.requestFocus()
    Timber.tag(TAG).i("backFromMenu: ")
  }
  override fun onClick(v: View?) {
    Timber.tag(TAG).i("onClick: ")
  }
  /**
   * Logs a "play" event only after a search has run, then opens the player with playing type 1 and
   * the current index info.
   */
  fun startChannelActivity(program: Program) {
    if (lastSearchText.isNotEmpty()) {
      IdeoApp.LogFireHoseEvent(
        Search(lastSearchText,
          program.bundleId ?: "",
          "channel",
          "play",
          program.title ?: "",
          "search:$page:$lastFocusPosition",
          if (lastSearchType) "voice" else "type",
          "${trending()}-$lastSearchTimeMs",
          sourceType()))
    }
    with(Intent(requireContext(), PlayerActivity::class.java)) {
      putExtra("key_program", program)
      putExtra("Key_drm", drm)
      putExtra("key_playing_type", 1)
      putExtra("key_switch", "1")
      putExtra("key_program_indexinfo", getIndexInfo())
      startActivity(this)
    }
  }
  /**
   * The intent data comes from program.id, and the last path segment of that URI is stored in
   * Constants.programString: an id of "a/b" stores "b".
   */
  fun startVodDetailActivity(program: Program) {
    if (lastSearchText.isNotEmpty()) {
      IdeoApp.LogFireHoseEvent(
        Search(lastSearchText,
          program.bundleId.toString(),
          "vod",
          "play",
          program.title.toString(),
          "search:$page:$lastFocusPosition",
          if (lastSearchType) "voice" else "type",
          "${trending()}-$lastSearchTimeMs",
          sourceType()))
    }
    with(Intent(context, VodActivity::class.java)) {
      putExtra("Key_drm", drm)
      data = Uri.parse(program.id)
      if (program.isIdeoQna) {
        putExtra("key_ideo", true)
      }
      putExtra("key_vod_program", program)
      putExtra("key_program_indexinfo", getIndexInfo())
      Constants.programString = data?.lastPathSegment!!
      requireContext().startActivity(this)
    }
  }
  /**
   * Releases the shared player whenever the screen comes back to the front.
   */
  override fun onResume() {
    super.onResume()
    PlayerManager.getInstance().releasePlayer()
  }
  /**
   * Releases the recognizer and logs an "exit" event for the last query. It then stops the blink
   * loop, clears the lists and detaches the list observer.
   */
  override fun onDestroy() {
    super.onDestroy()
    ideoSpeechRecognizer?.destory()
    ideoSpeechRecognizer = null
    if (lastSearchText.isNotEmpty()) {
      IdeoApp.LogFireHoseEvent(
        Search(lastSearchText, "", "", "exit", "", "",
          if (lastSearchType) "voice" else "type",
          "${trending()}-$lastSearchTimeMs",
          sourceType()))
    }
    mHandler.removeCallbacksAndMessages(null)
    vodChannelList.clear()
    channelList.clear()
    searchList.clear()
    listMutableLiveData.removeObserver(dataObserver)
  }
  /**
   * Walks the view tree and gives every leaf the fragment's onClick, which only logs. The first
   * key event on a view then replaces its click listener with handleItemClick.
   */
  private fun setItemClickListener(v: View) {
    // The keypad click handling is (re)attached on each key event of the view
    v.setOnKeyListener { keyView, keyCode, _ ->
      v.setOnClickListener { view -> handleItemClick(this, view) }
      // From a key in the leftmost keypad column, DPAD_LEFT opens the navigation menu
      if (((lastSelectView?.id == garbageBasket?.id || lastSelectView?.id == num1TextView?.id ||
          lastSelectView?.id == num8TextView?.id || lastSelectView?.id == eTextView?.id ||
          lastSelectView?.id == lTextView?.id || lastSelectView?.id == sTextView?.id ||
          lastSelectView?.id == zTextView?.id) &&
          (garbageBasket?.hasFocus() == true || num1TextView?.hasFocus() == true ||
              num8TextView?.hasFocus() == true || eTextView?.hasFocus() == true ||
              lTextView?.hasFocus() == true || sTextView?.hasFocus() == true ||
              zTextView?.hasFocus() == true))
      ) {
        // Both the previously recorded view and the currently focused one must be leftmost-column
        // keys, so LEFT between other keys only moves focus.
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_LEFT -> {
            getNavigationMenuCallback().navMenuToggle(true, 40)
          }
        }
      }
      // Updated after the check, so the check above sees the view that had focus before this key.
      lastSelectView = keyView
      false
    }
    when (v) {
      is ViewGroup -> {
        for (i in 0 until v.childCount) {
          val child = v.getChildAt(i)
          setItemClickListener(child)
        }
      }
      else -> {
        v.setOnClickListener(this)
      }
    }
  }
  override fun onPermissionResult(result: Int) {
    Timber.tag(TAG).i("onPermissionResult: %s", result)
  }
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    // Lets the recognizer act on the RECORD_AUDIO permission result before the default handling
    // runs.
    ideoSpeechRecognizer?.onRequestPermissionsResult(requestCode, requireActivity(), permissions, grantResults)
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
  override fun focusOnTopTableMenu() {
    Timber.tag(TAG).i("focusOnTopTableMenu: ")
  }
  override fun goToMenu(index: Int) {
    Timber.tag(TAG).i("goToMenu: ")
  }
  /**
   * Returns false for back presses, so this fragment does not consume them.
   */
  override fun onBack(): Boolean = false
  override fun inSpeechScreen(): Boolean = true
  /**
   * Ids stored in searchResultType and lastSearchResultType; they are compared as plain ints.
   */
  sealed class SearchResultType(val id: Int) {
    object TYPE_SEARCH : SearchResultType(0)
    object TYPE_NO_RESULT : SearchResultType(1)
    object TYPE_TRENDING : SearchResultType(2)
  }
  /**
   * Starts the EPG program lookup using the channel's serverId, while the EPG request uses the
   * bundle id.
   */
  private val mChannelCardDataObserver = Observer<Channel> { channel ->
    getChannelProgram(channel.serverId)
  }
  // Keeps the focused position and loads the next result page when the end of the grid is reached
  private val mGridViewCallback = object : FavoriteVerticalGridView.OnGridViewCallback by SearchGridViewCallback(this) {
    override fun onItemSelectedCurrent(position: Int) {
      lastFocusPosition = position
      // Loads the next page only for search results, when no request is in flight and pages
      // remain, and once focus reaches the last row. For example, with 200 results and 3 columns,
      // position 197 or higher triggers page 2.
      if (searchResultType == SearchResultType.TYPE_SEARCH.id && dataRequestDown && page < totalPages &&
        position >= searchList.size - TRENDING_COLUMNS
      ) {
        page += 1
        dataRequestDown = false
        requestSearchProgram(page, true, lastSearchText)
      }
    }
  }
}
