/*
 * Shows a title, a description and one row of small labels for a favorite VOD item, all filled by
 * setInfo. The constructor inflates the layout and looks up the three views once. setInfo passes
 * its arguments to updateInfo, which sets the two texts and then rebuilds the label row from
 * nothing: an optional rate badge, up to GENRE_MAX genre chips, and an optional sub label. Small
 * dot views separate these groups. The row is cleared on each call, so calling setInfo again
 * replaces the earlier labels instead of adding to them.
 */
package com.ralsadex.tv.tclchannel.ui.favorite;

import android.view.ViewGroup;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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
public final class FavoriteVodDetailsView extends LinearLayout {

    public static final Companion Companion = new Companion();
    private static final String TAG =
            FavoriteVodDetailsView.class.getSimpleName();
    /**
     * Caps how many genre chips are drawn. Entries past this limit still advance the loop index
     * but produce no view.
     */
    private final int GENRE_MAX = 3;

    public FavoriteVodDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FavoriteVodDetailsView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflation has to come before the findViewById lookups below, because those lookups
        // search the children that this call attaches to this view.
        View.inflate(context, R.layout.favorite_details_view, this);
        setOrientation(LinearLayout.VERTICAL);

        movie_title_textview = findViewById(R.id.movie_name);

        movie_description_textview = findViewById(R.id.movie_description);

        movie_genre = findViewById(R.id.movie_genre);

        // The listener returns false for every key, so no key event is consumed here and each one
        // goes on to normal handling.
        setOnKeyListener((view, i, event) -> false);
        // Replaces the label of the click accessibility action with a string resource and passes
        // no command.
        ViewCompat.replaceAccessibilityAction(this, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                context.getString(R.string.accessibility_action_null), null);
    }

    /**
     * Appends the dot to the end of movie_genre, so where it lands depends only on when updateInfo
     * calls this method.
     */
    private void addSpacerDotView() {
        View spacer_dot_view = new ImageView(getContext());

        spacer_dot_view.setBackgroundResource(R.drawable.favorite_detail_circle);

        // Makes the dot a square, 2dp wide and 2dp high, read from dimension resources.
        LayoutParams params = new LayoutParams(
                (int) spacer_dot_view.getContext().getResources()
                        .getDimension(R.dimen.dimens_2dp),
                (int) spacer_dot_view.getContext().getResources()
                        .getDimension(R.dimen.dimens_2dp));

        params.gravity = Gravity.CENTER_VERTICAL;

        // Adds 10dp of space on the left and right so the dot stands apart from the labels on both
        // sides.
        params.setMargins((int) spacer_dot_view.getContext().getResources()
                        .getDimension(R.dimen.dimens_10dp),
                0,
                (int) spacer_dot_view.getContext().getResources()
                        .getDimension(R.dimen.dimens_10dp),
                0);

        spacer_dot_view.setLayoutParams(params);

        movie_genre.addView(spacer_dot_view);
    }

    private void updateInfo(String title,
                            String description,
                            String rate,
                            List<String> genres,
                            String subLabel) {
        movie_title_textview.setText(title);
        movie_description_textview.setText(description);

        // Clears the labels from the previous call; without this, each setInfo would add another
        // full set to the row.
        movie_genre.removeAllViews();

        boolean bRate = false;

        // A null or empty rate adds no badge and leaves bRate false, so no dot is placed before
        // the genres.
        if ((rate != null) && rate.length() > 0) {
            bRate = true;

            TextView rate_tv = new TextView(getContext());
            rate_tv.setGravity(Gravity.CENTER);
            rate_tv.setBackgroundResource(R.drawable.rect_label);
            rate_tv.setText(rate);
            rate_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
            rate_tv.setTextColor(Color.parseColor("#ffffff"));
            // Uses 7dp of horizontal padding and none vertically. The badge is as wide as its text
            // and 20dp high.
            rate_tv.setPadding((int) rate_tv.getContext()
                            .getResources()
                            .getDimension(R.dimen.dimens_7dp),
                    0,
                    (int) CommonUtils.getDimension2(rate_tv,
                            R.dimen.dimens_7dp),
                    0);

            LayoutParams rateParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    (int) CommonUtils.getDimension2(rate_tv, R.dimen.dimens_20dp));

            rate_tv.setLayoutParams(rateParams);

            movie_genre.addView(rate_tv);
        }

        boolean hasGenres = false;

        // A dot goes between the badge and the genres only when both exist. hasGenres is used
        // later to decide the dot before the sub label.
        if (genres != null && genres.size() > 0) {
            if (bRate) {
                addSpacerDotView();
            }
            hasGenres = true;
        }

        if (genres != null) {
            int index = 0;
            for (String genre : genres) {
                // Example: for ["drama","comedy"] the loop adds "Drama" at index 0 and "Comedy" at
                // index 1, each capitalized by StringsKt.capitalize.
                if (index < GENRE_MAX) {
                    TextView rate_tv = new TextView(getContext());
                    rate_tv.setGravity(Gravity.CENTER);
                    rate_tv.setBackgroundResource(R.drawable.round_label);
                    rate_tv.setText(StringsKt.capitalize(genre));
                    rate_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
                    rate_tv.setTextColor(Color.parseColor("#ffffff"));
                    rate_tv.setPadding((int) rate_tv.getContext()
                                    .getResources()
                                    .getDimension(R.dimen.dimens_9dp),
                            0,
                            (int) CommonUtils.getDimension2(rate_tv,
                                    R.dimen.dimens_9dp),
                            0);
                    LayoutParams params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            (int) CommonUtils.getDimension2(rate_tv,
                                    R.dimen.dimens_20dp));
                    // A 6dp right margin is added unless index is the last position in the list.
                    // For a two-item list, only the first chip gets the margin.
                    if ((genres.size() - 1) != index) {
                        params.setMargins(0,
                                0,
                                (int) CommonUtils.getDimension2(rate_tv,
                                        R.dimen.dimens_6dp),
                                0);
                    }
                    rate_tv.setLayoutParams(params);
                    movie_genre.addView(rate_tv);
                }

                index++;
            }
        }

        // The dot before the sub label appears only if the sub label is non-empty and a badge or a
        // genre came before it, so the row never starts with a dot.
        if ((subLabel != null)
                && !(subLabel.length() == 0) && (bRate || hasGenres)) {
            addSpacerDotView();
        }

        // A non-null but empty subLabel still adds an empty text view, with no dot before it.
        if (subLabel != null) {
            TextView tv_duration = new TextView(getContext());
            tv_duration.setText(subLabel);
            tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
            tv_duration.setTextColor(Color.parseColor("#ffffff"));

            LayoutParams tv_params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv_params.gravity = Gravity.CENTER_VERTICAL;
            tv_duration.setLayoutParams(tv_params);

            movie_genre.addView(tv_duration);
        }
    }

    /**
     * Public entry point. It hands the same arguments to updateInfo unchanged.
     */
    public void setInfo(String title,
                        String description,
                        String rate,
                        List<String> genres,
                        String subLabel) {
        updateInfo(title, description, rate, genres, subLabel);
    }

    // UI Common
    private TextView movie_title_textview;
    private TextView movie_description_textview;

    /**
     * Row container that updateInfo empties and fills with the badge, dots, chips and sub label.
     */
    private LinearLayout movie_genre;

    /**
     * Holds nothing. The private constructor means that only the static Companion field refers to
     * an instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
