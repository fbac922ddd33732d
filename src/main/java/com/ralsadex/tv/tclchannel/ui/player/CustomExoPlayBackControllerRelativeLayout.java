/*
 * A RelativeLayout that lets one registered listener watch the accessibility events its child
 * views send upward, before those events carry on through the normal parent chain. It also logs,
 * through Timber, each visibility change of this view or of an ancestor.
 */
package com.ralsadex.tv.tclchannel.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import timber.log.Timber;

import kotlin.jvm.internal.Intrinsics;

public final class CustomExoPlayBackControllerRelativeLayout extends RelativeLayout {

    private PlayBackAccessibilityListener accessibilityListener;

    public final PlayBackAccessibilityListener getAccessibilityListener() {
        return accessibilityListener;
    }

    public final void setAccessibilityListener(PlayBackAccessibilityListener playBackAccessibilityListener) {
        accessibilityListener = playBackAccessibilityListener;
    }

    public CustomExoPlayBackControllerRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CustomExoPlayBackControllerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // The listener only observes. Its call returns nothing, and the super call still sends the
        // event on, so adding a listener never stops an event.
        if (accessibilityListener != null) {
            accessibilityListener.onRequestSendAccessibilityEvent(child, event);
        }
        return super.onRequestSendAccessibilityEvent(child, event);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Timber.d("onVisibilityChanged -> " + changedView + ", visibility:" + visibility);
    }


    /**
     * Has the same effect as setAccessibilityListener, but the Kotlin runtime check throws on
     * null, so this setter cannot clear the listener.
     */
    public final void setPlayBackAccessibilityListener(PlayBackAccessibilityListener playBackAccessibilityListener) {
        Intrinsics.checkNotNullParameter(playBackAccessibilityListener, "playBackAccessibilityListener");
        this.accessibilityListener = playBackAccessibilityListener;
    }
}
