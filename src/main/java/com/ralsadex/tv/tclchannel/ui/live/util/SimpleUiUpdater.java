package com.ralsadex.tv.tclchannel.ui.live.util;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * This class manages a simple UI update mechanism using a Runnable.
 * It uses a Handler to post a Runnable to the main thread at a fixed interval,
 * which allows for updating the UI.
 * The class also handles lifecycle events: updates start on ON_START and
 * stop on ON_STOP.
 *
 * @param lifecycleOwner The LifecycleOwner associated with the activity or fragment.
 * @param callback The Runnable to be executed for updating the UI.
 * @param updateIntervalMillis The interval in milliseconds between UI updates (5000 by default).
 */
public final class SimpleUiUpdater implements LifecycleEventObserver {
    private final Runnable callback;
    private final long updateIntervalMillis;
    private final Handler handler;
    private final Runnable runnable;


    public SimpleUiUpdater(LifecycleOwner lifecycleOwner, Runnable callback, long updateIntervalMillis) {
        this.callback = callback;
        this.updateIntervalMillis = updateIntervalMillis;


        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = new Runnable() {

            @Override
            public void run() {
                SimpleUiUpdater.this.callback.run();
                // Reposted after the callback runs, so each gap is measured from the end of the
                // last update; if the callback throws, the chain stops.
                SimpleUiUpdater.this.handler.postDelayed(this, SimpleUiUpdater.this.updateIntervalMillis);
            }
        } ;
        // Registered as an observer so start and stop follow the owner's lifecycle. An owner
        // that is already started sends ON_START at once, so the runnable is set first.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    public SimpleUiUpdater(LifecycleOwner lifecycleOwner, Runnable callback, long updateIntervalMillis, int mask, DefaultConstructorMarker marker) {
        // When bit 4 of mask is set the passed interval is ignored and 5000 ms is used.
        this(lifecycleOwner, callback, (mask&4)!= 0 ? 5000L : updateIntervalMillis);
    }


    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_STOP:
                // Cancels the pending repost, so no update runs until the next ON_START.
                handler.removeCallbacks(runnable);
                break;
            case ON_START:
                // The first update runs at once on start, not after one interval.
                handler.post(runnable);
                break;
            default:
                break;
        }
    }
}
