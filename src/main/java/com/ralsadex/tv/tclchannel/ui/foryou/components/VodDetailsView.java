/*
 * Shows the details panel for an on-demand program: title, description, a row holding an optional
 * badge, genre labels and extra info separated by small dots, and a star for favorites. setInfo
 * fills the text and the row through updateInfo, and the overload that takes a Program then sets
 * up the star through updateFavorite. Clicking the star asks ProgramGuideManager whether the
 * program's bundle id is a favorite and calls deleteFavorite or addFavorite. Their callbacks
 * resize and redraw the star. The managers are shared instances fetched in the constructor.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.view.Gravity;
import android.util.TypedValue;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.FavoriteManager;
import com.ralsadex.tv.tclchannel.player.HistoryManager;
import com.ralsadex.tv.tclchannel.ui.callback.ICallback;
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager;

import java.util.List;

import app.ui.support.CommonUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.core.view.ViewCompat;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

@SuppressLint("MissingInflatedId")
public final class VodDetailsView extends LinearLayout {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    private static final String TAG = VodDetailsView.class.getSimpleName();

    private FavoriteManager favoriteManager;
    private HistoryManager historyManager;
    private ImageView iv_no_favorite;
    /**
     * Every favorite lookup, add and delete goes through this one instance, which is set once and
     * cannot be replaced.
     */
    private final ProgramGuideManager<?> programGuideManager;
    private TextView movie_description_textview;
    private TextView movie_title_textview;
    private LinearLayout movie_genre;

    public VodDetailsView(Context context, AttributeSet attrs) {
        // Mask 12 makes the masked constructor replace defStyleAttr and defStyleRes with 0 while
        // keeping attributeSet.
        this(context, attrs, 0, 0, 12, null);
    }

    public VodDetailsView(final Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        // All three managers come from getInstance on their companions; the history and favorite
        // managers can later be replaced through their setters, but the program guide manager
        // cannot.
        this.programGuideManager = ProgramGuideManager.Companion.getInstance();
        inflate(context, R.layout.program_details_view, this);
        HistoryManager.Companion historyCompanion = HistoryManager.Companion;
        this.historyManager = historyCompanion.getInstance();
        FavoriteManager.Companion favoriteCompanion = FavoriteManager.Companion;
        this.favoriteManager = favoriteCompanion.getInstance();
        // 1 is LinearLayout.VERTICAL, so the children stack top to bottom.
        setOrientation(1);
        View titleView = findViewById(R.id.movie_name);
        this.movie_title_textview = (TextView) titleView;
        View favoriteView = findViewById(R.id.iv_no_favorite);
        this.iv_no_favorite = (ImageView) favoriteView;
        View descriptionView = findViewById(R.id.movie_description);
        this.movie_description_textview = (TextView) descriptionView;
        View genreView = findViewById(R.id.movie_genre);
        this.movie_genre = (LinearLayout) genreView;
        // The listener returns false for every key, so no key event is consumed here and each one
        // goes on to normal handling.
        setOnKeyListener((view, keyCode, event) -> false);
        // The click action is re-registered with the accessibility_action_null label and a null
        // command, which changes what accessibility services announce for a click without adding a
        // handler.
        ViewCompat.replaceAccessibilityAction(this, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, context.getString(R.string.accessibility_action_null), null);
    }

    public VodDetailsView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

    /**
     * On success the star grows to 28dp and switches to the favorite drawable, matching the
     * favorite branch of updateFavorite. A failure of the max-count type shows the max-count
     * toast, any other failure the add-failed toast.
     */
    private final void addFavorite(Program program) {
        // The false argument is passed to ProgramGuideManager unchanged. The star is changed only
        // inside onSuccess, so it stays as drawn until the manager reports the result.
        this.programGuideManager.addFavChannel(program, false, new ICallback() {
            @Override
            public void onFail(Exception e, int type) {
                Timber.Forest logger = Timber.Forest;
                logger.e("addFavorite fail.  ex: " + (e == null ? null : e.toString()) + ", t:" + type);
                Toast.makeText(getContext(), type == ICallback.Companion.getERROR_MAX_COUNT()
                        ? R.string.add_to_favorites_fail_max_count : R.string.add_to_favorites_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                String tag;
                Timber.Forest logger = Timber.Forest;
                tag = VodDetailsView.TAG;
                logger.tag(tag);
                logger.d("addFavorite: success");
                // The star's existing layout params are edited in place and set again, so that
                // setLayoutParams requests a layout for the new size.
                ViewGroup.LayoutParams layoutParams = getIv_no_favorite().getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_28dp);
                }
                if (layoutParams != null) {
                    layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_28dp);
                }
                getIv_no_favorite().setLayoutParams(layoutParams);
                getIv_no_favorite().setImageResource(R.drawable.ic_star_favorite_selector);
            }
        });
    }

    /**
     * Appends a 2dp by 2dp dot to the genre row, centred vertically, with 10dp margins on both
     * sides; updateInfo adds one only when the row already holds content before it.
     */
    private final void addSpacerDotView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundResource(R.drawable.favorite_detail_circle);
        Context context = imageView.getContext();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.dimens_2dp), (int) context.getResources().getDimension(R.dimen.dimens_2dp));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins((int) context.getResources().getDimension(R.dimen.dimens_10dp), 0, (int) context.getResources().getDimension(R.dimen.dimens_10dp), 0);
        imageView.setLayoutParams(layoutParams);
        this.movie_genre.addView(imageView);
    }

    private final void deleteFavorite(Program program) {
        // Works like addFavorite with the same false flag, except that every failure shows the
        // delete-failed toast and success shrinks the star to 18dp with the non-favorite drawable,
        // matching the non-favorite branch of updateFavorite.
        this.programGuideManager.delFavChannel(program, false, new ICallback() {
            @Override
            public void onFail(Exception e, int type) {
                Timber.Forest logger = Timber.Forest;
                logger.e("deleteFavorite fail.  ex: " + (e == null ? null : e.toString()) + ", t:" + type);
                Toast.makeText(getContext(), R.string.del_from_favorites_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                String tag;
                Timber.Forest logger = Timber.Forest;
                tag = VodDetailsView.TAG;
                logger.tag(tag);
                logger.d("deleteFavorite: success");
                ViewGroup.LayoutParams layoutParams = getIv_no_favorite().getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_18dp);
                }
                if (layoutParams != null) {
                    layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_18dp);
                }
                getIv_no_favorite().setLayoutParams(layoutParams);
                getIv_no_favorite().setImageResource(R.drawable.ic_star_no_favorite_selector);
            }
        });
    }

    /**
     * A null program leaves the star exactly as it was. A program that is not a series hides the
     * star, and so does a series while the favorite manager reports favorites disabled. In every
     * other case the star is shown, sized from the current favorite state, and given a click
     * listener.
     */
    private final void updateFavorite(Program program) {
        if (program != null) {
            if (program.isSeries()) {
                FavoriteManager favoriteManager = this.favoriteManager;
                // A null favorite manager counts as favorites enabled, so the star is still shown.
                boolean disableFavorite = favoriteManager != null && favoriteManager.isDisableFavorite();
                if (!disableFavorite) {
                    Boolean bool = null;
                    String bundleId = program.getBundleId();
                    if (bundleId != null) {
                        // bool stays null when the bundle id is null, and areEqual(null, TRUE) is
                        // false, so such a program is drawn as not favorite.
                        bool = Boolean.valueOf(this.programGuideManager.isFavProgram(bundleId));
                    }
                    this.iv_no_favorite.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = this.iv_no_favorite.getLayoutParams();
                    if (Intrinsics.areEqual(bool, Boolean.TRUE)) {
                        if (layoutParams != null) {
                            layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_28dp);
                        }
                        if (layoutParams != null) {
                            layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_28dp);
                        }
                        this.iv_no_favorite.setLayoutParams(layoutParams);
                        this.iv_no_favorite.setImageResource(R.drawable.ic_star_favorite_selector);
                    } else {
                        if (layoutParams != null) {
                            layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_18dp);
                        }
                        if (layoutParams != null) {
                            layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_18dp);
                        }
                        this.iv_no_favorite.setLayoutParams(layoutParams);
                        this.iv_no_favorite.setImageResource(R.drawable.ic_star_no_favorite_selector);
                    }
                    // Toggle the favorite state of the program on click.
                    this.iv_no_favorite.setOnClickListener(view -> {
                        // The favorite state is read again at click time instead of reusing bool,
                        // so it reflects any add or delete made since the star was drawn,
                        // including earlier clicks.
                        String currentBundleId = program.getBundleId();
                        if (Intrinsics.areEqual(currentBundleId != null ? Boolean.valueOf(this.programGuideManager.isFavProgram(currentBundleId)) : null, Boolean.TRUE)) {
                            deleteFavorite(program);
                        } else {
                            addFavorite(program);
                        }
                    });
                    // Returning here skips the GONE below, which applies only to non-series
                    // programs or disabled favorites.
                    return;
                }
            }
            this.iv_no_favorite.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the row in this order: badge, dot, genre labels, dot, extra info. hasContent
     * records whether anything has been added so far, so a dot only goes between two groups. For
     * example, badge "HD", genres ["drama"] and extraInfo "2h" give HD, dot, Drama, dot, 2h.
     * Without the badge, the row starts at Drama with no leading dot.
     */
    private final void updateInfo(String title, String description, String badge, List<String> genres, String extraInfo) {
        int hasContent;
        // Title and description are set even when they are null, which replaces any earlier text.
        this.movie_title_textview.setText(title);
        this.movie_description_textview.setText(description);
        this.movie_genre.removeAllViews();
        if (badge != null && badge.length() > 0) {
            hasContent = 1;
        } else {
            hasContent = 0;
        }
        if (hasContent != 0) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            // The badge differs from the genre labels: it uses the rect_label background, keeps
            // its text as given, has 7dp side padding and no margin.
            textView.setBackgroundResource(R.drawable.rect_label);
            textView.setText(badge);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
            textView.setTextColor(Color.parseColor("#ffffff"));
            Context context = textView.getContext();
            textView.setPadding((int) context.getResources().getDimension(R.dimen.dimens_7dp), 0, (int) CommonUtils.getDimension2(textView, R.dimen.dimens_7dp), 0);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) CommonUtils.getDimension2(textView, R.dimen.dimens_20dp)));
            this.movie_genre.addView(textView);
        }
        if (genres != null && genres.size() > 0) {
            // hasContent is read only for this dot; the dot before extraInfo checks the row's
            // child count instead.
            if (hasContent != 0) {
                addSpacerDotView();
            }
            hasContent = 1;
        }
        if (genres != null) {
            int index = 0;
            for (Object item : genres) {
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String genre = (String) item;
                if (!TextUtils.isEmpty(genre)) {
                    TextView label = new TextView(getContext());
                    label.setGravity(Gravity.CENTER);
                    label.setBackgroundResource(R.drawable.round_label);
                    label.setText(kotlin.text.StringsKt.capitalize(genre));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                    label.setTextColor(Color.parseColor("#ffffff"));
                    Context context = label.getContext();
                    label.setPadding((int) context.getResources().getDimension(R.dimen.dimens_9dp), 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_9dp), 0);
                    ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) CommonUtils.getDimension2(label, R.dimen.dimens_20dp));
                    // Every genre except the one at the last list position gets a 6dp right
                    // margin; null or empty entries are skipped but still count toward the index.
                    if (genres.size() - 1 != index) {
                        marginLayoutParams.setMargins(0, 0, (int) CommonUtils.getDimension2(label, R.dimen.dimens_6dp), 0);
                    }
                    label.setLayoutParams(marginLayoutParams);
                    this.movie_genre.addView(label);
                }
                index = nextIndex;
            }
        }
        // A dot goes before the extra info only when extraInfo is non-empty and the row already
        // has a child, so extra info on its own starts the row with no dot.
        if (!(extraInfo == null || extraInfo.length() == 0) && this.movie_genre.getChildCount() > 0) {
            addSpacerDotView();
        }
        // A non-null but empty extraInfo still adds an empty text view, with no dot before it.
        if (extraInfo != null) {
            TextView extraView = new TextView(getContext());
            extraView.setText(extraInfo);
            // 10sp text, wrap_content on both axes and centred vertically to line up with the
            // labels.
            extraView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            extraView.setTextColor(Color.parseColor("#ffffff"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            extraView.setLayoutParams(layoutParams);
            this.movie_genre.addView(extraView);
        }
    }

    public final FavoriteManager getFavoriteManager() {
        return this.favoriteManager;
    }

    public final HistoryManager getHistoryManager() {
        return this.historyManager;
    }

    public final ImageView getIv_no_favorite() {
        return this.iv_no_favorite;
    }

    public final TextView getMovie_description_textview() {
        return this.movie_description_textview;
    }

    public final void setFavoriteManager(FavoriteManager favoriteManager) {
        this.favoriteManager = favoriteManager;
    }

    public final void setHistoryManager(HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    /**
     * The text is updated first, then the star; the overload without a program leaves the star's
     * visibility, size and click listener as they were.
     */
    public final void setInfo(Program program, String title, String description, String badge, List<String> genres, String extraInfo) {
        updateInfo(title, description, badge, genres, extraInfo);
        updateFavorite(program);
    }

    public final void setIv_no_favorite(ImageView imageView) {
        this.iv_no_favorite = imageView;
    }

    public final void setMovie_description_textview(TextView textView) {
        this.movie_description_textview = textView;
    }

    public final void setInfo(String title, String description, String badge, List<String> genres, String extraInfo) {
        updateInfo(title, description, badge, genres, extraInfo);
    }

    /**
     * Companion declares no members; the static field at the top creates it through the marker
     * constructor, passing null.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
