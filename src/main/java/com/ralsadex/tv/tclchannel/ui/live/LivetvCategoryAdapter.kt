/*
 * Shows live-TV categories as navigation menu rows, each with an icon and a name that is hidden
 * while the menu is collapsed. setData supplies the list and sets a missing selection to the first
 * row, while setSelectedCategory and selectedIndex move the selection, which onBindViewHolder
 * marks on the row at that position. setExpendState switches every row between the expanded and
 * collapsed look. A row click reads the category from the view's tag and forwards it to the
 * listener given to setNavigationListener, and the other callbacks are relayed to it too.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.graphics.drawable.AnimationDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.PropertyUtils
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil

/**
 * expend is the starting expanded state; init copies it into the property of the same name.
 */
class LivetvCategoryAdapter(expend : Boolean) : RecyclerView.Adapter<LivetvCategoryAdapter.ItemViewHolder>(), ILivetvCategoryListener, View.OnClickListener {
    override fun getItemCount(): Int = this.dataList.size

    /**
     * The position itself serves as the id, so a row's id follows its index, not the category's
     * id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Every row has one type, and the layout id doubles as that type, so onCreateViewHolder
     * inflates viewType directly.
     */
    override fun getItemViewType(position: Int): Int = R.layout.navigation_menu_item

    /**
     * Setting the index triggers no notify call, so the highlighted row changes only when rows are
     * next bound.
     */
    var selectedIndex: Int
        get() = selectedItemIndex
        set(newIndex) {
            if (DBG) Timber.d("setSelectedIndex: $newIndex")
            selectedItemIndex = newIndex
        }
    /**
     * Requires selectedItemIndex to lie inside dataList; with -1 or an empty list the lookup
     * throws.
     */
    val selectedItem: UICategoryItem get() = dataList[selectedItemIndex]

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var rootLinearView: View
        lateinit var menuIc: ImageView
        lateinit var menuName: TextView
        lateinit var rightSpace: Space
        init {
            rootLinearView = itemView.findViewById(R.id.navigation_menu_item_root)
            menuIc = rootLinearView.findViewById(R.id.navigation_menu_item_ic)
            menuName = rootLinearView.findViewById(R.id.navigation_menu_item_txt)
            rightSpace = rootLinearView.findViewById(R.id.navigation_menu_item_fold_space)
        }

        /**
         * Expanded shows the name and hides the fold spacer; collapsed hides the name and shows
         * the spacer in its place.
         */
        private fun setExpendStateInternal(newState: Boolean) {
            if (newState) {
                updateViewVisible(menuName, View.VISIBLE)
                updateViewVisible(rightSpace, View.GONE)
            } else {
                updateViewVisible(menuName, View.GONE)
                updateViewVisible(rightSpace, View.VISIBLE)
            }
            if (DBG) Timber.d("setExpendStateInternal, $newState, ${logHolder(this)}")
        }

        /**
         * Writes visibility only when it differs and reports whether it changed; the callers here
         * ignore that result.
         */
        private fun updateViewVisible(view: View, visibility: Int): Boolean {
            if (view.visibility != visibility) {
                view.visibility = visibility
                return true
            }
            return false
        }

        fun bindItem(
            navItem: UICategoryItem,
            expend: Boolean,
            listener: ILivetvCategoryListener,
            selected: Boolean
        ) {
            // The tag carries the bound item so onClick can recover the category from the clicked
            // view.
            this.itemView.tag = navItem;
            val log = DBG
            if (log) Timber.e("show icon " + navItem)
            // Setting the text only when it differs skips a needless text update when the same
            // item is rebound.
            if (menuName.text != navItem.name) {
                menuName.text = navItem.name
            }
            bindViewWithExpend(expend, selected)
            if (navItem.id == UICategoryItem.ID_NOWPLAYING) {
                // Clearing Glide's request on this view first stops a load started for an earlier
                // item in a reused holder from replacing the animation.
                Glide.with(IdeoApp.appContext).clear(menuIc)
                menuIc.setImageResource(R.drawable.animation_now_playing)
                val d = menuIc.drawable as AnimationDrawable
                // The animation start is posted to the view's queue, so it runs after this bind
                // returns.
                menuIc.post { d.start() }
                // Tint and filter are set in both branches because holders are reused: this branch
                // drops the tint for a fixed filter, the other reverses that.
                menuIc.imageTintList = null
                menuIc.setColorFilter(IdeoApp.appContext.getColor(R.color.livetv_category_ic_tint_focus_color))
            } else {
                menuIc.clearColorFilter()
                menuIc.imageTintList = IdeoApp.appContext.getColorStateList(R.color.ic_tint_sel)
                // The image from normaUrl is sized to the shared icWidth by icHeight, with the
                // item's own drawable shown as placeholder.
                Glide.with(IdeoApp.appContext)
                    .load(navItem.normaUrl)
                    .override(icWidth, icHeight)
                    .placeholder(navItem.getDrawableId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.IMMEDIATE)
                    .into(menuIc)
            }
            itemView.isSelected = selected
        }

        fun bindViewWithExpend(expend: Boolean, selected: Boolean) {
            if (DBG) Log.d(TAG, "bindViewWithExpend: $expend, selected:$selected")
            setExpendStateInternal(expend)
            setSelected(selected)
        }

