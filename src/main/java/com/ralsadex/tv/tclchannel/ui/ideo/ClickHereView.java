/*
 * A prompt panel that plays a shake animation on a hint image and hosts one AvatarView the user
 * can click. The panel registers itself as the avatar's focus listener, so focusing the avatar
 * puts a start prompt into the answer text. A click on the avatar goes to this panel's own
 * Listener. setCharacter gives the avatar the character's gray image URLs rather than the colored
 * ones CharactersView uses.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters;

public final class ClickHereView extends LinearLayout implements AvatarView.Listener {
  public static final Companion Companion = new Companion();
  private final static String TAG = "ClickHereView";
  private AvatarView click_here_avatar;
  private View img_click_here;
  private TextView text;
  /**
   * Receives click-here events; while it is null, clicks are ignored.
   */
  private com.ralsadex.tv.tclchannel.ui.ideo.ClickHereView.Listener listener;

  private Characters character;

  public interface Listener {
    void onClickHere();

  }

  public final static  class Companion {
    private Companion() {
    }


  }





  @Override
  public void avatarHasFocus() {
    // The text field can be replaced or set to null through setText, so it is checked before use.
    TextView text = this.text;
    if (this.text != null) {
      text.setText(this.getResources().getString(com.ralsadex.tv.plus.R.string.click_me_start));
    }
  }

  public final Characters getCharacter() {
    return this.character;
  }

  public final com.ralsadex.tv.tclchannel.ui.ideo.ClickHereView.Listener getListener() {
    return this.listener;
  }

  public final TextView getText() {
    return this.text;
  }



  /**
   * Only the avatar's images are updated; the avatar's own character field stays unset, so
   * focusing it records no focused character on the chat room.
   */
  public final void setCharacter(@Nullable Characters character) {
    this.character = character;
    if (this.character != null) {
      String it = character.getAvatarGraySelected();
      if (it != null) {
        click_here_avatar.setActiveImage(it);

      }
    }

    if (this.character != null) {
      String it = this.character.getAvatarGray();
      if (it != null) {
        click_here_avatar.setDeActiveImage(it);
      }
    }
  }

  public final void setListener(@Nullable com.ralsadex.tv.tclchannel.ui.ideo.ClickHereView.Listener listener) {
    this.listener = listener;
  }

  public final void setText(@Nullable TextView text) {
    this.text = text;
  }

  public ClickHereView(@NonNull Context context, @Nullable AttributeSet attrs){
    this(context,  attrs ,0, 0);
  }

  public ClickHereView(@NonNull Context context, @Nullable  AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inflate(context, R.layout.drawer_clickhere_view, this);
    this.img_click_here =  this.findViewById(R.id.img_click_here);
    // The shake animation is started once, during construction.
    Animation  shake = AnimationUtils.loadAnimation(context,R.anim.shake);
    this.img_click_here.startAnimation(shake);

    this.click_here_avatar = (AvatarView) this.findViewById(R.id.click_here_avatar);
    // This must follow the lookup above, and the layout must declare this id as an AvatarView for
    // the cast to succeed.
    this.click_here_avatar.setListener(this);
    this.text  = this.findViewById(R.id.tv_answer_text);

    this.click_here_avatar.setOnClickListener(view ->dispatchClickHere(this, view));
  }

  private static void dispatchClickHere(ClickHereView view, View it) {
    if (null != view.listener) {
      view.listener.onClickHere();
    }


  }
}
