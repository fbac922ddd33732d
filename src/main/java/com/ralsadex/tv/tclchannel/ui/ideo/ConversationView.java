/*
 * A chat screen that shows the latest question or answer, the character's large avatar and a
 * microphone indicator. onUserTalkInd shows the user's question and hides the answer; onQnaInd
 * shows the answer, labelled with the chat room character's nickname, and hides the question. Each
 * bubble slides in over 500 milliseconds. onSpeechStatus swaps the microphone image, stops
 * text-to-speech on the shared chat room while speech is active, and hands focus back to the
 * microphone when speech ends. get_view looks up every child view right after inflation, and all
 * other methods rely on it.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters;

import org.jetbrains.annotations.NotNull;

public final class ConversationView extends RelativeLayout {
  public static final Companion Companion = new Companion();
  private final static String TAG = "ConversationView";
  private TextView send_by;
  private ImageView avatar_conversation;

  private TextView tv_question;
  private TextView tv_answer;
  private View question_layout;
  private View answer_layout;
  private View chat_ui_back;

  private ImageView img_mic;

  private ConversationView.Listener listener;
  private Characters character;


  private boolean isActive;



  public final void setActive(boolean isActive) {
    this.isActive = isActive;
  }

  public final void setBackIconListener(@NotNull View.OnClickListener onClickListener) {
    chat_ui_back.setOnClickListener(onClickListener);

  }

  public final static class Companion {
    private Companion() {
    }
  }

  public interface Listener {

  }

  @NotNull
  public final String capitalizeFirstLetter(@NotNull String input) {
    // Upper-cases only the first character and keeps the rest, so "robot" becomes "Robot"; an
    // empty string comes back unchanged.
    return input.length() == 0 ? input : String.valueOf(Character.toUpperCase(input.charAt(0))) + input.substring(1);
  }

  /**
   * Empties the three text fields and hides both bubbles, leaving the avatar and microphone state
   * as they are.
   */
  public final void clearHistory() {
    this.tv_question.setText("");
    this.send_by.setText("");
    tv_answer.setText("");

    this.question_layout.setVisibility(GONE);
    this.answer_layout.setVisibility(GONE);
  }

  public final Characters getCharacter() {
    return this.character;
  }

  public final ConversationView.Listener getListener() {
    return this.listener;
  }

  public final void onQnaInd(@NotNull String answer, long timestamp) {
    TextView sendBy = this.send_by;

    // The nickname comes from the shared chat room's current character, not this view's character
    // field, so the two can differ. If either is null, the label reads "Send By null:" because the
    // null is concatenated.
    Characters roomCharacter = Constants.Companion.getIdeoChatRoom().getCharacter();
    String nickName = roomCharacter != null ? roomCharacter.getNickName() : null;
    sendBy.setText(   "Send By " + (nickName != null ? this.capitalizeFirstLetter(nickName) : null)   + ':');
    this.tv_answer.setText(answer);
    this.answer_layout.setVisibility(VISIBLE);
    this.question_layout.setVisibility(GONE);

    // Slide the answer in from below
    Animation animation = (Animation) (new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F));
    // Type 1 is Animation.RELATIVE_TO_SELF, so the answer bubble starts one full own height below
    // its place (1.0) and ends at 0.
    animation.setDuration(500L);
    this.answer_layout.startAnimation(animation);
  }

  public final void onSpeechStatus(boolean speechActive) {
    // While speech is active, the active microphone image is shown and any text-to-speech playback
    // on the shared chat room is stopped.
    if (speechActive) {
      this.img_mic.setImageResource(R.drawable.mic_active);

      Constants.Companion.getIdeoChatRoom().stopTts();

      // The microphone is made unfocusable while listening. When speech ends it becomes focusable
      // again before requestFocus, which would otherwise have no effect.
      this.img_mic.setFocusable(false);
    } else {
      this.img_mic.setImageResource(R.drawable.mic_deactive);
      this.img_mic.setFocusable(true);
      this.img_mic.requestFocus();
    }
  }

  public final void onUserTalkInd(@Nullable  String text) {
    // A null transcript changes nothing, so the previous question or answer stays on screen.
    if (text != null) {
      this.tv_question.setText(text);
      this.tv_answer.setText("");

      this.question_layout.setVisibility(VISIBLE);
      this.answer_layout.setVisibility(GONE);

      // Slide the question in from above
      Animation animation = (Animation) (new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F));
      // Same relative-to-self slide, but starting one own height above (-1.0), so the question
      // drops into place.
      animation.setDuration(500L);
      this.question_layout.startAnimation(animation);
    }

  }

  @Override
  public void onVisibilityChanged(@NotNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility == VISIBLE) {
      this.img_mic.requestFocus();
    }

  }

  /**
   * The conversation image loads at a 770 by 770 target size; a null character passes a null URL
   * to Glide.
   */
  public final void setCharacter(@Nullable Characters character) {
    this.character = character;
    RequestManager glide =  Glide.with(this.getContext().getApplicationContext());
    String avatarConversation = this.character != null ? this.character.getAvatarConversation() : null;
    glide.load(avatarConversation).apply((new RequestOptions()).override(770, 770)).into(this.avatar_conversation);
  }

  public final void setListener(@Nullable ConversationView.Listener listener) {
    this.listener = listener;
  }

  public ConversationView(@NonNull Context context, @Nullable AttributeSet attrs){
    this(context,  attrs ,0, 0);
  }

  public ConversationView(@NonNull Context context, @Nullable  AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    inflate(context, R.layout.drawer_conversation_view, this);
    // Runs right after inflate so every field is assigned before any public method uses it.
    get_view();
  }

  private void get_view() {
    this.send_by = this.findViewById(R.id.send_by);
    this.avatar_conversation = this.findViewById(R.id.avatar_conversation);

    this.tv_question = this.findViewById(R.id.tv_question);
    this.tv_answer = this.findViewById(R.id.tv_answer);
    this.question_layout = this.findViewById(R.id.question_layout);
    this.answer_layout = this.findViewById(R.id.answer_layout);
    this.chat_ui_back = this.findViewById(R.id.chat_ui_back);
    img_mic = this.findViewById(R.id.img_mic);
  }
}