        fun setSelected(selected: Boolean) {
            if (itemView.isSelected != selected) {
                itemView.isSelected = selected
            }
        }
    }


    private var dataList: List<UICategoryItem>
    /**
     * -1 means nothing selected; setData turns -1 into 0.
     */
    private var selectedItemIndex : Int = -1
    var expend : Boolean = false
        private set

    /**
     * Delegates to List.get, so a position outside the list throws rather than giving null.
     */
    fun getItemByPostioin(position: Int):UICategoryItem? {
        return dataList.get(position)
    }


    /**
     * Marks the clicked view selected and forwards its category, but leaves selectedItemIndex
     * unchanged.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        val category = v.tag
        if (category is UICategoryItem) {
            v.isSelected = true
            livetvCategoryListener?.onMenuClicked(category)
        } else {
            Timber.d("FIXME, onClick. tag is not right!  v:$v")
        }
    }

    private var livetvCategoryListener: ILivetvCategoryListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false)
        if (DBG) Timber.d("onCreateViewHolder......")
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A row counts as selected only when its position equals selectedItemIndex; the click
        // listener is reattached on every bind.
        holder.bindItem(dataList.get(position), expend!!, this, position == selectedItemIndex)
        holder.itemView.setOnClickListener(this);
    }


    override fun onViewRecycled(holder: ItemViewHolder) {
        if( DBG ) Timber.d("onViewRecycled-> ${logHolder(holder)}")
        super.onViewRecycled(holder)
    }

    override fun onMenuClicked(selected: UICategoryItem) {
        livetvCategoryListener?.onMenuClicked(selected)
    }

    override fun onMenuFocused(item: UICategoryItem?) {
        livetvCategoryListener?.onMenuFocused(item)
    }

    /**
     * Uses the interface's default body instead of relaying to livetvCategoryListener.
     */
    override fun onOutMenuFromRight() {
        super.onOutMenuFromRight()
    }

    override fun onOutMenuFromLeft() {
        livetvCategoryListener?.onOutMenuFromLeft()
    }

    override fun onFocusCurrentCategory() {
        super.onFocusCurrentCategory()
    }

    /**
     * Gives false when no listener is set.
     */
    override fun onOutMenuFromUp(): Boolean = livetvCategoryListener?.onOutMenuFromUp() ?: false

    /**
     * A selection already set is kept even if the new list is shorter; the whole list is then
     * redrawn.
     */
    fun setData(dataList : List<UICategoryItem>) {
        this.dataList = dataList
        if (selectedItemIndex == -1) {
            selectedItemIndex = 0
        }
        notifyDataSetChanged()
    }
    fun setExpendState(newState: Boolean) {
        // Collapsing is refused while the grid is in large mode; expanding is always allowed.
        if (!newState && LivetvCategoryVerticalGridView.isLargeMode) return
        val oldState = expend
        if (newState != oldState) {
            if (DBG) Timber.d("setExpendState  newState:$newState, notify all")
            this.expend = newState
            // With five items this notifies positions 0 to 4 with the payload; since only the
            // two-argument onBindViewHolder is overridden, each row is fully rebound through
            // bindItem.
            notifyItemRangeChanged(0, dataList.size, PAYLOAD_EXPEND_UPDATE)
        }
    }
    fun setNavigationListener(listener : ILivetvCategoryListener?) {
        livetvCategoryListener = listener
    }

    /**
     * Matches by id, not by identity, and returns the index found, or -1 with the selection
     * unchanged; no rows are notified.
     */
    fun setSelectedCategory(uiCategoryItem: UICategoryItem): Int {
        val old = selectedItemIndex
        var index = dataList.indexOfFirst { it.id == uiCategoryItem.id }
        if( index > -1 ) {
            selectedItemIndex = index
            if( DBG ) Timber.d("setSelectedCategory -> want: $uiCategoryItem, old:($old) -> $selectedItemIndex")
        }
        if (DBG) Timber.d("setSelectedCategory -> want: $uiCategoryItem, old:($old) -> $selectedItemIndex")
        return index
    }

    companion object {
        val TAG = "LivetvCategoryAdapter"

        val DBG = PropertyUtils.isEnable("debug.tclchannel.livetv.category","1","0")

        private const val PAYLOAD_EXPEND_UPDATE = 100

        fun logHolder(holder: ItemViewHolder) :String = ("${holder.itemView.tag}, isSel:${holder.itemView.isSelected}  isFocus:${holder.itemView.isFocused},   $holder")

        /**
         * Shared by all holders and overwritten by every adapter constructed.
         */
        var icWidth = 0;
        var icHeight = 0;
        lateinit var glideRequestOptions: RequestOptions
    }

    /**
     * Runs after the property initializers above, so these values are the ones that take effect.
     */
    init {
        icWidth = ProgramGuideUtil.getLivetvCategoryWidth()
        icHeight = ProgramGuideUtil.getLivetvCategoryHeight()
        glideRequestOptions = RequestOptions().override(icWidth, icHeight)
        this.dataList = emptyList()
        this.selectedItemIndex = -1
        this.expend = expend
    }
}
