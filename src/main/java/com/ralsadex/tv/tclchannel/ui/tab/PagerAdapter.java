/*
 * Supplies the two top-level tab pages: position 0 is the live TV page and any other position is
 * the home page, and both get the same side-menu callback. The matching localized titles come from
 * the application context.
 */
package com.ralsadex.tv.tclchannel.ui.tab;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.live.LiveNewFragment;

import kotlin.jvm.internal.Intrinsics;

public final class PagerAdapter extends FragmentPagerAdapter {
    private ISideMenu iSideMenu;

    public PagerAdapter(FragmentManager fragmentManager, ISideMenu iSideMenu) {
        // Value 1 is the library's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page
        // reaches the resumed state.
        super(fragmentManager, 1);
        Intrinsics.checkNotNullParameter(iSideMenu, "iSideMenu");
        Intrinsics.checkNotNull(fragmentManager);
        this.iSideMenu = iSideMenu;

    }

    public int getCount() {
        return 2;
    }

    public Fragment getItem(int position) {
        // Only position 0 is tested; since getCount returns 2, position 1 is the only other
        // position the pager requests.
        if (position == 0) {
            return new LiveNewFragment(iSideMenu);
        } else {
            return new HomeFragment(iSideMenu);
        }
    }

    public CharSequence getPageTitle(int position) {
        try {
            if (position == 0) {
                Context context = IdeoApp.Companion.getContext();
                // A null application context gives a null title instead of an exception.
                if (context != null) {
                    return context.getString(R.string.tab_livetv);
                }
                return null;
            } else if (position == 1) {
                Context context2 = IdeoApp.Companion.getContext();
                if (context2 != null) {
                    return context2.getString(R.string.tab_home);
                }
                return null;
            } else {
                // Positions past 1 raise an exception, and the catch below rethrows it unchanged.
                throw new Exception("Page is larger than expected");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Object instantiateItem(ViewGroup container, int position) {
        Intrinsics.checkNotNullParameter(container, "container");
        Object instantiateItem = super.instantiateItem(container, position);
        Intrinsics.checkNotNullExpressionValue(instantiateItem, "super.instantiateItem(container, position)");
        // super may return a fragment the manager already holds instead of a new one; the logged
        // hash codes let you tell the two apart.
        Timber.d("instantiateItem #" + hashCode() + ", fragment:" + instantiateItem.hashCode());
        return instantiateItem;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the checked Throwable propagates with no throws
        // clause; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
