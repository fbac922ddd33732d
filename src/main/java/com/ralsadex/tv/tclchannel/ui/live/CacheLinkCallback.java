/*
 * Handles the result of a URL conversion for a recommend tile. RecommendAdapter.ItemHolder builds
 * it with the channel and a reference to the program being converted, passes it to
 * DeviceProfile.asynFormatUrl, and it is invoked with a StreamUrlResponse. On success the
 * program's media and converted flag are copied onto the channel and all its programs, and
 * channels with no program list also get their link updated in ChannelManager's cache. On failure
 * it only writes a log line.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse;
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import timber.log.Timber;

import app.ui.support.CommonUtils;

final class CacheLinkCallback extends Lambda implements Function1 {
    final Channel channel;
    /**
     * This reference is read only when invoke runs, so the callback uses whatever program it holds
     * at that moment. On success its element must be non-null, since its media is read without a
     * check.
     */
    final ObjectRef<Program> requestProgram;

    public CacheLinkCallback(Channel channel, ObjectRef<Program> objectRef) {
        super(1);
        this.channel = channel;
        this.requestProgram = objectRef;
    }

    /**
     * This is the generic Function1 entry point. It casts its argument to StreamUrlResponse and
     * returns Unit, as Kotlin callers expect.
     */
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((StreamUrlResponse) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(StreamUrlResponse streamUrlResponse) {
        if (streamUrlResponse.getHasConvert()) {
            Timber.Forest iLogger = Timber.Forest;
            iLogger.i(CommonUtils.logAndBuild(iLogger, "LINK", "cache link,  ").append(this.channel.getBundleId()).toString());
            Program program = this.requestProgram.element;
            this.channel.setMedia(program.getMedia());
            this.channel.setConvertedUrl(program.isConvertedUrl());
            List<Program> prgs = this.channel.getPrograms();
            if (prgs != null) {
                // Every program of the channel gets the same media and flag. For a channel with
                // three programs, all three end up with the one converted media value.
                for (Program it : prgs) {
                    it.setMedia(program.getMedia());
                    it.setConvertedUrl(program.isConvertedUrl());
                }
            }
            List<Program> prgs2 = this.channel.getPrograms();
            boolean z = true;
            if (prgs2 != null && !prgs2.isEmpty()) {
                z = false;
            }
            // z stays true for a null or empty program list. So the shared cache entry is updated
            // only for channels that carry no programs of their own.
            if (z) {
                Timber.Forest iLogger2 = Timber.Forest;
                iLogger2.i(CommonUtils.logAndBuild(iLogger2, "LINK", "use converted link update cache link,  ").append(this.channel.getBundleId()).toString());
                ChannelManager.Companion.getInstance().updateChannelLink(this.channel.getBundleId(), program.getMedia());
            }
            return;
        }
        Timber.Forest iLogger3 = Timber.Forest;
        iLogger3.i(CommonUtils.logAndBuild(iLogger3, "LINK", "cache link  fail,  ").append(this.channel.getBundleId()).toString());
    }
}
