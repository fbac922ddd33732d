/*
 * Static helpers called as extension functions. They attach and detach a global focus listener on
 * an activity's content view, copy episode data from a homepage cell into a series program,
 * convert dp to pixels, recover a player that fell behind the live window, and check flavor and
 * lifecycle state. Each helper stands alone, but the focus listener pair must be called with the
 * same listener and activity.
 */
package com.ralsadex.tv.tclchannel;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.network.model.homepage.Cell;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class ExtfunKt {
    /**
     * The fragment is only null-checked. The listener goes on the content view's tree observer and
     * stays active until removeGlobalFocusChangeListener is called with this same instance.
     */
    public static final void addGlobalFocusChangeListener(Fragment fragment, ViewTreeObserver.OnGlobalFocusChangeListener listener, Activity activity) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(activity, "activity");
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        Intrinsics.checkNotNullExpressionValue(content, "activity.window.decorVie\u2026yId(android.R.id.content)");
        content.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
    }

    public static final void copyFrom(Program program, Cell cell) {
        Intrinsics.checkNotNullParameter(program, "<this>");
        // A null cell or a non-series program leaves the program untouched; otherwise the cell's
        // link becomes the program's media.
        if(cell == null) {
            return;
        }
        if(!program.isSeries()) {
            return;
        }
        program.setAppEpisodeTitle(cell.getAppEpisodeTitle());
        program.setLength(cell.getLength());
        program.setMedia(cell.getLink());
        program.setEpisodeId(cell.getEpisodeId());
    }

    public static final int dp2Px(float dp) {
        // The product is truncated toward zero, not rounded: 10dp at density 1.5 gives 15, while
        // 1.3dp gives 1.95 and so 1.
        return ((int)(dp * IdeoApp.Companion.getAppContext().getResources().getDisplayMetrics().density));
    }

    public static final void handleBehindLiveWindowException(Player player) {
        Intrinsics.checkNotNullParameter(player, "<this>");
        // Seeking to the default position (the live edge for a live stream) before re-preparing
        // makes playback resume at live; the casts assume the player is an ExoPlayer.
        Timber.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  prepare ");
        ((BasePlayer)player).seekToDefaultPosition();
        ((ExoPlayer)player).prepare();
        ((ExoPlayer)player).setPlayWhenReady(true);
        ((BasePlayer)player).play();
        Timber.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  start,play ");
    }

    public static final boolean isInactive(FragmentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        // True if any of the three holds, so a finishing activity counts as inactive before it is
        // destroyed.
        boolean inactive = activity.isFinishing() || activity.isDestroyed() || (activity.getSupportFragmentManager().isDestroyed()) ? true : false;
        return inactive;
    }

    public static final boolean isKidOrLiteMode() {
        boolean kidsMode = DeviceProfile.Companion.getKidsMode();
        // IS_LITE is a constant false here, so the result follows the device profile's kids mode.
        if(kidsMode || FlavorConstants.Companion.getIS_LITE()) {
            return true;
        }
        return false;
    }

    public static final void removeGlobalFocusChangeListener(Fragment fragment, ViewTreeObserver.OnGlobalFocusChangeListener listener, Activity activity) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(activity, "activity");
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        Intrinsics.checkNotNullExpressionValue(content, "activity.window.decorVie\u2026yId(android.R.id.content)");
        content.getViewTreeObserver().removeOnGlobalFocusChangeListener(listener);
    }
}
