/*
 * A vertical grid that hands D-pad navigation to a callback. It keeps the last selected position
 * through the FavoriteGridSelectionListener attached in its constructor. For each direction key
 * press, dispatchKeyEvent sends that position and the key code to the callback and returns its
 * answer, while other events follow the normal grid path. Unlike the retention grid, it makes no
 * focus-out call when it attaches the listener.
 */
package com.ralsadex.tv.tclchannel.ui.favorite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;

import kotlin.jvm.internal.Intrinsics;

/**
 * This grid view related to favorite feature
 */
public final class FavoriteVerticalGridView extends VerticalGridView {
    private final OnChildViewHolderSelectedListener listener;
    OnGridViewCallback mCallback;
    /**
     * Holds -1 until the listener reports a first selection, so a direction key pressed before
     * that reaches the callback as -1.
     */
    int mLastPosition;

    public interface OnGridViewCallback {
        boolean onItemSelected(int position, int keyCode);

        void onItemSelectedCurrent(int position);
    }

    public FavoriteVerticalGridView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FavoriteVerticalGridView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.mLastPosition = -1;
        this.listener = new FavoriteGridSelectionListener(this);
        addListener();
    }

    private final void addListener() {
        addOnChildViewHolderSelectedListener(this.listener);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean isKeyDown = keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        if (isKeyDown) {
            int keyCode = keyEvent.getKeyCode();
            // D-pad up, down, left, right
            boolean isDirectionKey = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            OnGridViewCallback onGridViewCallback = this.mCallback;
            // Key-up events, non-direction keys and any key while no callback is set go to the
            // default VerticalGridView handling.
            if (!isDirectionKey || onGridViewCallback == null) {
                return super.dispatchKeyEvent(keyEvent);
            }

            int position = this.mLastPosition;
            // Returning the callback's result skips the grid's own focus movement for this press.
            return onGridViewCallback.onItemSelected(position, keyCode);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    public final OnChildViewHolderSelectedListener getListener() {
        return this.listener;
    }

    public final void setCallback(OnGridViewCallback onGridViewCallback) {
        // A null callback throws here, so this method cannot be used to remove a callback.
        Intrinsics.checkNotNullParameter(onGridViewCallback, "onGridViewCallback");
        this.mCallback = onGridViewCallback;
    }
}
