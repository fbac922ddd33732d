/*
 * Renders one home-screen card. setData sizes the card from its Line's cell dimensions and picks
 * the image: an offline placeholder, the cell's poster, or, for channel cells, a channel poster
 * that a one-shot EPG observer may swap for the current program's poster. Loads go through Glide
 * with the application context. clearMemory cancels the request on the ImageView and the program
 * CustomTarget before each cell or program poster load. On continue-watching lines, the progress
 * bar is filled from HistoryManager play times. unbindViewHolder cancels loads and drops cell,
 * line and channel entity when the card is recycled.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import timber.log.Timber;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell;
import com.ralsadex.tv.tclchannel.network.model.homepage.Line;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.HistoryManager;
import com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase;
import com.ralsadex.tv.tclchannel.ui.foryou.utils.ChannelEntity;

import imageloader.GlideUtils;

import java.util.Objects;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.bumptech.glide.request.transition.Transition;

public final class HomeCard extends CardBase {
    public static final Companion Companion = new Companion();
    /**
     * This is the tag for error and game-movie logs: the class's simple name, set once in the
     * static block.
     */
    private static final String TAG;
    /**
     * The cell and line are stored by setData and read by the poster, progress and click checks;
     * both are null before binding and after unbindViewHolder.
     */
    private Cell cell;
    /**
     * The channel entity is created per channel bind, and its identity tells a pending EPG
     * callback whether the card still shows the same binding.
     */
    private ChannelEntity channelEntity;
    private ImageView imageView;
    /**
     * This holds the in-flight program poster request, kept so clearMemory can cancel it; it is
     * null when no program load is pending.
     */
    private com.bumptech.glide.request.target.CustomTarget<Drawable> programTarget;
    private View historyProgressRoot;

    private ProgressBar histroySeekBar;
    private Line line;

    static {
        String simpleName = HomeCard.class.getSimpleName();
        TAG = simpleName;
    }

    public HomeCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        View.inflate(context, R.layout.card_vod_view, this);
        View findViewById = findViewById(R.id.image);
        this.imageView = (ImageView) findViewById;
        this.historyProgressRoot = findViewById(R.id.card_history_seekbar_root);
        this.histroySeekBar = (ProgressBar) findViewById(R.id.card_history_seekbar);
        ProgressBar progressBar = this.histroySeekBar;
        if (progressBar != null) {
            // A maximum of 100 sets the scale against which HistoryManager.toProgress results are
            // shown.
            progressBar.setMax(100);
        }
    }

    /**
     * This blanks the image, then cancels both the ImageView request and the program target.
     * Without it, a slower earlier load could finish after a new one and show the wrong poster.
     */
    private final void clearMemory() {
        this.imageView.setImageDrawable(null);
        Glide.with(getContext().getApplicationContext()).clear(this.imageView);
        if (this.programTarget != null) {
            Glide.with(getContext().getApplicationContext()).clear(this.programTarget);
            this.programTarget = null;
        }
    }

    private final void updateCellPoster(Line line, Cell cell) {
        String posterVSmall;
        // The line's cell shape picks the artwork: a 300x400 cell is taller than wide and uses the
        // vertical poster. A 400x300 or a square 300x300 cell uses the horizontal one.
        if (line.getCellHeight() > line.getCellWidth()) {
            posterVSmall = cell.getPosterVSmall();
        } else {
            posterVSmall = cell.getPosterHSmall();
        }
        try {
            clearMemory();
            String posterUrl = Constants.Companion.getPosterUrl(posterVSmall);
            Timber.d("image for cell poster url: " + posterUrl + ", cell:" + cell);
            RequestManager requestManager = Glide.with(getContext().getApplicationContext());
            // The image is decoded at the card's own pixel size and centre-cropped. Placeholder
            // and error drawables follow the card's shape, e.g. 280x200 px is landscape, so the _h
            // variants are used.
            RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.load(posterUrl)
                    .override(getLayoutParams().width, getLayoutParams().height)).optionalCenterCrop())
                    .placeholder(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_v : R.drawable.placeholder_h))
                    .error(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_error_v : R.drawable.placeholder_error_h);
            DrawableTransitionOptions transitionOptions = DrawableTransitionOptions.withCrossFade();
            requestBuilder.transition(transitionOptions);
            requestBuilder.into(this.imageView);
            setContentDescription(cell.getTitle());
        } catch (Exception e) {
            Timber.Forest logger2 = Timber.Forest;
            logger2.tag(TAG);
            logger2.e(e.toString());
        }
    }

    /**
     * This does nothing until both line and cell are stored. It is also the fallback when a
     * program poster is missing or fails to load.
     */
    private final void updatePoster() {
        Line line = this.line;
        if (line != null) {
            Cell cell = this.cell;
            if (cell != null) {
                updateCellPoster(line, cell);
            }
        }
    }

    /**
     * This loads the current program's large poster into a custom target. A null program leaves
     * the current image untouched, and an empty URL falls back to the cell poster.
     */
    private final void updateProgramPoster(Line line, Program program) {
        String str;
        String str2 = "";
        if (program != null) {
            if (line.getCellHeight() > line.getCellWidth()) {
                str = program.getPvLarge();
            } else {
                str = program.getPhLarge();
            }
            Timber.Forest logger = Timber.Forest;
            StringBuilder sb = new StringBuilder();
            sb.append("image for program url: ");
            sb.append(str);
            sb.append(", ");
            sb.append(program);
            logger.d(sb.toString());
            // TextUtils.isEmpty is true for both null and "", so either case shows the cell poster
            // instead.
            if (TextUtils.isEmpty(str)) {
                logger.i("program post is null, use cell poster.");
                updatePoster();
                return;
            }
            if (str == null) {
                str = str2;
            }
            try {
                clearMemory();
                String posterUrl = Constants.Companion.getPosterUrl(str);
                RequestManager requestManager = Glide.with(getContext().getApplicationContext());
                RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.load(posterUrl)
                        .override(getLayoutParams().width, getLayoutParams().height)).optionalCenterCrop())
                        .placeholder(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_v : R.drawable.placeholder_h))
                        .error(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_error_v : R.drawable.placeholder_error_h);
                DrawableTransitionOptions transitionOptions = DrawableTransitionOptions.withCrossFade();
                requestBuilder.transition(transitionOptions);
                // The target is stored before loading so clearMemory can cancel it. The drawable
                // is set directly in onResourceReady.
                requestBuilder.into(this.programTarget = new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // This is cleared first so the fallback's clearMemory does not try to
                        // clear the target that is reporting the failure.
                        HomeCard.this.programTarget = null;
                        // Fall back to the cell poster when the program poster cannot be loaded
                        HomeCard.this.updatePoster();
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        HomeCard.this.getImageView().setImageDrawable(resource);
                    }
                });
            } catch (Exception e) {
                Timber.Forest logger2 = Timber.Forest;
                logger2.tag(TAG);
                logger2.e(e.toString());
            }
        }
    }

    @Override // com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase
    public boolean disableClick() {
        Cell cell = this.cell;
        if (cell != null) {
            return cell.isOffLine();
        }
        return false;
    }

    @Override // com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase
    public boolean disablePreview() {
        Cell cell = this.cell;
        if (cell != null) {
            return cell.isOffLine();
        }
        return false;
    }

    public final Cell getCell() {
        return this.cell;
    }

    public final ChannelEntity getChannelEntity() {
        return this.channelEntity;
    }

    public final View getHistoryProgressRoot() {
        return this.historyProgressRoot;
    }

    public final ProgressBar getHistroySeekBar() {
        return this.histroySeekBar;
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    public final Line getLine() {
        return this.line;
    }

    /**
     * This is false before data is bound or after unbinding.
     */
    public final boolean isContinueLine() {
        Line line = this.line;
        if (line == null) {
            return false;
        }
        return line.isContinue();
    }

    public final boolean isSeries() {
        Cell cell = this.cell;
        if (cell == null) {
            return false;
        }
        return cell.isSeries();
    }

    public final void setCell(Cell cell) {
        this.cell = cell;
    }

    public final void setChannelEntity(ChannelEntity channelEntity) {
        this.channelEntity = channelEntity;
    }

    /**
     * This binds a line and cell and starts the image loads. The card must already have layout
     * params, since their height and width are overwritten. The lifecycle owner scopes the EPG
     * observer for channel cells.
     */
    public final void setData(final Line line, final Cell cell, final LifecycleOwner viewLifecycleOwner) {
        LiveData<Program> epgProgram;
        this.line = line;
        this.cell = cell;
        // Cell sizes are divided by 2.2 before dip2px: a 440x616 cell gives 200 and 280, which are
        // then converted to pixels.
        getLayoutParams().height = dip2px(((double) line.getCellHeight()) / 2.2d);
        getLayoutParams().width = dip2px(((double) line.getCellWidth()) / 2.2d);
        Timber.i("width: " + getLayoutParams().width + ", hieght:" + getLayoutParams().height);
        boolean isContinue = line.isContinue();
        // Offline cells always show the offline drawable and never a progress bar, whatever the
        // line type.
        if (cell.isOffLine()) {
            RequestManager requestManager = Glide.with(getContext().getApplicationContext());
            requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption());
            // The bundled image is decoded at four times the card's size, and centerInside keeps
            // it whole within the view.
            RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) requestManager.load(R.drawable.offline_h_w512)
                    .override(getLayoutParams().width * 4, getLayoutParams().height * 4)).centerInside();
            DrawableTransitionOptions transitionOptions = DrawableTransitionOptions.withCrossFade();
            requestBuilder.transition(transitionOptions);
            requestBuilder.into(this.imageView);
            setContentDescription(cell.getTitle());
            View view2 = this.historyProgressRoot;
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
        } else if (isContinue || !Objects.equals(cell.getType(), "channel")) {
            updatePoster();
            // The progress bar is shown only for non-channel cells in a continue line; every other
            // case here hides it.
            if (isContinue && !cell.isChannelCell()) {
                updateContinueProgress(cell);
                return;
            }
            View view3 = this.historyProgressRoot;
            if (view3 != null) {
                view3.setVisibility(View.GONE);
            }
        } else {
            View view4 = this.historyProgressRoot;
            if (view4 != null) {
                view4.setVisibility(View.GONE);
            }
            // A show type of "channel" means the cell's own poster is used, with no EPG lookup.
            if (Objects.equals(cell.getChannelPosterShowtype(), "channel")) {
                updatePoster();
            } else {
                String channelId = cell.getChannelId();
                if (channelId != null) {
                    RequestManager requestManager = Glide.with(getContext().getApplicationContext());
                    requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption());
                    // The channel poster is shown right away, without a size override or crop,
                    // until the EPG result arrives.
                    RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) requestManager.load(Constants.Companion.getPosterUrl(channelId))
                            .placeholder(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_v : R.drawable.placeholder_h))
                            .error(getLayoutParams().height > getLayoutParams().width ? R.drawable.placeholder_error_v : R.drawable.placeholder_error_h);
                    DrawableTransitionOptions transitionOptions = DrawableTransitionOptions.withCrossFade();
                    requestBuilder.transition(transitionOptions);
                        requestBuilder.into(this.imageView);
                    // Each bind creates a new entity, so an observer from an earlier bind holds a
                    // different instance.
                    this.channelEntity = new ChannelEntity(channelId, false);
                    epgProgram = this.channelEntity.getEpgProgram();
                    final ChannelEntity observedEntity = this.channelEntity;
                    if (epgProgram != null) {
                        epgProgram.observe(viewLifecycleOwner, new Observer<Program>() {
                            @Override
                            public void onChanged(Program program) {
                                // Only the first EPG update is needed, so stop observing at once
                                epgProgram.removeObserver(this);
                                // The card may have been rebound, or unbound and left with a null
                                // entity, before the EPG value arrived. A stale update is then
                                // dropped.
                                if (HomeCard.this.getChannelEntity() != observedEntity) {
                                    return;
                                }
                                // A program id of "-1" falls back to the cell poster. A null
                                // program reaches updateProgramPoster, which leaves the channel
                                // poster in place.
                                if (Objects.equals(program != null ? program.getId() : null, "-1")) {
                                    HomeCard.this.updateCellPoster(line, cell);
                                } else {
                                    HomeCard.this.updateProgramPoster(line, program);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public final void setHistoryProgressRoot(View view) {
        this.historyProgressRoot = view;
    }

    public final void setHistroySeekBar(ProgressBar progressBar) {
        this.histroySeekBar = progressBar;
    }

    public final void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public final void setLine(Line line) {
        this.line = line;
    }

    /**
     * This is called when the card is recycled. Nulling the channel entity makes any EPG callback
     * still pending fail its identity check.
     */
    public final void unbindViewHolder() {
        clearMemory();
        this.cell = null;
        this.line = null;
        this.channelEntity = null;
    }

    /**
     * This fills the history bar for a continue-line cell. A null or offline cell, a game movie or
     * a channel cell leaves the bar as it is; otherwise the root is shown.
     */
    public final void updateContinueProgress(Cell cell) {
        if (cell != null) {
            long playTime = 0;
            if (!cell.isOffLine()) {
                Program program = Cell.Companion.toProgram(cell);
                // This returns before the root's visibility is touched, so the bar keeps whatever
                // state it had.
                if (program != null && program.isGameMovie()) {
                    Timber.Forest logger = Timber.Forest;
                    logger.tag(TAG);
                    logger.i("current program is game movie ,not show history progress bundleId = " + program.getBundleId());
                    return;
                }
                Timber.Forest logger2 = Timber.Forest;
                String episodeId = cell.getEpisodeId();
                String programId = cell.getProgramId();
                // The program id must be present; a null id throws NullPointerException here.
                Objects.requireNonNull(programId);
                logger2.d("cell:" + episodeId + "," + programId);
                if (!cell.isChannelCell()) {
                    View view = this.historyProgressRoot;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        HistoryManager.Companion companion = HistoryManager.Companion;
                        HistoryManager instance = companion.getInstance();
                        ProgressBar progressBar2;
                        int progress;
                        // For films, a negative stored time means no history, and the bar is set
                        // to 0. Otherwise the time is converted against the cell length.
                        if (!cell.isSeries()) {
                            long historyPlayTime = instance.getHistoryItemPlayTime(cell.getProgramId());
                            if (historyPlayTime < 0) {
                                ProgressBar progressBar = this.histroySeekBar;
                                if (progressBar == null) {
                                    return;
                                }
                                progressBar.setProgress(0);
                                return;
                            }
                            progress = companion.toProgress(historyPlayTime, cell.getLength());
                            progressBar2 = this.histroySeekBar;
                            if (progressBar2 == null) {
                                return;
                            }
                        } else {
                            // For series, the episode and program ids give the episode's time; a
                            // negative result leaves playTime at 0, so the bar shows no progress.
                            String episodeId2 = cell.getEpisodeId();
                            String programId2 = cell.getProgramId();
                            Objects.requireNonNull(programId2);
                            long seriesEpisodePlayTime = instance.getSeriesEpisodePlayTime(episodeId2, programId2);
                            logger2.d("get series episode time: " + cell.getEpisodeId() + ", " + cell.getProgramId() + " ," + seriesEpisodePlayTime);
                            if (seriesEpisodePlayTime >= 0) {
                                playTime = seriesEpisodePlayTime;
                            }
                            progressBar2 = this.histroySeekBar;
                            if (progressBar2 == null) {
                                return;
                            }
                            progress = companion.toProgress(playTime, cell.getLength());
                        }
                        progressBar2.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * This is an empty holder with a private constructor; the static Companion field is its only
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
