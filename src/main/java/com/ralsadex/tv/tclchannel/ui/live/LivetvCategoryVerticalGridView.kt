/*
 * A vertical Leanback grid that lists live TV categories and switches between a narrow, collapsed
 * width and a wide, expanded width as focus enters and leaves it. Selection and focus changes
 * update the adapter's selectedIndex, refresh the old row and report the newly focused
 * UICategoryItem to the ILivetvCategoryListener set through setCategoryMenuListener. D-pad keys
 * are intercepted to leave the menu up, left or right. Menu events from the adapter are passed on
 * to that same listener. While the view is attached after setData, it is registered with
 * ProgramGuideManager, which calls onDataAdd and onDataDel to keep the selected index in step with
 * inserted and removed categories.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.leanback.widget.setFocusOutAllowed
import androidx.leanback.widget.setFocusOutSideAllowed
import androidx.recyclerview.widget.RecyclerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.PropertyUtils
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.item.IDataUpdate
import timber.log.Timber
import java.util.ArrayList

class LivetvCategoryVerticalGridView : VerticalGridView, ILivetvCategoryListener,
    IDataUpdate<UICategoryItem> {
    /**
     * Holds the selected index and expanded state that the rest of this view reads and changes; it
     * is created with the large-mode flag read when the class loads.
     */
    private var categoryAdapter: LivetvCategoryAdapter
    private var lastHeight = 0
    /**
     * widthSmall and widthLarge are the layout widths applied by setExpendState for the collapsed
     * and expanded states.
     */
    private var widthSmall: Int
    private var widthLarge: Int
    /**
     * Height of one category row in pixels, used by onLayout to work out how many rows fit and
     * what padding is left over.
     */
    private val itemHeight: Int

    private var livetvCategoryListener: ILivetvCategoryListener? = null

    /**
     * Last list passed to setData; only its size is read after that, in onDataDel.
     */
    private var uiCategoryList: List<UICategoryItem> = ArrayList()

    private var programGuideManager: ProgramGuideManager<*> = ProgramGuideManager.instance

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Wires the adapter back to this view as its navigation listener, so adapter clicks and focus
     * events go through the overrides below before reaching livetvCategoryListener.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {
        this.setFocusOutSideAllowed(false, true)
        this.setFocusOutAllowed(false, false)
        categoryAdapter = LivetvCategoryAdapter(isLargeMode)
        categoryAdapter.setNavigationListener(this)
        adapter = categoryAdapter
        context.resources.run {
            // The expanded width is the full row width: left space plus icon width and margins
            // plus text width and margin, so labels are visible only in this state.
            widthLarge = getDimensionPixelSize(R.dimen.navigation_menu_item_left_space) +
                    getDimensionPixelSize(R.dimen.navigation_menu_item_ic_width) +
                    getDimensionPixelSize(R.dimen.navigation_menu_item_ic_margin_left) +
                    getDimensionPixelSize(R.dimen.navigation_menu_item_ic_margin_right) +
                    getDimensionPixelSize(R.dimen.navigation_menu_item_txt_width) +
                    getDimensionPixelSize(R.dimen.navigation_menu_item_txt_margin_left)
            widthSmall = getDimensionPixelSize(R.dimen.livetv_category_list_w_small)

            itemHeight = getDimensionPixelSize(R.dimen.navigation_menu_item_height)
        }

        if (DBG) {
            Timber.d("params width.small:$widthSmall, large:$widthLarge ")
        }

        // The grid reports selection changes here; this is where a focused row becomes the
        // selected category.
        addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {


            override fun onChildViewHolderSelectedAndPositioned(
                parent: RecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int,
            ) {
            }

            // Only moves with a focused row count, so changing the selection from code without
            // focus does not change the selected category or the width.
            override fun onChildViewHolderSelected(
                parent: RecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int,
            ) {
                if (DBG) {
                    Timber.i("onChildViewHolderSelected : $position  ${child?.itemView?.hasFocus()}")
                }

                if (child?.itemView?.hasFocus() == true) {
                    val oldPos = categoryAdapter.selectedIndex
                    // Selecting the same row again is ignored, so there is no extra refresh and no
                    // duplicate onMenuFocused call.
                    if (oldPos == position) {
                        Timber.i("ignore selected position.")
                        return
                    }

                    // The menu expands before the selection is stored, so the wider layout is
                    // requested as soon as focus moves inside it.
                    setExpendState(true)  //进入菜单内才展开。

                    if (child == null) {
                        Timber.e("view holder is null! oldPos:$oldPos")
                        return
                    }

                    // The adapter keeps the new index before the old row is refreshed, so the
                    // refreshed old row draws as unselected.
                    categoryAdapter.selectedIndex = position
                    val tag = child.itemView?.tag

                    if (DBG) {
                        Timber.d("###   tag:$tag,  posInTag:$position, $child  ")
                    }
                    //刷新掉上一个被选中的category UI
                    if (isComputingLayout || scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        // RecyclerView does not allow adapter change notifications during layout
                        // or while scrolling, so the refresh of the old row is posted 20 ms later
                        // in that case; otherwise it runs at once.
                        postDelayed({
                            Timber.d("onFocusChange.delay,  ,notify old index:$oldPos")
                            categoryAdapter.notifyItemChanged(oldPos)
                        }, 20)
                    } else {
                        categoryAdapter.notifyItemChanged(oldPos)
                        if (DBG) {
                            Timber.d("onFocusChange.immed,  hasFocus:true ,notify old index:$oldPos")
                        }

                    }

                    // Each row view is expected to carry its UICategoryItem as its tag; that item
                    // is what the listener gets.
                    if (tag is UICategoryItem) {
                        if (DBG) {
                            Timber.d("notify onFocusChange,  hasFocus:true  focus item: v:$tag")
                        }
                        livetvCategoryListener?.onMenuFocused(tag)
                    } else {
                        Timber.e("FIXME,  tag is not right!  ")
                    }

                }
            }
        })

        // The intercept sees keys before the grid moves focus. Returning true stops the grid from
        // handling the key, and returning false lets normal row-to-row movement happen.
        setOnKeyInterceptListener(object : BaseGridView.OnKeyInterceptListener {
            override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {

                if (event == null) return false

                if (event.action == KeyEvent.ACTION_DOWN) {

                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {

                            if (DBG) {
                                Timber.d("KEYCODE_DPAD_UP  ${event.repeatCount} , ${categoryAdapter.selectedIndex}")
                            }
                            // UP only leaves the menu from the first row; from any other row it
                            // falls through to the grid's normal move up.
                            if (categoryAdapter.selectedIndex == 0) {
                                // Held-down UP repeats on the first row are consumed, so a long
                                // press does not keep leaving the menu.
                                if (event.repeatCount > 1) {
                                    Timber.i("repeat count > 1 ignore it.")
                                    return true
                                }
                                //回退到头部，应该焦点落在导航栏上。
                                if (livetvCategoryListener?.onOutMenuFromUp() == true) {
                                    // When the listener takes focus above, the menu keeps its
                                    // expanded state and the selected row is marked as selected so
                                    // it still shows the current category. Otherwise the menu
                                    // collapses and drops focus itself.
                                    if (getSelectedIndex() > -1) {
                                        findViewHolderForAdapterPosition(getSelectedIndex())?.itemView?.isSelected =
                                            true
                                    }
                                    return true
                                } else {
                                    setExpendState(false)
                                    clearFocus()
                                    return true
                                }
                            }
                        }
                        // LEFT always leaves the menu: collapse, notify, keep the selected row
                        // marked, then drop focus.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (DBG) {
                                Timber.d("KEYCODE_DPAD_LEFT go to settings menu.")
                            }

                            setExpendState(false)
                            livetvCategoryListener?.onOutMenuFromLeft()
                            if (getSelectedIndex() > -1) {
                                findViewHolderForAdapterPosition(getSelectedIndex())?.itemView?.isSelected =
                                    true
                            }
                            clearFocus()
                            return true
                        }

                        // RIGHT goes to the program table; unlike LEFT it does not call clearFocus
                        // here.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (DBG) Timber.d("KEYCODE_DPAD_RIGHT go to program table.")

                            setExpendState(false)
                            livetvCategoryListener?.onOutMenuFromRight()
                            if (getSelectedIndex() > -1) {
                                findViewHolderForAdapterPosition(getSelectedIndex())?.itemView?.isSelected =
                                    true
                            }
                            return true
                        }
                    }
                } else {
                    // Any non-DOWN action of LEFT, such as the key release, expands the menu and
                    // asks the listener to focus the current category; that event is consumed.
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {  //当前页内获取到焦点
                        setExpendState(true)
                        livetvCategoryListener?.onFocusCurrentCategory()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun setSelectedCategory(item: UICategoryItem) {
        categoryAdapter.setSelectedCategory(item)
    }

    override fun clearFocus() {

        super.clearFocus()
    }

    /**
     * The three dispatch overrides and the two intercept overrides below only log the event, then
     * pass it to the superclass unchanged.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        Timber.d("dispatchGenericMotionEvent, event  $event")
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Timber.d("dispatchKeyEvent, event  $event")
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        Timber.d("dispatchTouchEvent, event  $event")
        return super.dispatchTouchEvent(event)
    }

    fun getSelectedCategory(): UICategoryItem? {
        return categoryAdapter.selectedItem
    }

    /**
     * Returns the adapter's index, not the grid's own selected position; callers check for values
     * above -1 before using it as a row.
     */
    fun getSelectedIndex(): Int {
        return categoryAdapter.selectedIndex
    }

    /**
     * Keeps the selected index pointing at the same category after an insert. For example, with
     * selected 3 and an insert at 2 or 3, the index becomes 4; an insert at 5 leaves it at 3.
     */
    override fun onDataAdd(newData: UICategoryItem, listIndex: Int, notify: Boolean) {
        val oldSelectedIndex = categoryAdapter.selectedIndex

        categoryAdapter.notifyItemInserted(listIndex)

        if (listIndex <= oldSelectedIndex) {
            categoryAdapter.selectedIndex++
            Timber.d(" fav channel add,  update selected index. $oldSelectedIndex, new:${categoryAdapter.selectedIndex}")
        }

        Timber.d(" fav channel add,  fav channel not exist.  insert category.")
    }

    override fun onDataDel(delData: UICategoryItem, delIndex: Int) {
        categoryAdapter.notifyItemRemoved(1)
        categoryAdapter.notifyItemRangeChanged(1, uiCategoryList.size - delIndex)

        val selectedIndex = categoryAdapter.selectedIndex
        if (selectedIndex > 1) {
            categoryAdapter.selectedIndex--
            Timber.d(" fav channel add,  update selected index. ${selectedIndex}, new:${categoryAdapter.selectedIndex}")
        }

        Timber.d(" fav channel del, no fav channel exist, remove fav category.")
    }

    /**
     * Removes the registration made in setData, so the manager stops calling this view once it
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        programGuideManager.unregiterFavoriteCategoryListener(this)
        Timber.d("remove favorite listener. ")
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onFocusCurrentCategory() {
        livetvCategoryListener?.onFocusCurrentCategory();
    }

    override fun onInterceptHoverEvent(event: MotionEvent?): Boolean {
        Timber.d("onInterceptHoverEvent, event  $event")
        return super.onInterceptHoverEvent(event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        Timber.d("onInterceptTouchEvent : $ev")
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Fits a whole number of rows into the height and splits the leftover pixels into top and
     * bottom padding. Work is redone only when the height actually changes and is not zero.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            if (height == 0) return

            if (lastHeight == 0 || lastHeight != height) {
                lastHeight = height

                var centerOffset = 0f
                val space = (lastHeight * 1.0) % itemHeight
                val count = (lastHeight * 1.0 / itemHeight).toInt()

                // For an odd row count, rows are aligned on their centre at 50%. For example, with
                // a height of 540 and rows of 60, count is 9 and space is 0. With a height of 500,
                // count is 8 (even), space is 20, and padding is 10 at the top and 10 at the
                // bottom.
                if (count % 2 == 1) {
                    centerOffset = 50f
                } else {
                    centerOffset = 0f
                    //第一个元素中心点便宜到控件上部。
                }

                // Both-edge alignment with a zero window offset together with the item offset
                // percent above decides where the selected row settles while the grid scrolls.
                this.setWindowAlignment(WINDOW_ALIGN_BOTH_EDGE)
                this.setWindowAlignmentOffset(0)
                this.setItemAlignmentOffsetPercent(centerOffset)

                var topPadding = (space / 2).toInt()
                this.setPadding(
                    this.paddingLeft, topPadding,
                    this.paddingRight, (space - topPadding).toInt()
                )
            }
        }
    }

    /**
     * In fixed large mode the width is forced to widthLarge whatever the parent's measure spec
     * says, matching setExpendState, which never collapses in that mode.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        if (isLargeMode) {
            setMeasuredDimension(widthLarge, measuredHeight)
        }
    }

    /**
     * Called by the adapter when a row is clicked. The menu collapses and gives up focus after the
     * listener has handled the click.
     */
    override fun onMenuClicked(selected: UICategoryItem) {
        setExpendState(false)
        livetvCategoryListener?.onMenuClicked(selected)

        clearFocus()
    }

    override fun onMenuFocused(item: UICategoryItem?) {
        livetvCategoryListener?.onMenuFocused(item)
    }

    override fun onOutMenuFromLeft() {
        livetvCategoryListener?.onOutMenuFromLeft()
        clearFocus()
    }

    override fun onOutMenuFromRight() {
        livetvCategoryListener?.onOutMenuFromRight()
    }

    /**
     * Returns false when no listener is set, which makes the UP handler collapse and clear focus
     * itself.
     */
    override fun onOutMenuFromUp(): Boolean {
        return livetvCategoryListener?.onOutMenuFromUp() ?: false
    }

    /**
     * With TalkBack, moving accessibility focus onto a category row expands the menu and clearing
     * it collapses it, just as key focus does. Any accessibility focus here also closes the
     * navigation fragment's TalkBack handling.
     */
    override fun onRequestSendAccessibilityEvent(child: View?, event: AccessibilityEvent?): Boolean {
        if (event != null && event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (child != null && child.id == R.id.navigation_menu_item_root) {
                setExpendState(true)
            }
            val navigationFragment = TalkBackManager.getTalkBackManager()?.navigationFragment
            navigationFragment?.closeNavTalkback()

        } else if (event != null && event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (child != null && child.id == R.id.navigation_menu_item_root) {
                setExpendState(false)
            }
        }
        return super.onRequestSendAccessibilityEvent(child, event)
    }

    fun setCategoryMenuListener(listener: ILivetvCategoryListener) {
        livetvCategoryListener = listener
    }

    /**
     * Unregistering before registering keeps repeated setData calls tied to one pairing with
     * onDetachedFromWindow.
     */
    fun setData(newData: List<UICategoryItem>) {
        this.uiCategoryList = newData

        val channelCount = uiCategoryList.size

        categoryAdapter.setData(uiCategoryList)

        programGuideManager.unregiterFavoriteCategoryListener(this)
        programGuideManager.regiterFavoriteCategoryListener(this)
    }

    /**
     * Changes the adapter state and the layout width together. A call that does not change the
     * state does nothing.
     */
    fun setExpendState(newState: Boolean) {
        // Collapsing is refused in fixed large mode, so the width set by onMeasure stays in place.
        if (!newState && isLargeMode) {  //固定大屏模式下，不允许收起菜单。
            return
        }
        if (categoryAdapter.expend != newState) {
            var context = this.context
            if (TalkBackManager.isTalkBackEnabled(context)) {
                // With TalkBack on, a change during layout is skipped rather than deferred, so the
                // menu stays in its current state until the next call.
                if (isComputingLayout) {
                    Timber.d("talkback is opened, menu layout isComputingLayout")
                    return
                }
            }
            categoryAdapter.setExpendState(newState)

            var params = layoutParams

            // A new width goes through setLayoutParams, which triggers a new layout pass.
            params.width = if (newState) widthLarge else widthSmall

            this.setLayoutParams(params)
            if (DBG) {
                Timber.d("update params with width:${params.width}, newState:$newState ")
            }
        }
    }

    /**
     * Moves the selection to the category given by its caller, comparing by getId rather than by
     * position.
     */
    fun updateSelectedCategory(item: UICategoryItem?) {
        if (item == null) {
            Timber.w(" update selected category but category is null. ignore")
            return
        }
        var oldSelectedIndex = categoryAdapter.selectedIndex;

        var oldItem = categoryAdapter.getItemByPostioin(oldSelectedIndex)
        // If the id is unchanged, only the row's selected flag is set again; the adapter index and
        // the grid position stay as they are.
        if (TextUtils.equals(oldItem?.getId(), item.getId())) {
            if (oldSelectedIndex >= 0) {
                findViewHolderForAdapterPosition(oldSelectedIndex)?.itemView?.isSelected = true
            }

            Timber.d(" updateSelectedCategory  ignore, old:$oldItem new:$item ")
            return;
        }
        // The adapter works out the row index for the item. The old and new rows are both
        // refreshed, then the grid's own selected position is moved to match.
        var newSelectedIndex = categoryAdapter.setSelectedCategory(item);

        if (oldSelectedIndex >= 0) {
            categoryAdapter.notifyItemChanged(oldSelectedIndex)
        }

        categoryAdapter.notifyItemChanged(newSelectedIndex)
        Timber.d(" updateSelectedCategory   ")

        setSelectedPosition(newSelectedIndex)
        if (newSelectedIndex >= 0) {
            findViewHolderForAdapterPosition(newSelectedIndex)?.itemView?.isSelected = true
        }

        Timber.d(" notifyItemChanged  , old:$oldItem new:$item ")
    }

    companion object {
        /**
         * Read once from a system property when the class loads; it controls the extra debug
         * logging in this view.
         */
        val DBG =
            PropertyUtils.isEnable("debug.tclchannel.livetv.category", "1", "0")

        /**
         * Read once from the cached configuration when the class loads and false if none is
         * available. Only this class can change it.
         */
        var isLargeMode =
            ConfigManger.getConfigManger()?.cachedConfiguration?.isLivetabCategoryFixedLargeMode ?: false
            private set
    }
}
