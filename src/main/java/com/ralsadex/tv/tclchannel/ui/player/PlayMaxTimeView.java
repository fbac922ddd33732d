/*
 * Shows an overlay after long continuous playback: a confirmation panel with a continue button and
 * a minutes:seconds countdown, which switches to a stop panel when the countdown runs out. Making
 * the view visible resets it to the confirmation panel and starts the timer. Setting it GONE
 * cancels the timer and detaches both button listeners. Either button calls
 * IPlayMaxViewListener.onContinuePlay, and the switch to the stop panel is reported through
 * onShowStopStreamView. The countdown length comes from a debug value, otherwise from the config,
 * otherwise from a 900-second default.
 */
package com.ralsadex.tv.tclchannel.ui.player;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.player.ConfigManger;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;
import com.ralsadex.tv.tclchannel.ui.foryou.components.TButton;

/**
 * 连续观看的播放时长的时长 显示确认框 显示不放框
 */
public final class PlayMaxTimeView extends RelativeLayout {

    private final String TAG = "PlayMaxTimeView";

    private IPlayMaxViewListener eventListener; // 点击当前确认按钮之后触发event

    private View confirmRoot; //确认框容器

    private TButton confirmContinueBtn; //"Continue Watching"按钮

    private TextView confirmCountDown; //倒计时
    private CountDownTimer countDownTimer; //倒计时组件

    /**
     * Holds the remaining seconds last shown by updateConfirmCountDown, which clickContinueBtn
     * passes to the listener.
     */
    private int endTimeMills; //倒计时剩余秒数

    private View notPlayRoot;  //不继续播放框

    private TButton notPlayContinueBtn; //不继续播放框中的继续播放按钮

    public PlayMaxTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public PlayMaxTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // With this view as root, the layout is attached here and inflate returns this, so the
        // lookups below search this view's own children.
        View view = View.inflate(context, R.layout.play_max_time_view, this);

        confirmRoot = view.findViewById(R.id.play_max_time_confirm_root);
        confirmContinueBtn = confirmRoot.findViewById(R.id.play_max_time_view_continue_watch_btn);
        confirmCountDown = confirmRoot.findViewById(R.id.play_max_time_view_countdown);

        notPlayRoot = view.findViewById(R.id.play_max_time_not_play_root);
        notPlayContinueBtn = notPlayRoot.findViewById(R.id.play_max_time_view_continue_watch_notplay_btn);

        int playMaxCountdown = IdeoApp.Companion.getDebugMaxTimeCountDown();
        //如果 debug有给值直接使用debug的值
        if (playMaxCountdown <= 0) {
            // This branch runs only when no positive debug value exists. A missing config manager,
            // a null value or a non-positive value returns early and leaves start at 900.
            ConfigManger configManger = ConfigManger.Companion.getConfigManger();
            Number cdown = configManger == null ? null :
                    configManger.getPlayMaxCountdown();
            if (cdown == null) {
                return;
            }
            playMaxCountdown = cdown.intValue();
            if (playMaxCountdown <= 0) {
                return;
            }
            if (DebugSwitchs.Companion.debugFlag()) {
                Timber.i("PlayMaxTimeView, playMaxCountdown=" + playMaxCountdown);
            }

        }
        // Java runs field initializers before the rest of the constructor body, so this assignment
        // overrides the 900 set on start.
        start = playMaxCountdown;
    }


    /**
     * Countdown length in seconds; the default of 900 is 15 minutes.
     */
    private int start = 900;

    public void setPlayMaxViewEventListener(IPlayMaxViewListener listener) {
        this.eventListener = listener;
    }

    /**
     * Cancelling the timer keeps showStopStreamView from firing after the user chose to continue.
     * This method does not change this view's visibility.
     */
    private void clickContinueBtn(boolean isFromConfirm) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (eventListener != null) {
            eventListener.onContinuePlay(isFromConfirm, endTimeMills);
        }
    }

    private void showStopStreamView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
        setBackgroundResource(R.drawable.play_max_time_not_play_background);
        confirmRoot.setVisibility(View.GONE);
        notPlayRoot.setVisibility(View.VISIBLE);

        // The confirm button loses its listener. The stop button gets one that treats any other
        // D-pad key the same as the center key.
        confirmContinueBtn.setListener(null);
        notPlayContinueBtn.setListener(new TButton.TButtonListener() {
            @Override
            public void onDpadCenterClick() {
                Timber.i("notPlayContinueBtn onDpadCenterClick ");
                // The confirmation panel is GONE at this point, so this is false, which lets the
                // listener tell a continue from the stop panel apart from one on the confirmation
                // panel.
                boolean isFromConfirm = (confirmRoot.getVisibility() == View.VISIBLE);
                clickContinueBtn(isFromConfirm);
            }

            @Override
            public boolean onDpadOtherClick() {
                onDpadCenterClick();
                return true;
            }
        });
        notPlayContinueBtn.requestFocus();
        // notify main-view is show stop stream view
        if (eventListener != null) {
            eventListener.onShowStopStreamView();
        }

    }

    @Override
    public void setVisibility(int visibility) {
        // Returning on an unchanged value keeps repeated VISIBLE calls from restarting the
        // countdown.
        if (visibility == getVisibility()) {
            Timber.i("no change the visibility return ");
            return;
        }
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            confirmContinueBtn.setListener(null);
            notPlayContinueBtn.setListener(null);
        } else {
            // Any value other than GONE, INVISIBLE included, resets the view to the confirmation
            // panel and starts a new countdown from start.
            notPlayRoot.setVisibility(View.GONE);
            confirmRoot.setVisibility(View.VISIBLE);
            setBackgroundResource(R.drawable.play_max_time_background);
            confirmContinueBtn.setListener(new TButton.TButtonListener() {
                @Override
                public void onDpadCenterClick() {
                    Timber.i("confirmContinueBtn onDpadCenterClick ");
                    boolean isFromConfirm = (confirmRoot.getVisibility() == View.VISIBLE);
                    clickContinueBtn(isFromConfirm);
                }
            });
            notPlayContinueBtn.setListener(null);

            confirmContinueBtn.requestFocus();
            startCountDown();
        }
    }


    private void startCountDown() {
        // Shows the full length, for example 900 as 15 minutes 0 seconds, before the timer's first
        // tick.
        updateConfirmCountDown(start);
        countDownTimer = new CountDownTimer(start * 1000, 1000L) {
            @Override
            public void onFinish() {
                showStopStreamView();
            }

            @Override
            public void onTick(long sec) {
                // onTick receives the milliseconds left, and integer division drops the remainder,
                // so 899400 ms becomes 899 seconds.
                updateConfirmCountDown((int) (sec / 1000));
            }
        }.start();
    }

    private void updateConfirmCountDown(int sec) {
        endTimeMills = sec;
        // Splits the seconds for the format string; for example, 125 gives min 2 and sec 5.
        int min = sec / 60;
        sec = sec % 60;
        confirmCountDown.setText(IdeoApp.Companion.getContext()
                .getString(R.string.play_max_time_view_countdown, min, sec));
    }

    /**
     * 继续播放倒计时回调事件
     */
    public interface IPlayMaxViewListener {

        /**
         * isFromConfirm is true from the confirmation panel's button and false from the stop
         * panel's; endTimeMills is in seconds.
         */
        void onContinuePlay(boolean isFromConfirm, int endTimeMills);

        void onShowStopStreamView();
    }

}
