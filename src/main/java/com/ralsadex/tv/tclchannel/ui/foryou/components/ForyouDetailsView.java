/*
 * Fills a title, a description and a row of labels for a For You item. The constructor inflates
 * the layout and looks up the three views once. setInfo passes its arguments to updateInfo, which
 * sets both texts and then clears and rebuilds movie_genre in this order: an optional rate badge,
 * a chip for each non-empty genre string, and an optional duration text. Dot views separate the
 * groups. Because the row is cleared first, repeated calls replace the earlier labels.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.support.CommonUtils;

import com.ralsadex.tv.plus.R;

import java.util.List;

import androidx.core.view.ViewCompat;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import kotlin.text.StringsKt;

@SuppressLint("MissingInflatedId")
public final class ForyouDetailsView extends LinearLayout {

  public static final Companion Companion = new Companion();
  private static final String TAG = ForyouDetailsView.class.getSimpleName();

  public ForyouDetailsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0, 0);
  }

  public ForyouDetailsView(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // Inflation must come before the findViewById calls below, because those lookups search the
    // children that this call attaches.
    View.inflate(context, R.layout.foryou_details_view, this);
    setOrientation(LinearLayout.VERTICAL);

    movie_title_textview = findViewById(R.id.movie_name);

    movie_description_textview = findViewById(R.id.movie_description);

    movie_genre = findViewById(R.id.movie_genre);

    // The listener returns false for every key, so no key event is consumed here.
    setOnKeyListener((view, i, event) -> false);
    // Gives the click accessibility action a label from a string resource and passes no command.
    ViewCompat.replaceAccessibilityAction(this, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
        context.getString(R.string.accessibility_action_null), null);
  }

  /**
   * Adds a dot at the current end of movie_genre. It is 2dp square, vertically centered, with 10dp
   * of margin on the left and right.
   */
  private void addSpacerDotView() {
    View spacer_dot_view = new ImageView(getContext());

    spacer_dot_view.setBackgroundResource(R.drawable.favorite_detail_circle);

    LinearLayout.LayoutParams spacer_params = new LinearLayout.LayoutParams(
        (int) spacer_dot_view.getContext().getResources()
            .getDimension(R.dimen.dimens_2dp),
        (int) spacer_dot_view.getContext().getResources()
            .getDimension(R.dimen.dimens_2dp));

    spacer_params.gravity = Gravity.CENTER_VERTICAL;

    spacer_params.setMargins((int) spacer_dot_view.getContext().getResources()
            .getDimension(R.dimen.dimens_10dp),
        0,
        (int) spacer_dot_view.getContext().getResources()
            .getDimension(R.dimen.dimens_10dp),
        0);

    spacer_dot_view.setLayoutParams(spacer_params);

    movie_genre.addView(spacer_dot_view);
  }

  private void updateInfo(String title,
      String desc,
      String rate,
      List<String> genre,
      String duration) {
    movie_title_textview.setText(title);
    movie_description_textview.setText(desc);

    // Removes the labels from the previous call so they don't pile up.
    movie_genre.removeAllViews();

    boolean bRate = false;

    // A null or empty rate adds no badge, and bRate stays false.
    if ((rate != null) && rate.length() > 0) {
      bRate = true;

      TextView rate_tv = new TextView(getContext());
      rate_tv.setGravity(Gravity.CENTER);
      rate_tv.setBackgroundResource(R.drawable.rect_label);
      rate_tv.setText(rate);
      rate_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
      rate_tv.setTextColor(Color.parseColor("#ffffff"));
      rate_tv.setPadding((int) rate_tv.getContext()
              .getResources()
              .getDimension(R.dimen.dimens_7dp),
          0,
          (int) CommonUtils.getDimension2(rate_tv, R.dimen.dimens_7dp),
          0);

      LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          (int) CommonUtils.getDimension2(rate_tv, R.dimen.dimens_20dp));

      rate_tv.setLayoutParams(rateParams);

      movie_genre.addView(rate_tv);
    }

    boolean hasGenres = false;

    // The dot between the badge and the genres depends only on the list being non-empty, not on
    // how many of its entries make a chip.
    if (genre != null && genre.size() > 0) {
      if (bRate) {
        addSpacerDotView();
      }
      hasGenres = true;
    }

    if (genre != null) {
      int index = 0;
      // There is no upper limit on chips: every non-empty string gets one, and null or empty
      // entries are skipped.
      for (String s : genre) {
        if (!TextUtils.isEmpty(s)) {
          TextView rate_tv = new TextView(getContext());
          rate_tv.setGravity(Gravity.CENTER);
          rate_tv.setBackgroundResource(R.drawable.round_label);
          rate_tv.setText(StringsKt.capitalize(s));
          rate_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
          rate_tv.setTextColor(Color.parseColor("#ffffff"));
          rate_tv.setPadding((int) rate_tv.getContext()
                  .getResources()
                  .getDimension(R.dimen.dimens_9dp),
              0,
              (int) CommonUtils.getDimension2(rate_tv, R.dimen.dimens_9dp),
              0);
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              (int) CommonUtils.getDimension2(rate_tv,
                  R.dimen.dimens_20dp));
          // index counts skipped entries as well, so the chip with no right margin is the one
          // whose position is last in the list. Example: for ["drama","action"], "Drama" gets a
          // 6dp right margin and "Action" gets none.
          if ((genre.size() - 1) != index) {
            params.setMargins(0,
                0,
                (int) CommonUtils.getDimension2(rate_tv, R.dimen.dimens_6dp),
                0);
          }
          rate_tv.setLayoutParams(params);
          movie_genre.addView(rate_tv);
        }
        index++;
      }
    }

    // The dot before the duration depends on whether the row already has children. With no badge
    // and no chips, the duration starts the row with no dot in front.
    if ((duration != null)
        && !(duration.length() == 0) && movie_genre.getChildCount() > 0) {
      addSpacerDotView();
    }

    // A non-null but empty duration still adds an empty text view.
    if (duration != null) {
      TextView tv_duration = new TextView(getContext());
      tv_duration.setText(duration);
      tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
      tv_duration.setTextColor(Color.parseColor("#ffffff"));

      LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      tv_params.gravity = Gravity.CENTER_VERTICAL;
      tv_duration.setLayoutParams(tv_params);

      movie_genre.addView(tv_duration);
    }
  }

  /**
   * Public entry point. It hands the same arguments to updateInfo unchanged.
   */
  public void setInfo(String title,
      String desc,
      String rate,
      List<String> genre,
      String duration) {
    updateInfo(title, desc, rate, genre, duration);
  }

  // UI Common
  private TextView movie_title_textview;
  private TextView movie_description_textview;

  /**
   * Row container that updateInfo clears and fills on each call.
   */
  private LinearLayout movie_genre;

  /**
   * Holds nothing. The private constructor means that only the static Companion field refers to an
   * instance.
   */
  public static final class Companion {
    private Companion() {
    }
  }
}
