/*
 * Passes the focused view and its new focus state to a static handler on one of two fragments:
 * kind 0 goes to the favourites-empty screen and any other kind to the agreement screen. The
 * fragment is cast to the class for that kind, so the two must match.
 */
package app.ui.support;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteEmptyFragment;
import com.ralsadex.tv.tclchannel.ui.policy.AgreementFragment;

public final class FragmentFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Fragment fragment;

    public FragmentFocusListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int kind = this.kind;
        Fragment fragment = this.fragment;
        switch (kind) {
            case 0:
                FavoriteEmptyFragment.onTrendingFocusChanged((FavoriteEmptyFragment) fragment, view, hasFocus);
                return;
            default:
                AgreementFragment.onTermsFocusChange((AgreementFragment) fragment, view, hasFocus);
                return;
        }
    }
}
