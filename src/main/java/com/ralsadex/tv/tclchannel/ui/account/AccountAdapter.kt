/*
 * Shows a fixed four-row account menu in a RecyclerView list, and each row's label comes from its
 * position, not from the list string. Focus listeners on each row's text layout and on the item
 * view share one two-entry map and `lastSelectedView` to decide which row stays highlighted. A
 * registered `OnItemFocusListener` hears the focused position and a request to go to the menu when
 * D-pad left is pressed.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber
import com.ralsadex.tv.plus.R

class AccountAdapter : ListAdapter<String, RecyclerView.ViewHolder>(MainDiffCallback()) {

    private var tag = "AccountAdapter"
    private var lastSelectedView: View? = null
    /**
     * Holds at most two entries: the key true maps to the value that last gained focus, and false
     * to the value that last lost it, so equal values mean the same row.
     */
    private val map = mutableMapOf<Boolean, String>()
    private var onItemFocusListener: OnItemFocusListener? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.account_item, parent, false)
        return MainViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val account: TextView = holder.itemView.findViewById(R.id.account_item_text)
        val layoutAccount: LinearLayoutCompat = holder.itemView.findViewById(R.id.ll_account_text)
        // Set again on every bind, replacing the recycled view's old listener, so it captures this
        // bind's item and position.
        layoutAccount.setOnFocusChangeListener { v, hasFocus ->
            map[hasFocus] = item
            // The same item lost and regained focus: keep it marked as selected
            if (map[true] == map[false]) {
                v.isSelected = true
                lastSelectedView = v
            } else {
                lastSelectedView?.isSelected = false
                account.isSelected = true
            }

            if (hasFocus) {
                onItemFocusListener?.itemFocus(v, position)
            }
        }
        layoutAccount.setOnKeyListener { v, keyCode, event -> handleItemKey(this, v, keyCode, event) }
        Timber.tag(this.tag)
        Timber.i("onBindViewHolder:position%s", position)
        // Positions 0 to 3 get fixed labels; any other position returns before text is set, so the
        // view keeps its earlier text.
        account.text = when (position) {
            0 -> holder.itemView.context.getText(R.string.manage_account)
            1 -> holder.itemView.context.getText(R.string.kids_mode)
            2 -> holder.itemView.context.getText(R.string.payment)
            3 -> holder.itemView.context.getText(R.string.technical_support)
            else -> return
        }
    }

    inner class MainViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        init {
            // Uses the view's tag as the map key and shares the map with the bind listener, but
            // changes no text view.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                map[hasFocus] = v.tag as String
                if (map[true] == map[false]) {
                    v.isSelected = true
                    lastSelectedView = v
                } else {
                    lastSelectedView?.isSelected = false
                }
            }
        }
    }

    /**
     * Keeps only one listener; a later call replaces the earlier one.
     */
    fun setOnItemFocusListener(onItemClickListener: OnItemFocusListener) {
        this.onItemFocusListener = onItemClickListener
    }

    interface OnItemFocusListener {
        fun itemFocus(v: View, position: Int)
        fun goToMenu()
    }

    companion object {
        @JvmStatic
        fun handleItemKey(a: AccountAdapter, v: View, keyCode: Int, event: KeyEvent): Boolean =
            with(a) {
            // Only the key-down of D-pad left calls goToMenu, so key-up doesn't call it twice;
            // returning false lets default focus handling run.
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                onItemFocusListener?.goToMenu()
            }
            false
            }
    }
}
