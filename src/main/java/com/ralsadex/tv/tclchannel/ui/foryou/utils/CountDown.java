/*
 * Wraps a 61-second Android CountDownTimer that ticks every second and relays its start, ticks,
 * finish and cancel to one CountDownListener. startCountDown and cancelCountDown notify the
 * listener right after acting on the timer, and cancel notifies it even when no timer is running.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils;

import android.os.CountDownTimer;

public final class CountDown {
    private CountDownTimer countDownTimer;
    private final CountDownListener listener;


    public CountDown(CountDownListener listener) {
        this.listener = listener;
        countDownTimer = new CountDownTimer(61000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Reports whole seconds left by integer division; for example, 60999 ms reports
                // 60.
                listener.onCountDownTick((int) (millisUntilFinished / 1000));
            }

            public void onFinish() {
                listener.onCountDownFinish();
            }
        };
    }

    public void startCountDown() {
        countDownTimer.start();
        listener.onCountDownStart();
    }

    public void cancelCountDown() {
        countDownTimer.cancel();
        listener.onCountDownCancel();
    }

    public CountDownListener getListener() {
        return listener;
    }

    public interface CountDownListener {
        void onCountDownStart();

        void onCountDownTick(int second);

        void onCountDownFinish();

        void onCountDownCancel();
    }
}
