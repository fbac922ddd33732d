/*
 * Calls a list handler on one of two fragments for each LinkedList emission: kind 0 targets the
 * favourites-empty screen and any other kind the search screen. The field is declared as
 * MenuLaunchableFragment, and the cast to the concrete class happens on every emission.
 */
package app.ui.support;

import androidx.lifecycle.Observer;

import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteEmptyFragment;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;

import java.util.LinkedList;

public final class LinkedListObserver implements Observer {
    public final int kind;
    public final MenuLaunchableFragment fragment;

    public LinkedListObserver(MenuLaunchableFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        int kind = this.kind;
        MenuLaunchableFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                FavoriteEmptyFragment.onListChanged((FavoriteEmptyFragment) fragment, (LinkedList) value);
                return;
            default:
                SearchFragment.onDataChanged((SearchFragment) fragment, (LinkedList) value);
                return;
        }
    }
}
