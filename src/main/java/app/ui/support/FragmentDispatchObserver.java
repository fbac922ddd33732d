/*
 * Forwards a value to a handler chosen by kind: a static handler on one of three fragment classes
 * for kind 0, kind 2 and any other value, or, for kind 1, a Kotlin one-argument function stored as
 * the target. The target is typed Object so it can hold either a fragment or that function.
 */
package app.ui.support;

import androidx.lifecycle.Observer;

import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteEmptyFragment;
import com.ralsadex.tv.tclchannel.ui.player.LiveTVPlayerFragment;
import com.ralsadex.tv.tclchannel.ui.policy.AboutFragment;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;

import kotlin.jvm.functions.Function1;

public final class FragmentDispatchObserver implements Observer {
    public final int kind;
    public final Object target;

    /**
     * Arguments come as target then kind, unlike ContentObserver2 and ForYouObserver, which take
     * kind first.
     */
    public FragmentDispatchObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                FavoriteEmptyFragment.onChannelCardChanged((FavoriteEmptyFragment) target, (Channel) value);
                return;
            case 1:
                // The screen's observer is a Kotlin lambda (LiveData.observe(owner) { ... }): call it.
                ((Function1) target).invoke(value);
                return;
            case 2:
                AboutFragment.onShowDidChanged((AboutFragment) target, (Boolean) value);
                return;
            default:
                SearchFragment.onChannelCardChanged((SearchFragment) target, (Channel) value);
                return;
        }
    }
}
