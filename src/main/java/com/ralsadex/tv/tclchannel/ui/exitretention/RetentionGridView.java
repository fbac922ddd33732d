/*
 * A vertical grid that lets a callback take over D-pad navigation. Its own selection listener,
 * attached in the constructor, keeps mLastPosition on the selected child. dispatchKeyEvent passes
 * that position and the key code to the callback for each direction key press. Until setCallback
 * runs, every key goes to the normal grid handling.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.GridFocusOutKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * This grid view related to exit retention feature
 */
public final class RetentionGridView extends VerticalGridView {


    private final OnChildViewHolderSelectedListener listener;
    /**
     * Set only by setCallback. It is read here and by RetentionGridSelectionListener, which shares
     * this package.
     */
    OnGridViewCallback mCallback;
    /**
     * Starts at -1, so a direction key pressed before any child is selected reaches the callback
     * as -1.
     */
    int mLastPosition;

    public interface OnGridViewCallback {
        boolean onItemSelected(int position, int keyCode);

        void onItemSelectedCurrent(int position);
    }

    public RetentionGridView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RetentionGridView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.mLastPosition = -1;
        this.listener = new RetentionGridSelectionListener(this);
        addListener();
    }

    private final void addListener() {
        addOnChildViewHolderSelectedListener(this.listener);
        GridFocusOutKt.setFocusOutAllowed(this, true, true);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean isKeyDown = keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        if (isKeyDown) {
            int keyCode = keyEvent.getKeyCode();
            // D-pad up, down, left, right
            boolean isDirectionKey = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            OnGridViewCallback onGridViewCallback = this.mCallback;
            // Only key-down direction presses with a callback set are intercepted. Key-up events
            // and all other keys take the default path.
            if (!isDirectionKey || onGridViewCallback == null) {
                return super.dispatchKeyEvent(keyEvent);
            }
            int position = this.mLastPosition;
            // The callback's return value becomes the result and the default grid navigation is
            // skipped, so returning false leaves the press unhandled here.
            return onGridViewCallback.onItemSelected(position, keyCode);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    public final OnChildViewHolderSelectedListener getListener() {
        return this.listener;
    }


    public final void setCallback(OnGridViewCallback onGridViewCallback) {
        Intrinsics.checkNotNullParameter(onGridViewCallback, "onGridViewCallback");
        this.mCallback = onGridViewCallback;
    }
}
