/*
 * A drawer panel that builds one AvatarView per character in a container, forwards avatar clicks
 * to its Listener and moves focus to the avatar whose character name matches the selected
 * character. setCharacters rebuilds the row and setCharacter focuses the matching tile; the
 * rebuild also re-applies that focus, so either order works. Avatars are given the movie stored
 * when the row is built, so setMovie must come before setCharacters for them to carry it. The
 * constructor also builds the footer text, bolding two resource substrings inside a longer
 * resource string.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters;
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoMovie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@SuppressLint("ResourceType")
public final class CharactersView extends LinearLayout {
  public static final Companion Companion = new Companion();
  private final static String TAG = "CharactersView";
  private View chat_ui_back;

  private LinearLayout characters_container;
  private IdeoMovie movie;
  private Listener listener;
  /**
   * The source list for the avatar row; setCharacters replaces it as a whole and
   * updateCharacterList reads it.
   */
  private List<Characters> characters;
  private Characters character;


  /**
   * The avatars now in the container, in list order; they are kept in step with
   * characters_container so focus matching can scan them.
   */
  private ArrayList<AvatarView> avatarViews = new ArrayList<>();

  public final static class Companion {
    private Companion() {
    }
  }

  public interface Listener {
    void onCharacterClick(@NotNull Characters character);

  }

  public final void setBackIconListener(@NotNull View.OnClickListener onClickListener) {
    chat_ui_back.setOnClickListener(onClickListener);

  }
  /**
   * Bolds the first occurrence of boldString within chatString and returns the same spannable so
   * calls can nest. For example, "privacy" in "Read our privacy policy" starts at index 9, so the
   * span covers 9 to 16. The caller must make sure the substring occurs, since a missing one gives
   * indexOf -1 as the span start.
   */
  private SpannableString boldString(String chatString,String boldString, SpannableString spannableString){
    StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
    int startIndex = chatString.indexOf(boldString);
    spannableString.setSpan(boldStyle, startIndex, startIndex + boldString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    return spannableString;
  }

  public CharactersView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0, 0);
  }

  public CharactersView(@NonNull Context context,
                        @Nullable AttributeSet attrs,
                        int defStyleAttr,
                        int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inflate(context, R.layout.drawer_characters_view, this);
    this.characters_container = (LinearLayout) this.findViewById(R.id.characters_container);
    this.chat_ui_back = (View) this.findViewById(R.id.chat_ui_back);

    String normaltext = context.getString(R.string.ideo_chat_ui_bottom_text_personal_privacy);
    String longboldText = context.getString(R.string.ideo_chat_ui_bottom_text_personal_info);
    String chatString = context.getString(R.string.ideo_chat_ui_bottom_text);


    // The inner call bolds longboldText, then the outer call adds the normaltext span to the same
    // object, so both spans end up on one SpannableString.
    SpannableString spannableString =boldString(
            chatString,
            normaltext,
            boldString(
                    chatString,
                    longboldText,
                    new SpannableString(chatString)
            )
    );

    ((TextView) this.findViewById(R.id.ideo_chat_ui_bottom_text)).setText(spannableString);
  }


  /**
   * Names are compared with Objects.equals, so a null selection matches every avatar whose
   * character or name is null. When several avatars match, each requests focus in turn and the
   * last one keeps it.
   */
  private void updateSelectedCharacterFocus() {
    for (AvatarView avatarView : avatarViews) {
      Characters avatarCharactor = avatarView.getCharacter();
      String charactorName = avatarCharactor != null ? avatarCharactor.getCharacter() : null;

      String selectedCharacterName = character != null ? character.getCharacter() : null;

      if (Objects.equals(charactorName, selectedCharacterName)) {
        avatarView.requestFocus();
      }
    }

  }

  public final Characters getCharacter() {
    return this.character;
  }

  public final List<Characters> getCharacters() {
    return this.characters;
  }

  public final Listener getListener() {
    return this.listener;
  }

  public final IdeoMovie getMovie() {
    return this.movie;

  }


  public final void setCharacter(@Nullable Characters character) {
    this.character = character;
    this.updateSelectedCharacterFocus();
  }

  public final void setCharacters(@Nullable List<Characters> characters) {
    this.characters = characters;
    this.updateCharacterList();
  }

  public final void setListener(@Nullable Listener listener) {
    this.listener = listener;
  }

  public final void setMovie(@Nullable IdeoMovie movie) {
    this.movie = movie;
  }

  public final void updateCharacterList() {
    // Both the tracking list and the container are emptied first so repeated calls leave no stale
    // avatars; with a null list the row simply stays empty.
    this.avatarViews.clear();
    this.characters_container.removeAllViews();
    List<Characters> characters = this.characters;
    if (characters != null) {
      Iterator<Characters> iterator = characters.iterator();

      while (iterator.hasNext()) {
        Characters item = iterator.next();
        Context context = getContext();
        // Built in code with no attribute set, and it must be made focusable, or requestFocus in
        // updateSelectedCharacterFocus has no effect.
        AvatarView avatarView = new AvatarView(context, null, 0, 0);
        avatarView.setIdeoMovie(this.movie);
        avatarView.setFocusable(true);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_VERTICAL;
        // Setting the height here overrides the MATCH_PARENT passed to the constructor, so both
        // sizes wrap content.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams) layoutParams).setMarginStart(12);
        ((LinearLayout.LayoutParams) layoutParams).setMarginEnd(12);
        // The 12 start and end margins are raw pixels, not density-scaled, so two neighbouring
        // avatars sit 24 pixels apart.
        avatarView.setLayoutParams(layoutParams);

        this.characters_container.addView(avatarView);
        this.characters_container.setGravity(Gravity.CENTER);
        // The lambda captures this loop's item, so each avatar reports its own character when
        // clicked.
        avatarView.setCharacter(item);
        avatarView.setOnClickListener(v -> dispatchCharacterClick(this, item, v));
        this.avatarViews.add(avatarView);

      }
    }

    // Re-applies focus for the current selection so a rebuilt row keeps the highlighted avatar.
    this.updateSelectedCharacterFocus();
  }

  /**
   * The owning view is passed in explicitly; with no listener set, the click is dropped.
   */
  private static void dispatchCharacterClick(CharactersView view, Characters character, View it) {
    if (view.listener != null) {
      view.listener.onCharacterClick(character);
    }


  }
}
