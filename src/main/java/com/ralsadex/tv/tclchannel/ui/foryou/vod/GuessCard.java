/*
 * A TV card view that shows a program's poster and title, plus a "Play in" countdown. All cards
 * share three static pixel sizes, computed once. setData gives the card its base size and loads
 * its poster. setSelected widens the card, and onSizeChanged then reloads the title and poster.
 * The poster's orientation follows the current width-to-height ratio. A CountDown drives the count
 * text and tells the Listener when it ends. getLayoutParams() must return non-null before setData
 * or setSelected is called, because both write to it directly.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import timber.log.Timber;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.foryou.components.CardBase;
import com.ralsadex.tv.tclchannel.ui.foryou.utils.CountDown;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import imageloader.GlideUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.bumptech.glide.request.RequestOptions;

/**
 * GuessCard.java
 */
public final class GuessCard extends CardBase implements CountDown.CountDownListener {

    public static final Companion Companion = new Companion();
    private static final String TAG = "GuessCard";
    public static final int $stable = 8;

    /**
     * Shared by every GuessCard instance, with -1 meaning "not yet computed". initPx fills them in
     * from the first card that is constructed.
     */
    private static int RECOMMEND_WIDTH_SELECTED = -1;
    private static int RECOMMEND_WIDTH_PX = -1;
    private static int RECOMMEND_HEIGHT_PX = -1;

    private ImageView imageView;
    private TextView card_title;
    private TextView count_down_title;
    private TextView count_down_count;
    private LinearLayout title_container;
    @Nullable
    private Program program;
    @NotNull
    private CountDown countDown;

    @NotNull private Listener listener;

    @Nullable
    public final Program getProgram() {
        return this.program;
    }

    public final void setProgram(@Nullable Program program) {
        this.program = program;
    }


    @NotNull
    public final CountDown getCountDown() {
        return this.countDown;
    }

    public final void setCountDown(@NotNull CountDown countDown) {
        this.countDown = countDown;
    }

    @NotNull
    public final Listener getListener() {
        return this.listener;
    }

    public final void setListener(@NotNull Listener listener) {
        this.listener = listener;
    }

    public GuessCard(@NotNull Context context, @NotNull Listener listener, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The card registers itself as the countdown's listener, so ticks and the finish event
        // come back to the onCountDown* methods below.
        this.countDown = new CountDown(this);
        this.listener = listener;
        inflate(context, R.layout.card_guess_view, this);
        View view = this.findViewById(R.id.image);
        this.imageView = (ImageView)view;
        view = this.findViewById(R.id.title_container);
        this.title_container = (LinearLayout)view;
        view = this.findViewById(R.id.card_title);
        this.card_title = (TextView)view;
        view = this.findViewById(R.id.count_down_title);
        this.count_down_title = (TextView)view;
        this.count_down_title.setText((CharSequence)"Play in");
        view = this.findViewById(R.id.count_down_count);
        this.count_down_count = (TextView)view;
        // Runs after inflation and the view lookups. The sizes depend only on the context, so any
        // card can compute them for all the others.
        this.initPx();
    }

    // Default-argument constructor: when bit 2 of mask is set, attrs is left null.
    public GuessCard(Context context, Listener listener, AttributeSet attrs, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(context, listener, (mask & 4) != 0 ? null : attrs);
    }

    private final void clearMemory() {
        // Clearing the view through Glide cancels any pending request for it. This stops an
        // earlier poster from landing after a newer one has started. Nulling the drawable then
        // blanks the view right away.
        Glide.with(this.getContext().getApplicationContext()).clear(this.imageView);
        this.imageView.setImageDrawable(null);
    }

    private final void initPx() {
        // If any one of the three is still -1, all three are recomputed from 95dp, 142.5dp and
        // 253dp.
        if (RECOMMEND_WIDTH_PX == -1 || RECOMMEND_HEIGHT_PX == -1 || RECOMMEND_WIDTH_SELECTED == -1) {
            RECOMMEND_WIDTH_PX = this.dip2px(95.0D);
            RECOMMEND_HEIGHT_PX = this.dip2px(142.5D);
            RECOMMEND_WIDTH_SELECTED = this.dip2px(253.0D);
        }

    }

