/*
 * Shows a scan-here screen with a shaking hint image, a QR code image view, a back icon and a
 * remote-control button. The constructors inflate the layout, start the shake animation and link
 * the button's center press to the shared chat room in Constants. The host attaches back handling
 * through setBackIconListener.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.ui.foryou.components.TButton;

public final class ScanHereView extends LinearLayout {
    private static final String TAG = ScanHereView.class.getSimpleName();
    private View img_scan_here;
    private View chat_ui_back;
    private ImageView qrcode_image;
    private TButton use_remote_control;
    /**
     * Shorter constructors pass null attributes and zero styles down to the four-argument
     * constructor, where all setup happens.
     */
    public ScanHereView(Context context) {
        this(context,null);
    }

    public ScanHereView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanHereView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScanHereView(Context context, AttributeSet attrs, int defStyleAttr , int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        View.inflate(context, R.layout.drawer_scanhere_view, this);
        img_scan_here =findViewById(R.id.img_scan_here);
        chat_ui_back = findViewById(R.id.chat_ui_back);
        Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake);
        // The animation starts as soon as the view is built, before it is attached or shown.
        img_scan_here.startAnimation(shakeAnim);
        qrcode_image = findViewById(R.id.qrcode_image);
        use_remote_control = findViewById(R.id.use_remote_control);
        // Pressing DPAD center on this button hands control to the chat room object held by
        // Constants. Focus changes are ignored.
        use_remote_control.setListener(new TButton.TButtonListener() {
            @Override
            public void onDpadCenterClick() {
                Constants.Companion.getIdeoChatRoom().useRemoteControl();
            }

            @Override
            public void onFocusChanged(@NonNull View view, boolean isFocused) {
            }
        });
    }



    public View getChat_ui_back() {
        return chat_ui_back;
    }

    /**
     * Replaces only the stored reference, not the view in the layout. setBackIconListener attaches
     * to whichever view is stored at the time it is called.
     */
    public void setChat_ui_back(View chat_ui_back) {
        this.chat_ui_back = chat_ui_back;
    }

    public void setBackIconListener(OnClickListener onClickListener) {
        chat_ui_back.setOnClickListener(onClickListener);
    }

    public View getImg_scan_here() {
        return img_scan_here;
    }

    public void setImg_scan_here(View img_scan_here) {
        this.img_scan_here = img_scan_here;
    }

    public TButton getUse_remote_control() {
        return use_remote_control;
    }

    public void setUse_remote_control(TButton use_remote_control) {
        this.use_remote_control = use_remote_control;
    }

    public void setQrCode() {
        Timber.tag(TAG);
        // Writes the shared chat room's QnA value to the debug log under this view's tag.
        Timber.d("setQrCode: " + Constants.Companion.getIdeoChatRoom().getIdeoQna());
    }
}
