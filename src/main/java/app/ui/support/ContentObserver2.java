/*
 * Forwards each LiveData value to a static handler on one of five screen fragments, chosen by a
 * kind fixed at construction. The kind and the fragment must agree: the fragment is cast to the
 * class for that kind and the value to that screen's model type, so a mismatch throws
 * ClassCastException at the first emission.
 */
package app.ui.support;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.network.model.vod.VodProgram;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteNormalFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeCard;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodFragment;
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoFragment;

public final class ContentObserver2 implements Observer {
    public final int kind;
    public final Fragment fragment;

    public ContentObserver2(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        int kind = this.kind;
        Fragment fragment = this.fragment;
        switch (kind) {
            case 0:
                FavoriteNormalFragment.onProgramChanged((FavoriteNormalFragment) fragment, (Program) value);
                return;
            case 1:
                HomeFragment.onCardSelectedObserved((HomeFragment) fragment, (HomeCard) value);
                return;
            case 2:
                TvSeriesFragment.onVodProgramObserved((TvSeriesFragment) fragment, (VodProgram) value);
                return;
            case 3:
                VodFragment.onVodProgramObserved((VodFragment) fragment, (VodProgram) value);
                return;
            // Any kind other than 0 to 3, including negatives, lands here and is handled as the
            // IdeoFragment case.
            default:
                IdeoFragment.onVodProgramUpdated((IdeoFragment) fragment, (VodProgram) value);
                return;
        }
    }
}
