/*
 * A focusable avatar tile that stacks two images and shows the active one only while it has focus,
 * the inactive one otherwise. setCharacter loads both images through Glide from the character's
 * URLs, and onFocusChange swaps their visibility. On gaining focus it first notifies its Listener,
 * then records its character as focused on the shared chat room from Constants; that second step
 * needs a character to have been set.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters;
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoMovie;

import org.jetbrains.annotations.NotNull;

public final class AvatarView extends LinearLayout implements View.OnFocusChangeListener {
  public static final Companion Companion = new Companion();
  private final static String TAG = "AvatarView";
  /**
   * Shown only while the tile has focus; it is hidden right after inflation so an unfocused tile
   * starts on the inactive image.
   */
  private ImageView iv_avatar_active;
  private ImageView iv_avatar_deactive;
  private ImageView divider_v;
  private Listener listener;
  private Characters character;
  private IdeoMovie ideoMovie;

  /**
   * Called each time this tile gains focus, before the focused character is recorded on the chat
   * room.
   */
  public interface Listener {
    void avatarHasFocus();
  }

  public AvatarView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0, 0);
  }

  public AvatarView(
          Context context,
          @Nullable AttributeSet attrs,
          int defStyleAttr,
          int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // Inflating into this view must come first, because the lookups below find the child image
    // views only after it.
    inflate(context, R.layout.avatar_view, this);
    iv_avatar_active = findViewById(R.id.iv_avatar_active);
    iv_avatar_active.setVisibility(View.GONE);
    iv_avatar_deactive = findViewById(R.id.iv_avatar_deactive);
    divider_v = findViewById(R.id.divider_v);
    // The tile listens to its own focus changes, and a view holds one such listener, so a caller
    // that sets another replaces this one and the image swap stops.
    this.setOnFocusChangeListener(this);
  }

  public final Characters getCharacter() {
    return this.character;
  }

  public final IdeoMovie getIdeoMovie() {
    return this.ideoMovie;
  }

  public final Listener getListener() {
    return this.listener;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
      if (this.listener != null) {
        this.listener.avatarHasFocus();
      }

      Characters character = this.character;
      if (character != null) {
        // Runs only when a character was set; a tile without one still swaps images and notifies
        // the listener.
        Constants.Companion.getIdeoChatRoom().setCharacterFocused(character);
      }
    }

    iv_avatar_active.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
    iv_avatar_deactive.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
  }

  public final void setActiveImage(@NotNull String src) {
    RequestManager glide = Glide.with(getContext().getApplicationContext());
    // Glide is bound to the application context rather than the view's, and the image is loaded at
    // a 300 by 300 target size.
    glide.load(src).apply((new RequestOptions()).override(300, 300)).into(iv_avatar_active);
  }

  /**
   * Each URL is applied on its own. A null selected URL leaves the active image unchanged while
   * the inactive one may still load, and a null character only clears the stored field.
   */
  public final void setCharacter(@Nullable Characters character) {
    this.character = character;
    if (character != null) {
      String it = character.getAvatarColorSelected();
      if (it != null) {
        setActiveImage(it);
      }
    }

    if (character != null) {
      String it = character.getAvatarColor();
      if (it != null) {
        setDeActiveImage(it);
      }
    }
  }

  public final void setDeActiveImage(@NotNull String src) {
    RequestManager glide = Glide.with(getContext().getApplicationContext());
    glide.load(src).apply((new RequestOptions()).override(300, 300)).into(this.iv_avatar_deactive);
  }



  public final void setIdeoMovie(@Nullable IdeoMovie ideoMovie) {
    this.ideoMovie = ideoMovie;
  }

  public final void setListener(@Nullable Listener listener) {
    this.listener = listener;
  }

  /**
   * Focusing the tile triggers onFocusChange, which shows the active image and notifies the
   * listener and the chat room.
   */
  public final void setSelectdCharacter(@NotNull Characters it) {
    requestFocus();

  }



  public static final class Companion {
    private Companion() {
    }
  }
}
