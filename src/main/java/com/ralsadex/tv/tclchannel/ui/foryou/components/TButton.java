/*
 * A focusable, clickable frame holding a title and an icon, set up from the TButton styleable
 * attributes. The icon changes to the focus icon while focused and keeps the normal icon when no
 * focus icon was given; with neither, the icon view is hidden. Clicks, including the framework's
 * click on a center or enter key, go to the listener's onDpadCenterClick, and arrow keys go to
 * onDpadOtherClick, which may consume them.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;

/**
 * Focusable text button for D-pad use. Center/enter (or a click) goes to
 * {@link TButtonListener#onDpadCenterClick()}, the other D-pad keys to
 * {@link TButtonListener#onDpadOtherClick()}, focus changes to
 * {@link TButtonListener#onFocusChanged(View, boolean)} with this view.
 */
public class TButton extends FrameLayout {
    private final TextView titleView;
    private final ImageView iconView;
    private Drawable icon;
    private Drawable focusIcon;
    private TButtonListener listener;

    public TButton(Context context) {
        this(context, null);
    }

    public TButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.t_button, this);
        titleView = findViewById(R.id.tbutton_title);
        iconView = findViewById(R.id.tbutton_icon);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TButton);
        titleView.setText(a.getString(R.styleable.TButton_tb_text));
        // The text color is set only when the attribute is present, so otherwise the layout's own
        // color stays.
        if (a.hasValue(R.styleable.TButton_tb_textColor)) {
            titleView.setTextColor(a.getColorStateList(R.styleable.TButton_tb_textColor));
        }
        icon = a.getDrawable(R.styleable.TButton_tb_icon);
        focusIcon = a.getDrawable(R.styleable.TButton_tb_focusIcon);
        // The TypedArray is recycled only after all its values are read.
        a.recycle();
        // The unfocused icon is drawn here, before any focus event arrives.
        updateIcon(false);
        setFocusable(true);
        setClickable(true);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onDpadCenterClick();
            }
        });
        setOnFocusChangeListener((v, hasFocus) -> {
            updateIcon(hasFocus);
            if (listener != null) {
                listener.onFocusChanged(this, hasFocus);
            }
        });
    }

    private void updateIcon(boolean hasFocus) {
        // With focusIcon null, a focused button still shows icon; with both null, d is null and
        // the view becomes GONE.
        Drawable d = hasFocus && focusIcon != null ? focusIcon : icon;
        iconView.setImageDrawable(d);
        iconView.setVisibility(d == null ? GONE : VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Arrow keys are consumed only when the listener returns true; the default
                // onDpadOtherClick returns false, so focus moves as usual.
                if (listener != null && listener.onDpadOtherClick()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TButtonListener getListener() {
        return listener;
    }

    public void setListener(TButtonListener listener) {
        this.listener = listener;
    }

    public interface TButtonListener {
        void onDpadCenterClick();

        /**
         * The default methods let a listener implement only onDpadCenterClick.
         */
        default void onFocusChanged(View view, boolean hasFocus) {
        }

        default boolean onDpadOtherClick() {
            return false;
        }
    }
}