    private final void updatePoster(Program program) {
        // A taller-than-wide card gets the vertical poster, otherwise the horizontal one. At base
        // size (95dp by 142.5dp) it gets the vertical poster. When selected (253dp by 142.5dp) it
        // gets the horizontal one. A square card also gets the horizontal one.
        String url = this.getLayoutParams().height > this.getLayoutParams().width ? program.getPvSmall() : program.getPhSmall();
        Log.d(TAG, "posterUrl:" + url);
        try {
            this.clearMemory();
            RequestManager requestManager = Glide.with(this.getContext().getApplicationContext());
            RequestOptions requestOptions = new RequestOptions().optionalCenterInside();
            // The decoded size is set to the current layout size. The placeholder and error
            // drawables use the same height-versus-width test, so they match the poster's
            // orientation.
            RequestBuilder builder = (RequestBuilder)((RequestBuilder)((RequestBuilder)((RequestBuilder)requestManager.load(Constants.Companion.getPosterUrl(url)).apply(requestOptions).override(this.getLayoutParams().width, this.getLayoutParams().height)).optionalCenterCrop()).placeholder(this.getLayoutParams().height > this.getLayoutParams().width ? R.drawable.placeholder_v : R.drawable.placeholder_h)).error(this.getLayoutParams().height > this.getLayoutParams().width ? R.drawable.placeholder_error_v : R.drawable.placeholder_error_h);
            // Transition options are written straight onto the builder before loading into the view.
            builder.transition(DrawableTransitionOptions.withCrossFade());
            builder.into(this.imageView);
        } catch (Exception e) {
            Timber.Forest logger = Timber.Forest;
            String TAG = GuessCard.TAG;
            logger.tag(TAG);
            logger.e(e.toString());
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With no program bound, only the superclass runs. Otherwise the title is set again and
        // the poster is reloaded at the new size, which can switch it between vertical and
        // horizontal.
        Program current = this.program;
        Program program = current;
        if (current != null) {
            TextView titleView = this.card_title;
            String title = program.getTitle();
            titleView.setText((CharSequence)title);
            this.updatePoster(program);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the width changes, and the height keeps its value from setData. Once the view is
        // laid out at the new width, onSizeChanged reloads the poster in the matching orientation.
        this.getLayoutParams().width = selected ? RECOMMEND_WIDTH_SELECTED : RECOMMEND_WIDTH_PX;
        super.setSelected(selected);

    }



    public final void unbindViewHolder() {
        this.clearMemory();
    }

    @Override
    public void onCountDownStart() {
    }

    @Override
    public void onCountDownTick(int count) {
        // Each tick writes the remaining count as plain digits, for example 3 becomes "3".
        this.count_down_count.setText((CharSequence)String.valueOf(count));
    }

    @Override
    public void onCountDownFinish() {
        // Passes this card to the listener, so the host knows which card's countdown ended.
        this.listener.onCardCountDownFinish(this);
    }

    @Override
    public void onCountDownCancel() {
        throw new kotlin.NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    /**
     * Resets the card to the unselected base size before loading, so a reused card that was
     * selected earlier starts narrow again.
     */
    public final void setData(@NotNull Program program) {
        this.program = program;
        this.getLayoutParams().height = RECOMMEND_HEIGHT_PX;
        this.getLayoutParams().width = RECOMMEND_WIDTH_PX;
        Timber.i("width: " + this.getLayoutParams().width + ", hieght:" + this.getLayoutParams().height);
        this.updatePoster(program);

        // This request is separate from updatePoster's. It uses GlideUtils' default options and
        // always the horizontal poster, whatever the card's orientation.
        RequestManager requestManager = Glide.with(this.getContext().getApplicationContext());
        RequestOptions requestOptions = GlideUtils.getDefaultRequestOption();
        RequestBuilder builder = requestManager.load(Constants.Companion.getPosterUrl(program.getPhSmall())).apply(requestOptions);
        int width = RECOMMEND_WIDTH_PX;
        int height = RECOMMEND_HEIGHT_PX;
        // Loads the horizontal poster into a target of the card's base size.
        builder.preload(width, height);
    }

    /**
     * Put in at construction and replaceable through setListener. It is told only when the
     * countdown finishes.
     */
    public interface Listener {
        void onCardCountDownFinish(@NotNull GuessCard card);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
