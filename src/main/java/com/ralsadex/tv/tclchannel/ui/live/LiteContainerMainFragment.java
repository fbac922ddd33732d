/*
 * Container fragment for the lite live screen that hosts a single LiveNewFragment as its content.
 * Bundle id "param2" and channel id "chl_ui_id" are moved from this fragment's arguments into a
 * new argument bundle for the child. onViewCreated puts the child into the content container
 * through the child fragment manager. Back presses and tab selection are forwarded to the child.
 * onDestroy releases the shared player and tries to remove the child.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hashing.HashMath;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.tab.AbstractTabFragment;
import com.ralsadex.tv.tclchannel.ui.tab.BaseContainerFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LiteContainerMainFragment extends BaseContainerFragment {

    public final static Companion Companion = new Companion(null);
    public static final int $stable = 8;

    /**
     * Set from requireContext in onCreate, so it holds the host's context only after that call.
     */
    private Context context;
    /**
     * The hosted child. It is created in onCreate and created again in onViewCreated if it is
     * still null.
     */
    private LiveNewFragment liveFragment;

    public LiteContainerMainFragment() {
        Timber.d(
                "LiteMainFragment -> :" + hashCode());
    }

    @Override
    public void focusOnTopTableMenu() {
        // The lite layout has no top menu, so this only logs an error.
        Timber.e("FIXME, in lite no top menu.");
    }

    @Override
    public AbstractTabFragment getCurrentFragment() {
        // Returns null until onCreate has created the child.
        return this.liveFragment;
    }

    @Override
    public boolean onBack() {
        LiveNewFragment liveNewFragment = this.liveFragment;
        // Returns false when there is no child, otherwise the child's own result.
        return liveNewFragment != null && liveNewFragment.onBack();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = this.requireContext();
        // The child is built before its arguments are attached, so it never sees this fragment's
        // full argument bundle.
        this.liveFragment = new LiveNewFragment(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields the empty string. Removing the key afterward means a later
            // re-creation in onViewCreated reads that empty default instead of the same id.
            String bid = arguments.getString("param2", "");
            Fragment fragment = this.liveFragment;
            if (fragment != null) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("param2", bid);
                arguments.remove("param2");
                fragment.setArguments(bundle2);
            }

            Timber.i(
                    HashMath.concat(" -> arguments.bundle:: ", bid));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fragment_lite_live_container, viewGroup, false);
        View logoLeftCorner = inflate.findViewById(R.id.logo_sep_left_corner_main);
        View kidsModeLeftCorner = inflate.findViewById(R.id.kidsmode_left_corner_main);
        // 0 is View.VISIBLE and 8 is View.GONE, so both corner views appear only in kids mode.
        int i = DeviceProfile.Companion.getKidsMode() ? 0 : 8;
        logoLeftCorner.setVisibility(i);
        kidsModeLeftCorner.setVisibility(i);
        this.initCurrentTimeUpdater(inflate);
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.Forest logger;
        StringBuilder sb = new StringBuilder();
        sb.append("On Destroy #");
        sb.append(hashCode());
        (logger = Timber.Forest).e(sb.toString());
        // The player is released on every destroy, even when the removal below is skipped.
        PlayerManager.Companion.getInstance().releasePlayer();
        // Committing a transaction after state is saved throws IllegalStateException, so removal
        // happens only while state is unsaved and the manager is alive.
        if (!this.isStateSaved()) {
            FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.isDestroyed()) {
                    return;
                }

                if (this.liveFragment != null) {
                    logger.i("remove live fragment...");
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    LiveNewFragment fragment = this.liveFragment;
                    Intrinsics.checkNotNull(fragment);
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = this.getChildFragmentManager();
        if (fragmentManager != null) {
            // Covers the case where the child is null here. It is rebuilt with param2 and, only if
            // present, chl_ui_id, and both keys are then removed from this fragment's arguments.
            if (this.liveFragment == null) {
                this.liveFragment = new LiveNewFragment(this);
                Timber.i("onViewCreated --> fragment is null, re-create");
                Bundle arguments = this.getArguments();
                if (arguments != null) {
                    String bid = arguments.getString("param2", "");
                    String chlId = arguments.getString("chl_ui_id", null);
                    Fragment fragment = this.liveFragment;
                    if (fragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("param2", bid);
                        if (chlId != null) {
                            bundle.putString("chl_ui_id", chlId);
                        }

                        arguments.remove("param2");
                        arguments.remove("chl_ui_id");
                        fragment.setArguments(bundle);
                    }

                    Timber.i(
                            HashMath.concat(" -> arguments.bundle:: ", bid));
                }
            }
            // Runs whether or not the child was just rebuilt. replace swaps in the child in the
            // content container on every view creation.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            LiveNewFragment liveFragment = this.liveFragment;
            Intrinsics.checkNotNull(liveFragment);
            fragmentTransaction.replace(R.id.lite_live_container_content, liveFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Stores the bundle as this fragment's arguments and asks an existing child to switch to the
     * given bundle and channel. If the child does not exist yet, only the stored arguments remain,
     * for onCreate or onViewCreated to read.
     */
    public final void selectTab(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        String bid = bundle.getString("param2");
        String chlId = bundle.getString("chl_ui_id");
        setArguments(bundle);
        LiveNewFragment liveFragment = this.liveFragment;
        if (liveFragment != null) {
            liveFragment.switchToProgramWithBundleId(bid, chlId);
        }

        Timber.d(
                "lite,select tab, isResumed:" + this.isResumed() + ",args:   0 , bid: " + bid);
    }
}
