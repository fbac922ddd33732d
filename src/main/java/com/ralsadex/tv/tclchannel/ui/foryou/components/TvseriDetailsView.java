/*
 * Fills a vertical panel of series details: series title, episode title, description and a row of
 * genre labels. The constructor inflates the layout and keeps its four child views in fields, and
 * updateInfo then only writes into those views. updateInfo takes each value from its own arguments
 * first, then from the Season, then from the Program, and rebuilds the genre row on every call. A
 * null title leaves the previous text in place, while the description and the genre row are always
 * replaced.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.view.Gravity;
import android.util.TypedValue;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;

import java.util.List;

import app.tv.Season;

import app.ui.support.CommonUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TvseriDetailsView extends LinearLayout {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    private static final String TAG = TvseriDetailsView.class.getSimpleName();

    private LinearLayout movie_genre;
    private TextView tv_series_desc;
    private TextView tv_series_title;
    private TextView tv_episode_title;

    public TvseriDetailsView(Context context, AttributeSet attrs) {
        // Mask 12 sets bits 4 and 8, so the masked constructor below replaces defStyleAttr and
        // defStyleRes with 0 and passes attrs through unchanged.
        this(context, attrs, 0, 0, 12, null);
    }

    public TvseriDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflation must come before the findViewById calls, because the layout is attached to
        // this view and the lookups search its children; each cast throws ClassCastException if
        // the layout holds a different view type under that id.
        inflate(context, R.layout.tvseri_details_view, this);
        setOrientation(VERTICAL);
        View seriesNameView = findViewById(R.id.series_name);
        this.tv_series_title = (TextView) seriesNameView;
        View episodeNameView = findViewById(R.id.episode_name);
        this.tv_episode_title = (TextView) episodeNameView;
        View descriptionView = findViewById(R.id.movie_description);
        this.tv_series_desc = (TextView) descriptionView;
        View genreView = findViewById(R.id.movie_genre);
        this.movie_genre = (LinearLayout) genreView;
    }

    public TvseriDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        // Each set bit of mask swaps an argument for its default: bit 2 makes attrs null, bit 4
        // zeroes defStyleAttr and bit 8 zeroes defStyleRes; the marker itself is never read.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

    /**
     * The description comes from a non-empty argument first, then a non-empty season.desc, and
     * otherwise from program.getDesc(), which is applied even when it is empty and becomes null
     * when program is null. Genres follow the same order: a non-empty genres list wins and returns
     * early, then a non-empty season.genre, then program.getGenre().
     */
    public final void updateInfo(String seriesTitle, String episodeTitle, String description, List<String> genres, Program program, Season season) {
        if (seriesTitle != null) {
            this.tv_series_title.setText(seriesTitle);
        }
        if (episodeTitle != null) {
            this.tv_episode_title.setText(episodeTitle);
        }
        if (!(description == null || description.length() == 0)) {
            this.tv_series_desc.setText(description);
        } else {
            // Fall back to the season description, then to the program description.
            String programDesc = null;
            if (!(season == null || season.desc == null || season.desc.length() == 0)) {
                this.tv_series_desc.setText(season.desc);
            } else {
                TextView textView = this.tv_series_desc;
                if (program != null) {
                    programDesc = program.getDesc();
                }
                textView.setText(programDesc);
            }
        }
        // The row is cleared before any branch runs, so labels from an earlier call never pile up,
        // and the row stays empty when no genre source applies.
        this.movie_genre.removeAllViews();
        if (!(genres == null || genres.isEmpty())) {
            int index = 0;
            for (Object item : genres) {
                int nextIndex = index + 1;
                // index can only turn negative after int overflow, past Integer.MAX_VALUE entries;
                // the Kotlin helper throws in that case, so the following throw null is never
                // reached.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String genre = (String) item;
                if (!(genre == null || genre.length() == 0)) {
                    TextView label = new TextView(getContext());
                    label.setGravity(Gravity.CENTER);
                    label.setBackgroundResource(R.drawable.round_label);
                    // capitalize uppercases only the first character, so "drama" becomes "Drama".
                    label.setText(kotlin.text.StringsKt.capitalize(genre));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                    label.setTextColor(Color.parseColor("#ffffff"));
                    Context context = label.getContext();
                    // Left and right padding both come from the 9dp dimension, the left one read
                    // through Resources and the right one through CommonUtils.getDimension2.
                    label.setPadding((int) context.getResources().getDimension(R.dimen.dimens_9dp), 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_9dp), 0);
                    // The width follows the text while the height is a
                    // fixed 20dp.
                    ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) CommonUtils.getDimension2(label, R.dimen.dimens_20dp));
                    // Every entry except the one at the last list position gets a 6dp right
                    // margin. The check uses the list size, not the number of labels drawn, so
                    // with ["drama", ""] the Drama label at index 0 still keeps its margin.
                    if (genres.size() - 1 != index) {
                        marginLayoutParams.setMargins(0, 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_6dp), 0);
                    }
                    label.setLayoutParams(marginLayoutParams);
                    this.movie_genre.addView(label);
                }
                index = nextIndex;
            }
            return;
        }
        List<String> fallbackGenres = null;
        // This branch is reached only when genres is null or empty. The season branch is taken
        // whenever season.genre is non-null and non-empty, and it returns without consulting the
        // program.
        if (!((season == null ? null : season.genre) == null || season.genre.isEmpty())) {
            if (season != null && (fallbackGenres = season.genre) != null) {
                int index = 0;
                for (Object item : fallbackGenres) {
                    int nextIndex = index + 1;
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    String genre = (String) item;
                    boolean isEmpty = genre == null || genre.length() == 0;
                    if (!isEmpty) {
                        TextView label = new TextView(getContext());
                        label.setGravity(Gravity.CENTER);
                        label.setBackgroundResource(R.drawable.round_label);
                        label.setText(kotlin.text.StringsKt.capitalize(genre));
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                        label.setTextColor(Color.parseColor("#ffffff"));
                        Context context = label.getContext();
                        label.setPadding((int) context.getResources().getDimension(R.dimen.dimens_9dp), 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_9dp), 0);
                        ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) CommonUtils.getDimension2(label, R.dimen.dimens_20dp));
                        Integer size = null;
                        if (fallbackGenres != null) {
                            // The size is taken from the season list being iterated, so the
                            // last-index check matches the loop.
                            size = Integer.valueOf(fallbackGenres.size());
                        }
                        if (size.intValue() - 1 != index) {
                            marginLayoutParams.setMargins(0, 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_6dp), 0);
                        }
                        label.setLayoutParams(marginLayoutParams);
                        this.movie_genre.addView(label);
                    }
                    index = nextIndex;
                }
                return;
            }
            return;
        }
        // This is the last fallback: with no program, or a program whose genre list is null, the
        // row is left empty.
        if (program == null || (fallbackGenres = program.getGenre()) == null) {
            return;
        }
        int index = 0;
        for (Object item : fallbackGenres) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String genre = (String) item;
            boolean isEmpty = genre == null || genre.length() == 0;
            if (!isEmpty) {
                TextView label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setBackgroundResource(R.drawable.round_label);
                label.setText(kotlin.text.StringsKt.capitalize(genre));
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                label.setTextColor(Color.parseColor("#ffffff"));
                Context context = label.getContext();
                label.setPadding((int) context.getResources().getDimension(R.dimen.dimens_9dp), 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_9dp), 0);
                ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) CommonUtils.getDimension2(label, R.dimen.dimens_20dp));
                // program.getGenre() is read again for each label to find the last index.
                List<String> programGenres = program.getGenre();
                if (programGenres.size() - 1 != index) {
                    marginLayoutParams.setMargins(0, 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_6dp), 0);
                }
                label.setLayoutParams(marginLayoutParams);
                this.movie_genre.addView(label);
            }
            index = nextIndex;
        }
    }

    /**
     * Companion declares no members; the static field at the top creates it through the
     * constructor that takes the marker, passing null.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
