package com.ralsadex.tv.tclchannel.ui.favorite;

import android.view.View;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

/**
 * Bridge adapter of the favorites and search grids: a click or a focus change on a card goes to
 * the listeners that a subclass returns, with the card's item and adapter position.
 */
public class FavoriteItemBridgeAdapter extends ItemBridgeAdapter {

    public interface OnItemViewClickedListener {
        void onItemClicked(View view, Presenter.ViewHolder itemViewHolder, Object item, int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(View view, Presenter.ViewHolder itemViewHolder, Object item, boolean hasFocus, int position);
    }

    /**
     * The favorites pages pass false and the search grid true; the adapter behaves the same for
     * both.
     */
    public FavoriteItemBridgeAdapter(ObjectAdapter adapter, boolean isSearch) {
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
        // Set before ItemBridgeAdapter wraps the focus listener, so the focus highlight still runs.
        viewHolder.itemView.setOnClickListener(view -> {
            OnItemViewClickedListener listener = getOnItemViewClickedListener();
            if (listener != null) {
                listener.onItemClicked(view, viewHolder.getViewHolder(), viewHolder.getItem(), viewHolder.getAdapterPosition());
            }
        });
        viewHolder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            OnItemFocusChangedListener listener = getOnItemFocusChangedListener();
            if (listener != null) {
                listener.onItemFocusChanged(view, viewHolder.getViewHolder(), viewHolder.getItem(), hasFocus, viewHolder.getAdapterPosition());
            }
        });
    }
}
