/*
 * Tracks selection for a FavoriteVerticalGridView. Each selection change writes the position into
 * the grid's mLastPosition, which the grid uses later when it forwards D-pad keys to its callback.
 * It then calls onItemSelectedCurrent with the same position when a callback is set.
 */
package com.ralsadex.tv.tclchannel.ui.favorite;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

public final class FavoriteGridSelectionListener extends OnChildViewHolderSelectedListener {

    final FavoriteVerticalGridView gridView;

    public FavoriteGridSelectionListener(FavoriteVerticalGridView favoriteVerticalGridView) {
        this.gridView = favoriteVerticalGridView;
    }

    @Override
    public void onChildViewHolderSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, int subposition) {
        super.onChildViewHolderSelected(recyclerView, viewHolder, position, subposition);
        this.gridView.mLastPosition = position;
        FavoriteVerticalGridView.OnGridViewCallback onGridViewCallback = this.gridView.mCallback;
        if (onGridViewCallback != null) {
            onGridViewCallback.onItemSelectedCurrent(position);
        }
    }
}
