/*
 * Routes each change to one of three fragments' static handlers, selected by kind: 0 for a
 * favourites list, 1 for home data, and any other value for a series detail program. The stored
 * fragment and the incoming value are cast per kind, so both must match the case chosen.
 */
package app.ui.support;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.ralsadex.tv.tclchannel.network.model.homepage.Home;
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteNormalFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvDetailFragment;

import java.util.LinkedList;

public final class ForYouObserver implements Observer {
    public final int kind;
    public final Fragment fragment;

    public ForYouObserver(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        int kind = this.kind;
        Fragment fragment = this.fragment;
        switch (kind) {
            case 0:
                // The list arrives as a raw LinkedList, and its element types are not checked
                // here.
                FavoriteNormalFragment.onHybridListChanged((FavoriteNormalFragment) fragment, (LinkedList) value);
                return;
            case 1:
                HomeFragment.onHomeChanged((HomeFragment) fragment, (Home) value);
                return;
            default:
                TvDetailFragment.onVodProgramObserved((TvDetailFragment) fragment, (VodProgram) value);
                return;
        }
    }
}
