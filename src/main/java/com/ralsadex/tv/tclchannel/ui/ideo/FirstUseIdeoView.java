/*
 * Builds a first-use consent screen for a chat character. The constructors inflate a layout into
 * this RelativeLayout, cache its child views and give the continue button focus. The host then
 * attaches click handlers through the set...Listener methods. It calls setCharacter to load the
 * character's avatar through Glide and to fill the "sent by" line with the character's capitalised
 * nickname.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters;

public final class FirstUseIdeoView extends RelativeLayout {
    private static final String TAG = FirstUseIdeoView.class.getSimpleName();
    private TextView send_by;
    private ImageView avatar_conversation;
    private TextView hereTextClick;
    private TextView term ;
    private TextView privacy;
    private View chat_ui_back;
    private Button continueBtn;
    /**
     * Holds the last value passed to setCharacter. It is null before that call or when null was
     * passed, and getCharacter returns it unchanged.
     */
    private Characters mCharacters;

    /**
     * Each shorter constructor passes null attributes and zero style values down this chain, so
     * all setup happens once in the four-argument constructor.
     */
    public FirstUseIdeoView(Context context) {
        this(context,null);
    }


    public FirstUseIdeoView(Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }

    public FirstUseIdeoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FirstUseIdeoView(Context context, AttributeSet attrs, int defStyleAttr , int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        View.inflate(context, R.layout.drawer_first_use_ideo, this);
        send_by = findViewById(R.id.send_by);
        avatar_conversation = findViewById(R.id.avatar_conversation);
        hereTextClick = findViewById(R.id.click_here_to_privacy);
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing and
        // dithering must be switched back on after this call, not before it.
        hereTextClick.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        hereTextClick.getPaint().setAntiAlias(true);//抗锯齿
        hereTextClick.getPaint().setDither(true); //防抖动
        term = findViewById(R.id.tv_term_of_use);
        privacy = findViewById(R.id.tv_privacy_button);
        chat_ui_back = findViewById(R.id.chat_ui_back);
        continueBtn=findViewById(R.id.first_use_ideo_continue);
        // Giving the continue button focus at construction makes it the first target for
        // remote-control navigation.
        continueBtn.requestFocus();
    }

    public void setContinueListener(OnClickListener onClickListener) {
        continueBtn.setOnClickListener(onClickListener);
    }

    public void  setHereClickListener(OnClickListener onClickListener) {
        // Besides attaching the handler, this sets the link text to the privacy text from
        // Constants, so that text only appears once a listener is set.
        hereTextClick.setText(Constants.Companion.getInWorldAiPrivacy());
        hereTextClick.setOnClickListener(onClickListener);
    }


    public void setTermClickListener(OnClickListener onClickListener) {
        term.setOnClickListener(onClickListener);
    }

    public void setPrivacyClickListener(OnClickListener onClickListener) {
        privacy.setOnClickListener(onClickListener);
    }

    public void setBackIconListener(OnClickListener onClickListener) {
        chat_ui_back.setOnClickListener(onClickListener);
    }

    /**
     * Upper-cases only the first char, so "ideo" becomes "Ideo" and "mIA" becomes "MIA". An empty
     * string comes back unchanged, and input must not be null because isEmpty is called on it.
     */
    public String capitalizeFirstLetter(String input) {
        if (input.isEmpty()) {
            return input;
        }
        char firstLetter = Character.toUpperCase(input.charAt(0));
        return firstLetter + input.substring(1);
    }

    public void setCharacter(Characters character) {
        this.mCharacters = character;
        // The application context ties the Glide request to the app's lifetime rather than to this
        // view's host.
        RequestManager requestManager =Glide.with(getContext().getApplicationContext());
        // Decodes the avatar at 770 by 770 pixels. With no character, the load model is null.
        requestManager.load(mCharacters!=null?mCharacters.getAvatarConversation():null).apply(new RequestOptions().override(770, 770)).into(avatar_conversation);
        // Used when there is no character or no nickname; a null nickname formats the string
        // resource with "Ideo".
        String characterName="Ideo";
        if (mCharacters!=null&& mCharacters.getNickName()!=null) {
            characterName=capitalizeFirstLetter(mCharacters.getNickName());
        }
        send_by.setText(getContext().getString(R.string.first_use_ideo_send_by,characterName));
    }

    public Characters getCharacter() {
        return mCharacters;
    }


    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
