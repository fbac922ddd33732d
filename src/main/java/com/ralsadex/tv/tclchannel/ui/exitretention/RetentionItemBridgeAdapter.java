/*
 * Attaches a click listener and a focus-change listener to every card view when the adapter
 * creates its holder. Each one calls the matching getter when the event happens, so a subclass
 * that overrides the getters decides who hears it. The base getters return null, and then nothing
 * is forwarded.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention;

import android.view.View;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Bridge adapter of the exit dialog's channel row: a click or a focus change on a card goes to the
 * listeners that a subclass returns, with the card's item and adapter position.
 */
public class RetentionItemBridgeAdapter extends ItemBridgeAdapter {

    public interface OnItemViewClickedListener {
        void onItemClicked(View itemView, ItemBridgeAdapter.ViewHolder viewHolder, Object item, int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(View itemView, ItemBridgeAdapter.ViewHolder viewHolder, Object item, boolean hasFocus, int position);
    }

    public RetentionItemBridgeAdapter(ObjectAdapter adapter) {
        super(adapter);
    }

    public OnItemViewClickedListener getOnItemViewClickedListener() {
        return null;
    }

    public OnItemFocusChangedListener getOnItemFocusChangedListener() {
        return null;
    }

    @Override
    protected void onCreate(final ViewHolder viewHolder) {
        // The getter is called inside the lambda, not in onCreate, so a listener that comes into
        // being after the views are built is still used.
        viewHolder.itemView.setOnClickListener(view -> {
            OnItemViewClickedListener listener = getOnItemViewClickedListener();
            if (listener != null) {
                // getAdapterPosition is read at event time and can be RecyclerView.NO_POSITION
                // while the item is being removed.
                listener.onItemClicked(view, viewHolder, viewHolder.getItem(), viewHolder.getAdapterPosition());
            }
        });
        // The same item and position lookup runs on focus gain and on focus loss.
        viewHolder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            OnItemFocusChangedListener listener = getOnItemFocusChangedListener();
            if (listener != null) {
                listener.onItemFocusChanged(view, viewHolder, viewHolder.getItem(), hasFocus, viewHolder.getAdapterPosition());
            }
        });
    }
}
