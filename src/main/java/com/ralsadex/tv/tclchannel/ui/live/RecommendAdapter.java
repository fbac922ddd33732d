/*
 * Backs a horizontal row of live-TV recommend tiles, one per ChannelLine. onCreateViewHolder picks
 * a program-poster or channel-logo layout from the channel's poster type. onBindViewHolder hands
 * the line to an ItemHolder, which sets the title, loads the image with Glide and, while the URL
 * is not yet converted, starts a conversion whose result CacheLinkCallback writes into the
 * channel. Each holder keeps a main-thread Handler that reposts a refresh at the end of the
 * playing program, so tiles redraw as the schedule moves on. Attach, startNewRecomendPlayingUpdate
 * and onDelayedNotify start that cycle, while detach, recycle, rebinding and
 * stopNewRecomendPlayingUpdate cancel it. Clicks and focus changes go to the IListItemListener,
 * and gaining focus also plays a scale pulse.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewGroupKt;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;
import com.ralsadex.tv.tclchannel.ui.UIUtils;
import com.ralsadex.tv.tclchannel.ui.components.MarqueeView;
import com.ralsadex.tv.tclchannel.ui.gamemovie.MarqueeTextView;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;

import imageloader.GlideUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import timber.log.Timber;

import app.ui.support.CommonUtils;

public final class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.ItemHolder> {
    /**
     * Read once in the static initializer from DebugSwitchs. It gates the verbose Timber logs in
     * both the adapter and ItemHolder.
     */
    private static boolean DBG;
    public static boolean DBG_LOAD_IMG;
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    /**
     * May be null. Then onBindViewHolder sets no click or focus listeners, and holders skip the
     * playing-program notification.
     */
    private final IListItemListener<ChannelLine> callBack;
    /**
     * Null until setData is called. While it is null, getItemCount reports 0 and onBindViewHolder
     * returns without binding.
     */
    private List<ChannelLine> data;
    private final Context fragmentContext;
    private LiveLineManager lineManager;
    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder. Only the
     * fact that the two differ matters.
     */
    private final int VIEWTYPE_CHL = 200;
    private final int VIEWTYPE_PROGRAM = 201;

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public static final Companion Companion = new Companion(null);
        public static final int $stable = 8;
        private static int chlLogoSize;
        private static float recommendScale;
        private static int programImgHeight;
        private static int programImgWidth;
        private AnimatorSet animation;
        /**
         * Main-looper handler that carries the pending end-of-program refresh. It stays null until
         * setItemData first gets a non-null line, so startDelay posts nothing on an unbound
         * holder.
         */
        private Handler handler;
        private ChannelLine itemData;
        private MarqueeView marquenView;
        /**
         * Program the views were last drawn for. onViewStartUpdate compares it with the channel's
         * current playing program to decide whether a redraw is needed.
         */
        private Program playing;
        /**
         * True when the channel uses program posters. It chooses between drawing a program image
         * plus title and drawing a channel logo, and it matches the layout chosen by
         * getItemViewType.
         */
        private boolean showProgram;
        private Context context;
        private ImageView imageView;
        private MarqueeTextView programName;

        static {
            // These pixel sizes are shared by all holders and computed once, when the class loads.
            // Program images use the recommend scale from DebugSwitchs, while channel logos use a
            // fixed 1.2 scale.
            recommendScale = DebugSwitchs.Companion.getRecommendScale();

            UIUtils.Companion uIUtils = UIUtils.Companion;
            programImgHeight = uIUtils.getDp2pixSizeWithScale(R.dimen.livetv_new_recommend_chl_w, recommendScale);
            programImgWidth = uIUtils.getDp2pixSizeWithScale(R.dimen.livetv_new_recommend_p_w, recommendScale);
            chlLogoSize = uIUtils.getDp2pixSizeWithScale(R.dimen.livetv_channel_logoview_w, 1.2f);
        }

        public ItemHolder(View view, Context context, IListItemListener<ChannelLine> iListItemListener) {
            super(view);
            this.context = context;

            View findViewById = view.findViewById(R.id.livetv_new_recommend_item_iv);
            this.imageView = (ImageView) findViewById;
            // findViewById returns null when the inflated layout has no title view, which is why
            // every use of programName checks for null.
            this.programName = (MarqueeTextView) view.findViewById(R.id.livetv_new_recommend_item_program_title);
        }

        /**
         * Runs on the main thread when the delay set by startDelay ends. Calling onViewStartUpdate
         * redraws the tile if the playing program changed and posts the next delay, so each firing
         * chains to the end of the next program.
         */
        public static void onDelayedNotify(Channel channel, ItemHolder itemHolder, IListItemListener listener) {
            if (DBG) {
                Timber.i("show Notify: " + channel.getBundleId());
            }
            itemHolder.onViewStartUpdate(listener);

            // Only the focused tile reports its new playing program to the listener. Unfocused
            // tiles just refresh their own views.
            if (itemHolder.itemView.hasFocus()) {
                Program program = itemHolder.playing;
                if (program != null) {
                    if (listener != null) {
                        ChannelLine channelLine = itemHolder.itemData;
                        listener.onPlayingProgramUpdate(channelLine, channel, program);
                    }
                } else {
                    Timber.i("playing is null,not update view. " + channel.getBundleId());
                }
            }
        }

        public final Handler getHandler() {
            return this.handler;
        }

        public final ChannelLine getItemData() {
            return this.itemData;
        }

        public final Program getPlaying() {
            return this.playing;
        }

        public final MarqueeTextView getProgramName() {
            return this.programName;
        }

        public final boolean getShowProgram() {
            return this.showProgram;
        }

        /**
         * Entry point of the refresh cycle, called on attach, from startNewRecomendPlayingUpdate
         * and from onDelayedNotify. It does nothing before a line is bound.
         */
        public final void onViewStartUpdate(IListItemListener<ChannelLine> iListItemListener) {
            if (RecommendAdapter.DBG) {
                Timber.Forest iLogger = Timber.Forest;
                StringBuilder m = new StringBuilder("onViewAttachedToWindow ");
                ChannelLine channelLine = this.itemData;
                iLogger.i(m.append(channelLine != null ? channelLine.getItemBundleId() : null).toString());
            }
            ChannelLine channelLine2 = this.itemData;
            if (channelLine2 != null) {
                Channel channel = channelLine2.getChannel();
                Program playingProgram = channel.getPlayingProgram();
                if (RecommendAdapter.DBG) {
                    Timber.Forest iLogger2 = Timber.Forest;
                    StringBuilder m2 = new StringBuilder("old:");
                    Program program = this.playing;
                    m2.append(program != null ? program.getTitle() : null);
                    m2.append(". ");
                    Program program2 = this.playing;
                    m2.append(program2 != null ? program2.getStart() : null);
                    m2.append(",  new : :");
                    m2.append(playingProgram != null ? playingProgram.getTitle() : null);
                    m2.append(". ");
                    m2.append(playingProgram != null ? playingProgram.getStart() : null);
                    iLogger2.i(m2.toString());
                }
                // Objects.equals treats two nulls as equal, so a channel that still has no playing
                // program is not redrawn. The views are rebuilt only when the program differs.
                if (!Objects.equals(this.playing, playingProgram)) {
                    updateHolderViewsByData(iListItemListener, channel, playingProgram);
                } else if (RecommendAdapter.DBG) {
                    Timber.Forest iLogger3 = Timber.Forest;
                    StringBuilder m3 = new StringBuilder("#IGNORE, playing same,old:");
                    Program program3 = this.playing;
                    m3.append(program3 != null ? program3.getTitle() : null);
                    m3.append(". ");
                    Program program4 = this.playing;
                    m3.append(program4 != null ? program4.getStart() : null);
                    m3.append(",  new : :");
                    m3.append(playingProgram != null ? playingProgram.getTitle() : null);
                    m3.append(". ");
                    m3.append(playingProgram != null ? playingProgram.getStart() : null);
                    iLogger3.i(m3.toString());
                }
                // The program is stored before scheduling so the next firing compares against it.
                // startDelay adds a callback, and existing ones are removed only by
                // onViewStopUpdate, setItemData or onViewRecycled.
                this.playing = playingProgram;
                startDelay(playingProgram, channel, iListItemListener);
            }
        }

        /**
         * Cancels every pending refresh of this holder. Passing a null token to
         * removeCallbacksAndMessages matches all of its callbacks and messages.
         */
        public final void onViewStopUpdate() {
            if (RecommendAdapter.DBG) {
                Timber.Forest iLogger = Timber.Forest;
                StringBuilder m = new StringBuilder("onViewDetachedFromWindow ");
                ChannelLine channelLine = this.itemData;
                iLogger.i(m.append(channelLine != null ? channelLine.getItemBundleId() : null).toString());
            }
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        public final void setAnimation(AnimatorSet animatorSet) {
            this.animation = animatorSet;
        }

        /**
         * Binding a line resets showProgram and clears refreshes left from the previous line, so a
         * recycled holder does not fire an update for the old channel. A null line only clears
         * itemData and keeps the old showProgram and any pending callbacks.
         */
        public final void setItemData(ChannelLine channelLine) {
            this.itemData = channelLine;
            if (channelLine != null) {
                Channel channel = channelLine.getChannel();
                boolean z = false;
                if (channel != null ? channel.isProgramPosterType() : false) {
                    z = true;
                }
                this.showProgram = z;
                if (RecommendAdapter.DBG) {
                    Timber.i("set data, " + channelLine.getItemBundleId() + " , showProgram:" + this.showProgram);
                }
                if (this.handler == null) {
                    // Created on the main looper so the delayed callbacks touch views on the UI
                    // thread.
                    this.handler = new Handler(Looper.getMainLooper());
                } else {
                    Handler handler = this.handler;
                    handler.removeCallbacksAndMessages(null);
                    if (RecommendAdapter.DBG) {
                        Timber.i("set data, remove all daly message. " + channelLine.getItemBundleId());
                    }
                }
            }
        }

        public final void setPlaying(Program program) {
            this.playing = program;
        }

        /**
         * Pushes the same text to the title view and, when present, to the marquee view. Either
         * one may be null.
         */
        public final void setText(String txt) {
            TextView textView = this.programName;
            if (textView != null) {
                textView.setText(txt);
            }

            MarqueeView marqueeView = this.marquenView;
            if (marqueeView != null) {
                marqueeView.startWithContent(txt);
            }
        }

        /**
         * The delay is the time left until the playing program ends: a program ending 90 s from
         * now gives 90000 ms. With no playing program, the holder checks again after a fixed 5000
         * ms.
         */
        public final void startDelay(Program playingProgram, Channel channel, IListItemListener<ChannelLine> iListItemListener) {
            long endTime;
            if (playingProgram != null) {
                // If the end time has already passed, the delay is negative. Handler clamps a
                // negative delay to zero, so the refresh runs on the next turn of the main looper.
                endTime = playingProgram.getEndTime() - System.currentTimeMillis();
            } else {
                Timber.i("playing program is null, use delay = 5000 ms");
                endTime = 5000L;
            }
            if (RecommendAdapter.DBG) {
                Timber.i(new StringBuilder("start delay for ").append(this.handler != null).append(' ')
                        .append(channel.getBundleId()).append("  delay:").append(endTime / 1000).append(" s").toString());
            }
            Handler handler = this.handler;
            if (handler != null) {
                handler.postDelayed(() -> onDelayedNotify(channel, this, iListItemListener), endTime);
            }
        }

        @SuppressLint({"ResourceType"})
        public final void updateHolderViewsByData(IListItemListener<ChannelLine> iListItemListener, Channel channel, Program playingProgram) {
            if (RecommendAdapter.DBG) {
                Timber.i("update item: " + channel.shortName());
            }
            String str;
            // Program-poster tiles show the program's recommend image and title. With no playing
            // program, they fall back to the channel name and pass a null image path to
            // getPosterUrl.
            if (this.showProgram) {
                if (playingProgram == null) {
                    setText(channel.getName());
                    Timber.Forest iLogger = Timber.Forest;
                    StringBuilder m = new StringBuilder("show program, type:");
                    m.append(channel.getPosterType());
                    m.append(" prefer:");
                    m.append(channel.getPreferPoster());
                    m.append(' ');
                    m.append(channel.getBundleId());
                    m.append(" but no playing program.");
                    iLogger.i(m.toString());
                    str = null;
                } else {
                    String recommendImage = playingProgram.getRecommendImage(channel.isPreferRecommedImage(), channel);
                    if (RecommendAdapter.DBG) {
                        Timber.Forest iLogger2 = Timber.Forest;
                        StringBuilder m2 = new StringBuilder("use load url : ").append(recommendImage).append(", ");
                        m2.append(channel.shortName());
                        iLogger2.i(m2.toString());
                    }
                    str = recommendImage;
                    String title = playingProgram.getTitle();
                    setText(title == null ? "" : title);
                }
            } else {
                // Channel-logo tiles use the channel's recommend poster image and leave the title
                // untouched.
                str = channel.getChannelRecommendPosterImage();
            }
            // Checks the converted flag of the object whose URL matters: the playing program on a
            // program tile that has one, otherwise the channel. Conversion is started only while
            // that flag is false.
            if (this.showProgram && playingProgram != null ? !playingProgram.isConvertedUrl() : !channel.isConvertedUrl()) {
                ObjectRef<Program> objectRef = new ObjectRef<>();
                objectRef.element = playingProgram;
                if (!this.showProgram || playingProgram == null) {
                    // Channel tiles, and program tiles with no playing program, convert a program
                    // built from the channel itself. CacheLinkCallback then copies that program's
                    // media back onto the channel.
                    objectRef.element = channel.createChannelAsProgram();
                }
                CacheLinkCallback cacheLinkCallback = new CacheLinkCallback(channel, objectRef);
                Timber.Forest iLogger3 = Timber.Forest;
                iLogger3.i(CommonUtils.logAndBuild(iLogger3, "LINK", "start cache link,  ").append(channel.getBundleId()).toString());
                // The converted URL is not used for this draw. The callback only writes it into
                // the channel model, where later binds can read it.
                DeviceProfile.Companion.asynFormatUrl(objectRef.element, cacheLinkCallback);
            }
            BaseRequestOptions requestOptions;
            // Program images are resized to programImgWidth by programImgHeight, with a poster
            // placeholder. Logos are resized to a chlLogoSize square, with a logo placeholder.
            if (this.showProgram) {
                RequestManager requestManager = Glide.with(this.context);
                // applyDefaultRequestOptions sets the defaults on the RequestManager returned for
                // this context, so they also apply to its later requests, not only this load.
                requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption());
                requestOptions = ((RequestBuilder) requestManager.load(Constants.Companion.getPosterUrl(str))
                        .override(programImgWidth, programImgHeight)).placeholder(R.drawable.default_channel_poster);
            } else {
                RequestManager requestManager = Glide.with(this.context);
                requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption());
                BaseRequestOptions logoRequest = (RequestBuilder) requestManager.load(Constants.Companion.getPosterUrl(str))
                        .placeholder(R.drawable.default_channel_logo);
                int i = chlLogoSize;
                requestOptions = logoRequest.override(i, i);
            }
            ((RequestBuilder) requestOptions).into(this.imageView);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final boolean getDBG_LOAD_IMG() {
            return RecommendAdapter.DBG_LOAD_IMG;
        }
    }

    static {
        DBG = DebugSwitchs.Companion.debugFlag();
    }

    /**
     * Fetches the LiveLineManager singleton once. Here it is used to test whether a bound line is
     * the focused channel.
     */
    public RecommendAdapter(Context context, IListItemListener<ChannelLine> iListItemListener) {
        this.fragmentContext = context;
        this.callBack = iListItemListener;
        this.lineManager = LiveLineManager.Companion.getInstance();
    }

    /**
     * Called from the click lambda set in onBindViewHolder. The position i is the one captured at
     * bind time.
     */
    public static void onItemClicked(RecommendAdapter recommendAdapter, ObjectRef<ChannelLine> objectRef, int i, View view) {
        IListItemListener<ChannelLine> iListItemListener = recommendAdapter.callBack;
        if (iListItemListener != null) {
            iListItemListener.onItemClick(view, objectRef.element, i);
        }
    }

    /**
     * The listener gets the first say: if it is set and onItemFocusChange returns false, there is
     * no animation or marquee change. Gaining focus plays a pulse that scales to 1.1 on both axes
     * and then back to 1.0. setDuration(300) applies to each step, so the pulse lasts 600 ms.
     */
    public static void onItemFocusChanged(RecommendAdapter recommendAdapter, ObjectRef<ChannelLine> objectRef, int i, ItemHolder itemHolder, View view, boolean z) {
        boolean z2 = true;
        IListItemListener<ChannelLine> iListItemListener = recommendAdapter.callBack;
        if (!(iListItemListener != null && !iListItemListener.onItemFocusChange(view, z, objectRef.element, i))) {
            if (z) {
                AnimatorSet animatorSet = new AnimatorSet();
                Animator ofFloat = ObjectAnimator.ofFloat(itemHolder.itemView, View.SCALE_X, 1.0f);
                ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(itemHolder.itemView, View.SCALE_X, 1.1f);
                animatorSet.play(ObjectAnimator.ofFloat(itemHolder.itemView, View.SCALE_Y, 1.1f)).with(ofFloat2);
                animatorSet.play(ofFloat2).before(ofFloat);
                animatorSet.play(ObjectAnimator.ofFloat(itemHolder.itemView, View.SCALE_Y, 1.0f)).with(ofFloat);
                // On program tiles, the title marquee is switched after the pulse ends, and turned
                // on only if the tile still has focus. A quick pass across several tiles therefore
                // leaves none of them scrolling.
                if (itemHolder.getShowProgram()) {
                    ofFloat.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            MarqueeTextView programName;
                            boolean z2;
                            if (itemHolder.itemView.hasFocus()) {
                                programName = itemHolder.getProgramName();
                                if (programName != null) {
                                    z2 = true;
                                } else {
                                    return;
                                }
                            } else {
                                programName = itemHolder.getProgramName();
                                if (programName != null) {
                                    z2 = false;
                                } else {
                                    return;
                                }
                            }
                            programName.setMarqueeEnable(z2);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                }
                animatorSet.setDuration(300);
                itemHolder.setAnimation(animatorSet);
                animatorSet.start();
                return;
            }
            // Losing focus stops the title marquee at once, without an animation.
            MarqueeTextView programName = itemHolder.getProgramName();
            if (programName != null) {
                z2 = false;
            } else {
                return;
            }
            programName.setMarqueeEnable(z2);
        }
    }

    /**
     * Uses the same test as setItemData uses for showProgram, so a holder's layout and its drawing
     * mode agree. A line with no channel counts as a channel tile.
     */
    private final int getType(ChannelLine channelLine, int i) {
        Channel channel = channelLine.getChannel();
        return (channel != null ? channel.isProgramPosterType() : false) ? this.VIEWTYPE_PROGRAM : this.VIEWTYPE_CHL;
    }

    /**
     * Visits only the children currently laid out in the grid, not every data item. Each child
     * holder is cast to ItemHolder, so the grid must be backed by this adapter.
     */
    private final void updateChildItem(HorizontalGridView horizontalGridView, Function1<? super ItemHolder, Unit> playerCallback) {
        Iterator<View> iterator = ViewGroupKt.iterator(horizontalGridView);
        while (iterator.hasNext()) {
            RecyclerView.ViewHolder childViewHolder = horizontalGridView.getChildViewHolder(iterator.next());
            if (childViewHolder != null) {
                playerCallback.invoke((ItemHolder) childViewHolder);
            }
        }
    }

    /**
     * Returns null only when no data is set. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public final ChannelLine getItemByPos(int i) {
        List<ChannelLine> list = this.data;
        if (list != null) {
            return list.get(i);
        }
        return null;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<ChannelLine> list = this.data;
        return list != null ? list.size() : 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        List<ChannelLine> list = this.data;
        ChannelLine channelLine = list != null ? list.get(i) : null;
        return channelLine == null ? this.VIEWTYPE_CHL : getType(channelLine, i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(ItemHolder itemHolder, int i) {
        if (this.data == null) {
            return;
        }
        // The bound line is kept in a reference so the listener lambdas below read it when they
        // fire.
        ObjectRef<ChannelLine> objectRef = new ObjectRef<>();
        List<ChannelLine> list = this.data;
        ChannelLine channelLine = list.get(i);
        objectRef.element = channelLine;
        Channel channel = channelLine.getChannel();
        Objects.requireNonNull(channel);
        if (DBG) {
            Timber.i("on Bind  " + channel.shortName());
        }
        itemHolder.setItemData(objectRef.element);
        ChannelLine itemData = itemHolder.getItemData();
        Channel itemChannel;
        itemHolder.setPlaying((itemData == null || (itemChannel = itemData.getChannel()) == null) ? null : itemChannel.getPlayingProgram());
        itemHolder.updateHolderViewsByData(this.callBack, channel, itemHolder.getPlaying());
        if (this.lineManager.isCurrentFoucusChannel(objectRef.element)) {
            itemHolder.itemView.hasFocus();
        }
        if (this.callBack != null) {
            // Listeners are replaced on every bind, so a recycled view reports the newly bound
            // line and position.
            itemHolder.itemView.setOnClickListener(view -> onItemClicked(this, objectRef, i, view));
            itemHolder.itemView.setOnFocusChangeListener((view, hasFocus) -> onItemFocusChanged(this, objectRef, i, itemHolder, view, hasFocus));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i == this.VIEWTYPE_PROGRAM ? R.layout.livetv_new_recommend_item_program : R.layout.livetv_new_recommend_item, viewGroup, false);
        return new ItemHolder(inflate, this.fragmentContext, this.callBack);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onViewAttachedToWindow(ItemHolder itemHolder) {
        if (DBG) {
            Timber.Forest iLogger = Timber.Forest;
            StringBuilder m = new StringBuilder("onViewAttachedToWindow ");
            ChannelLine itemData = itemHolder.getItemData();
            iLogger.i(m.append(itemData != null ? itemData.getItemBundleId() : null).toString());
        }
        super.onViewAttachedToWindow(itemHolder);
        itemHolder.onViewStartUpdate(this.callBack);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onViewDetachedFromWindow(ItemHolder itemHolder) {
        super.onViewDetachedFromWindow(itemHolder);
        if (DBG) {
            Timber.Forest iLogger = Timber.Forest;
            StringBuilder m = new StringBuilder("onViewDetachedFromWindow ");
            ChannelLine itemData = itemHolder.getItemData();
            iLogger.i(m.append(itemData != null ? itemData.getItemBundleId() : null).toString());
        }
        itemHolder.onViewStopUpdate();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onViewRecycled(ItemHolder itemHolder) {
        super.onViewRecycled(itemHolder);
        if (DBG) {
            Timber.i("onViewRecycled  " + itemHolder.hashCode());
        }
        Handler handler = itemHolder.getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Keeps the given list itself, without a copy, and redraws every item. Later changes to that
     * list show up only after another notify.
     */
    public final void setData(List<ChannelLine> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    /**
     * Restarts the refresh cycle on every tile now laid out in the grid. The local class runs
     * onViewStartUpdate on each one with the adapter's listener.
     */
    public final void startNewRecomendPlayingUpdate(HorizontalGridView horizontalGridView) {
        class StartUpdateAction extends Lambda implements Function1 {
            public StartUpdateAction() {
                super(1);
            }

            @Override // kotlin.jvm.functions.Function1
            public Object invoke(Object obj) {
                invoke((ItemHolder) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(ItemHolder itemHolder) {
                itemHolder.onViewStartUpdate(RecommendAdapter.this.callBack);
            }
        }
        updateChildItem(horizontalGridView, new StartUpdateAction());
    }

    /**
     * Cancels pending refreshes on every visible tile, using the shared StopUpdateAction.
     */
    public final void stopNewRecomendPlayingUpdate(HorizontalGridView horizontalGridView) {
        StopUpdateAction action = StopUpdateAction.INSTANCE;
        Timber.i("stopNewRecomendPlayingUpdate  ");
        updateChildItem(horizontalGridView, action);
    }
}
