/*
 * Shows a title followed by the seconds left, and counts down through one Runnable posted on the
 * view's own handler. startCountDown cancels any pending tick, stores the title and seconds, shows
 * the view and posts the first tick a second later. Each tick decrements, then either redraws and
 * posts itself again or hides the view and notifies the listener. cancelCountDown removes the
 * pending tick and hides the view without notifying anyone.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;

/**
 * "Play Fullscreen in N" countdown. It ticks once a second on the main thread; at 0 it hides
 * and calls {@link Listener#onCountDownEnding()}. Even a 0-second countdown ends one tick later,
 * never from inside startCountDown.
 */
public class TCountDown extends LinearLayout {
    private final TextView titleView;
    private Listener listener;
    private String title = "";
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Decrementing before the check means a start from 3 shows "3", "2" and "1", and the
            // third tick ends it, three seconds after the start.
            secondsLeft--;
            // Using <= 0 means a start at zero or below also ends on the first tick instead of
            // counting into negatives.
            if (secondsLeft <= 0) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onCountDownEnding();
                }
            } else {
                showSeconds();
                // The tick posts itself again; the only way to break this chain early is
                // removeCallbacks(tick) in startCountDown or cancelCountDown.
                postDelayed(this, 1000L);
            }
        }
    };

    public TCountDown(Context context) {
        this(context, null);
    }

    public TCountDown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCountDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.t_count_down, this);
        titleView = findViewById(R.id.tcountdown_title);
        // tcd_textColor is optional; without it the colour from the t_count_down layout stays.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TCountDown);
        if (a.hasValue(R.styleable.TCountDown_tcd_textColor)) {
            titleView.setTextColor(a.getColorStateList(R.styleable.TCountDown_tcd_textColor));
        }
        a.recycle();
        // The view stays hidden until startCountDown makes it visible.
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** (Re)starts the countdown from seconds. */
    public void startCountDown(String title, int seconds) {
        // Removing the pending tick first keeps a restart from running two chains that would each
        // subtract a second.
        removeCallbacks(tick);
        this.title = title;
        secondsLeft = seconds;
        showSeconds();
        setVisibility(VISIBLE);
        postDelayed(tick, 1000L);
    }

    public void cancelCountDown() {
        removeCallbacks(tick);
        setVisibility(GONE);
    }

    private void showSeconds() {
        // Clamping at 0 means a negative start is shown as "title 0".
        titleView.setText(title + " " + Math.max(secondsLeft, 0));
    }

    public interface Listener {
        void onCountDownEnding();
    }
}
