/*
 * Shows an end-of-film suggestion card whose width, poster and title depend on selection, and
 * which runs a 61-second CountDown while selected. Selection widens the card to 253 dp and starts
 * the countdown; deselection narrows it to 95 dp and cancels the countdown. The card is its own
 * CountDownListener and forwards each countdown event to its OnItemSelectedListener, which also
 * hears every setSelected call. setData needs layout params to exist already, since it sizes the
 * card and loads the poster from them. onSizeChanged reloads the poster whenever the size changes
 * later.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase;
import com.ralsadex.tv.tclchannel.ui.foryou.utils.CountDown;

import java.util.Objects;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class FilmEndCard extends CardBase implements CountDown.CountDownListener {

    // Interfaces //////////////////////////////////////////////////////////////
    public interface OnItemSelectedListener {
        /**
         * Called on every selection change, whether the card is being selected or deselected.
         */
        void onCardSelected(FilmEndCard card);

        void onCardCountDownStart();

        void onCardCountDownTick(int duration);

        void onCardCountDownFinish();

        void onCardCountDownCancel();
    }

    // CountDown ///////////////////////////////////////////////////////////////
    @Override
    public void onCountDownStart() {
        Timber.tag(TAG);
        Timber.i("onCountDownStart: ");
        listener.onCardCountDownStart();
    }

    @Override
    public void onCountDownTick(int secondsLeft) {
        listener.onCardCountDownTick(secondsLeft);
    }

    @Override
    public void onCountDownFinish() {
        Timber.tag(TAG);
        Timber.i("onCountDownFinish: ");
        // Cancelling here fires onCountDownCancel, so the listener receives onCardCountDownCancel
        // before onCardCountDownFinish.
        countDown.cancelCountDown();
        listener.onCardCountDownFinish();
    }

    @Override
    public void onCountDownCancel() {
        Timber.tag(TAG);
        Timber.i("onCountDownCancel: ");
        listener.onCardCountDownCancel();
    }

    // Fields //////////////////////////////////////////////////////////////////
    private LinearLayout titleContainer;
    private TextView cardTitle;
    private OnItemSelectedListener listener;

    private ImageView imageView;
    private CountDown countDown;
    private Program program;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The poster choice is driven by layout params, so after setSelected changes the width,
        // the poster is reloaded for the new orientation. Nothing is loaded before a program is
        // set.
        if (program != null) {
            cardTitle.setText(program.getTitle());
            updatePoster(program);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void showTitle(boolean focused) {
        titleContainer.setVisibility(focused ? VISIBLE : GONE);
    }

    private void updatePoster(Program program) {
        // A layout taller than wide picks the small vertical poster, otherwise the small
        // horizontal one. At 95 x 142.5 dp the card is portrait; at 253 x 142.5 dp it is
        // landscape.
        String path = getLayoutParams().height > getLayoutParams().width ?
                program.getPvSmall() : program.getPhSmall();
        try {
            // Cancels any earlier request for this image view before the new one starts.
            clearMemory();
            Glide.with(getContext().getApplicationContext())
                    .asDrawable().apply(new com.bumptech.glide.request.RequestOptions().optionalCenterInside())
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

    public static final Companion Companion = new Companion();

    public static final int $stable;
    private static final String TAG;
    private static final double RECOMMEND_HEIGHT;
    private static double RECOMMEND_WIDTH_H;
    private static double RECOMMEND_WIDTH_V;

    public FilmEndCard(@NonNull Context context, @NonNull OnItemSelectedListener listener, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);

        this.listener = listener;
        this.countDown = new CountDown(this);

        inflate(context, R.layout.card_finish_view, this);

        imageView = findViewById(R.id.image);

        titleContainer = findViewById(R.id.title_container);
        cardTitle = findViewById(R.id.card_title);
        cardTitle.setSelected(true);
    }

    public CountDown getCountDown() {
        return countDown;
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    @Nullable
    public Program getProgram() {
        return program;
    }

    @SuppressLint("SuspiciousIndentation")
    public void setData(Program program) {
        // The program must be non-null here, because its title is read directly. A title equal to
        // Constants' title gets the wide layout with the title shown; any other title gets the
        // narrow layout with no title.
        this.setProgram(program);
        if (Objects.equals(program.getTitle(), Constants.Companion.getTitle())) {
            cardTitle.setText(Constants.Companion.getTitle());
            titleContainer.setVisibility(VISIBLE);
            getLayoutParams().width = dip2px(RECOMMEND_WIDTH_H);
        } else {
            titleContainer.setVisibility(GONE);
            getLayoutParams().width = dip2px(RECOMMEND_WIDTH_V);
        }

        getLayoutParams().height = dip2px(RECOMMEND_HEIGHT);
        updatePoster(program);
        // Preloads the small horizontal poster at the wide size, which is the poster and size the
        // card switches to once selected.
        RequestBuilder<Drawable> requestBuilder = Glide.with(getContext().getApplicationContext())
                .asDrawable().apply(imageloader.GlideUtils.getDefaultRequestOption())
                .load(Constants.Companion.getPosterUrl(program.getPhSmall()));
        requestBuilder.preload(dip2px(RECOMMEND_WIDTH_H), dip2px(RECOMMEND_HEIGHT));
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    @Override
    public void setSelected(boolean selected) {
        // The listener hears every call, including deselection.
        listener.onCardSelected(this);
        if (selected) {
            countDown.startCountDown();
            getLayoutParams().width = dip2px(RECOMMEND_WIDTH_H);
        } else {
            getLayoutParams().width = dip2px(RECOMMEND_WIDTH_V);
            // Also triggers onCardCountDownCancel through this card's onCountDownCancel, even when
            // no countdown was running.
            countDown.cancelCountDown();
        }

        showTitle(selected);

        super.setSelected(selected);
    }

    public void setCountDown(CountDown countDown) {
        // A replacement CountDown reports to whatever listener it was built with, which need not
        // be this card.
        this.countDown = countDown;
    }

    public void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        // Card sizes are in dp and converted by dip2px. The height is 142.5; the width is 253 when
        // the card is selected or titled and 95 otherwise.
        int i;
        i = 8;
        $stable = i;
        TAG = FilmEndCard.class.getSimpleName();

        RECOMMEND_HEIGHT = 142.5;
        RECOMMEND_WIDTH_H = 253;
        RECOMMEND_WIDTH_V = 95;
    }
}
