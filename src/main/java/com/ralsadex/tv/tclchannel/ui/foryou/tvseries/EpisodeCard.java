/*
 * Shows one series episode as a card: a poster loaded with Glide, a title shown only while the
 * card is selected, and a progress bar filled from the watch history that HistoryManager keeps per
 * episode and bundle. setProgram sizes the card to the recommended dp size and then refreshes
 * progress and poster. setSelected records focus and refreshes progress and title, so a later
 * setProgram reuses the last focus state. clearMemory cancels the Glide request and blanks the
 * image; it runs before each new load and from unbindViewHolder.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

import com.bumptech.glide.Glide;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.HistoryManager;
import com.ralsadex.tv.tclchannel.ui.foryou.components.AbstractBorderCard;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class EpisodeCard extends AbstractBorderCard {

    private Program program;
    private TextView tv_card_title;
    private ImageView imageView;
    private ProgressBar progress;
    private HistoryManager historyManager;
    private EpisodeCard.Listener listener;

    public interface Listener {
    }


    /**
     * Nothing happens without a program. Play time stays 0 for a program with no bundle id,
     * because history is looked up by episode id and bundle id together.
     */
    private void showProgress(boolean focused) {
        if (program != null) {
            long playTime = 0;
            long duration = program.getLength();

            if (program.getBundleId() != null) {
                playTime = historyManager
                        .getSeriesEpisodePlayTime(program.getEpisodeId(), program.getBundleId());
                Timber.d("get series episode time: " + program.getEpisodeId() + ", " + program.getBundleId() + " ," + playTime);
                // Values below the completed marker -200 count as unwatched, but -200 itself is
                // kept so the completed branch below can match it; for example -500 becomes 0
                // while -200 stays.
                if (playTime < -200) {
                    playTime = 0;
                }
            }

            // A completed episode shows 100 even when its length is 0. Otherwise, with a
            // non-positive length, the bar is reset to 0 and is still made visible.
            if (playTime == VOD_WATCHED_COMPLETED) {
                progress.setProgress(100);
            } else if (duration > 0) {
                progress.setProgress(HistoryManager.Companion.toProgress(playTime, duration));
                // Timber.tag sets the tag for the next log call only, so it has to come right
                // before Timber.d.
                Timber.tag(TAG);
                Timber.d("showProgress: " + program.getTitle() + ',' + program.getId() + ',' + playTime + ',' + duration + ',' + progress.getProgress());
            } else {
                progress.setProgress(0);
            }
            progress.setVisibility(View.VISIBLE);

            tv_card_title.setText(program.getTitle());
            tv_card_title.setVisibility(focused ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePoster() {
        if (program == null) {
            return;
        }

        // A layout taller than wide picks the vertical medium poster, otherwise the horizontal
        // one. With the 196.5 x 111 dp size that setProgram sets, the card is wider, so the
        // horizontal poster and placeholders are used.
        String path = getLayoutParams().height > getLayoutParams().width ?
                program.getPvMedium() : program.getPhMedium();
        try {
            // Clearing first cancels any load still in flight for a previous program, so a late
            // result for that program cannot land on this card.
            clearMemory();

            // The load is sized from the layout params rather than the measured view, and it runs
            // on the application context.
            Glide.with(getContext().getApplicationContext())
                    .load(Constants.Companion.getPosterUrl(path))
                    .override(getLayoutParams().width, getLayoutParams().height)
                    .optionalCenterCrop()
                    .placeholder(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_v : R.drawable.placeholder_h)
                    .error(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_error_v : R.drawable.placeholder_error_h)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            Timber.tag(TAG);
            Timber.e(String.valueOf(e));
        }
    }

    public void unbindViewHolder() {
        clearMemory();
    }

    private void clearMemory() {
        Glide.with(getContext().getApplicationContext()).clear(imageView);
        imageView.setImageDrawable(null);
    }

    private boolean isSelected;

    /**
     * Inflates card_episode_view into this card before looking up the image, progress bar and
     * title views. Every later method uses these views without null checks, so they must exist
     * before setProgram or setSelected runs.
     */
    public EpisodeCard(@NonNull Context context, @NonNull EpisodeCard.Listener listener, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.listener = listener;

        historyManager = HistoryManager.Companion.getInstance();

        inflate(context, R.layout.card_episode_view, this);
        imageView = findViewById(R.id.image);
        progress=findViewById(R.id.progress);
        tv_card_title=findViewById(R.id.card_title);
    }

    public EpisodeCard.Listener getListener() {
        return listener;
    }

    public void setListener(EpisodeCard.Listener listener) {
        this.listener = listener;
    }

    @Nullable
    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;

        // Layout params must already exist, because they are written here and read again by
        // updatePoster. The sizes are in dp and turned into pixels by dip2px.
        getLayoutParams().height = dip2px(RECOMMEND_HEIGHT);
        getLayoutParams().width = dip2px(RECOMMEND_WIDTH);

        showProgress(isSelected);
        updatePoster();
    }

    public static final Companion Companion = new Companion();
    public static final int $stable = 8;

    private static final String TAG = EpisodeCard.class.getSimpleName();

    /**
     * Play-time value the history returns for a completed episode; showProgress maps it to a full
     * bar.
     */
    private static final int VOD_WATCHED_COMPLETED = -200;
    private static double RECOMMEND_WIDTH = 196.5;
    private static double RECOMMEND_HEIGHT = 111;

    @Override
    public void setSelected(boolean selected) {
        // Stored so that a later setProgram shows the title with the current focus state.
        isSelected = selected;
        showProgress(selected);

        super.setSelected(selected);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
