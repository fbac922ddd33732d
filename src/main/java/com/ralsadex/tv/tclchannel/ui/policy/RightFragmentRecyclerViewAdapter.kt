/*
 * Binds a list of BaseRightFragment titles into focusable rows for D-pad navigation. It tracks
 * which row stays marked selected as focus moves among rows and out of the list. Focus gains are
 * reported through itemFocus, and a left key press asks the listener to go to the menu. Five quick
 * center presses on the last row set Constants.SHOW_DID to true through ConsecutiveClick.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import timber.log.Timber

class RightFragmentRecyclerViewAdapter(private val values: List<BaseRightFragment>) :
    RecyclerView.Adapter<RightFragmentRecyclerViewAdapter.MainViewHolder>() {
    private var onItemFocusListener: OnItemFocusListener? = null
    private var tag = "RightFragmentRecyclerViewAdapter"
    private var lastSelectedView: View? = null
    /**
     * Keyed by the hasFocus flag, it holds the title from the latest focus gain (true) and the
     * latest focus loss (false).
     */
    private val map = mutableMapOf<Boolean, String>()
    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val tvText = values[position]

        val tvFlag = holder.itemView.findViewById<TextView>(R.id.item_text)
        val llParental = holder.itemView.findViewById<LinearLayoutCompat>(R.id.ll_parental_text)

        llParental.setOnFocusChangeListener { v, hasFocus ->
            map[hasFocus] = tvText.title
            // Equal entries mean the same item gained and then lost focus, as when focus leaves
            // the list. For example, gaining "A" then losing "A" gives {true: A, false: A}, so the
            // row stays highlighted and is remembered. Moving from A to B gives {false: A, true:
            // B}, which clears the earlier highlight.
            if (map[true] == map[false]) {
                v.isSelected = true
                lastSelectedView = v
            } else {
                //对于子项间切换处理
                lastSelectedView?.isSelected = false

                tvFlag.isSelected = true
            }

            // Only focus gains are reported to the listener.
            if (hasFocus) {
                onItemFocusListener?.itemFocus(v, position)
            }
        }

        llParental.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        onItemFocusListener?.goToMenu()
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Center presses count toward the hidden trigger only on the last row.
                        if (position == itemCount - 1) {
                            consecutiveClick.onClick(view)
                        }
                    }

                    else -> {}
                }
            }

            // Returning false lets the key continue to default handling, so D-pad focus movement
            // still works.
            return@setOnKeyListener false
        }

        Timber.tag(tag)
        Timber.i("onBindViewHolder:position%s", position)
        tvFlag.text = tvText.title
        holder.itemView.tag = tvText
    }

    /**
     * This is an inner class so it shares the adapter's map and lastSelectedView with the row
     * listeners.
     */
    inner class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnFocusChangeListener { v, hasFocus ->
                map[hasFocus] = v.tag as String
                if (map[true] == map[false]) {
                    v.isSelected = true
                    lastSelectedView = v
                } else {
                    //Managing transitions between child items
                    lastSelectedView?.isSelected = false
                }
            }
        }
    }

    /**
     * It uses the defaults: five presses, each within 500 ms of the previous one.
     */
    private val consecutiveClick = ConsecutiveClick(clickCallback = {
        Constants.SHOW_DID.value = true
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item, parent, false)
        return MainViewHolder(view)
    }

    interface OnItemFocusListener {
        fun itemFocus(view: View, position: Int)
        fun goToMenu()
    }

    fun setOnItemFocusListener(onItemClickListener: OnItemFocusListener) {
        onItemFocusListener = onItemClickListener
    }

    class ConsecutiveClick(
        private val threshold: Int = 5,
        private val timeInterval: Long = 500,
        private val clickCallback: ((View) -> Unit)?
    ) : View.OnClickListener {

        private var clickCounter = 0
        private var lastClickTime: Long = 0

        /**
         * The counter restarts at 1 whenever the gap is 500 ms or more, and the callback fires
         * only when the count equals the threshold exactly. For example, presses at 0, 300, 600,
         * 900 and 1200 ms count 1 to 5 and fire at 1200. A sixth quick press reaches 6 and does
         * not fire again.
         */
        override fun onClick(view: View) {
            val now = System.currentTimeMillis()
            if (now - lastClickTime < timeInterval) {
                clickCounter++
            } else {
                clickCounter = 1
            }
            lastClickTime = now
            if (clickCounter == threshold) {
                clickCallback?.invoke(view)
            }
        }
    }
}
