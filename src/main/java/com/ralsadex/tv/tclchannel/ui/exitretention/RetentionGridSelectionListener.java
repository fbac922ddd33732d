/*
 * Keeps a RetentionGridView informed of which child is selected. On each selection change it
 * stores the position in the grid's mLastPosition, which the grid later passes to its callback for
 * D-pad keys. It then reports the same position through onItemSelectedCurrent when a callback is
 * set.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

public final class RetentionGridSelectionListener extends OnChildViewHolderSelectedListener {

    final RetentionGridView gridView;

    public RetentionGridSelectionListener(RetentionGridView retentionGridView) {
        this.gridView = retentionGridView;
    }

    @Override
    public void onChildViewHolderSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int i, int subposition) {
        super.onChildViewHolderSelected(recyclerView, viewHolder, i, subposition);
        this.gridView.mLastPosition = i;
        RetentionGridView.OnGridViewCallback onGridViewCallback = this.gridView.mCallback;
        if (onGridViewCallback != null) {
            onGridViewCallback.onItemSelectedCurrent(i);
        }
    }
}
