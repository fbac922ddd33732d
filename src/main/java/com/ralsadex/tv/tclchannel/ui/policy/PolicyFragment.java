/*
 * Policy settings screen made of a vertical list of right-pane fragments, chosen according to kids
 * mode. Focusing a list item swaps the matching fragment into the right container. The list built
 * in initRecyclerview is shared by the adapter and the focus listener, so the positions reported
 * by the adapter index directly into it. A request from the list to go to the menu toggles the
 * navigation menu open.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import kotlin.collections.CollectionsKt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.NotImplementedError;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment;

import java.util.List;

public final class PolicyFragment extends MenuLaunchableFragment {
    public static final Companion Companion;
    private String TAG = "PolicyFragment";

    private String param1;
    private String param2;
    private View root;

    @Override
    public void backFromMenu(boolean shouldGoToMenu) {

    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void focusOnTopTableMenu() {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    @Override
    public void goToMenu(int menuTableIndex) {
        // menuTableIndex is not used; the call always passes true and 50 to navMenuToggle.
        this.getNavigationMenuCallback().navMenuToggle(true, 50);
    }

    static {
        Companion = new Companion();
    }

    public PolicyFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            Bundle arguments = this.getArguments();
            // param1 and param2 stay null when no arguments bundle was given, and getString also
            // returns null when a key is absent.
            this.param1 = arguments.getString("param1");
            this.param2 = arguments.getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policy, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        this.initRecyclerview();
    }

    private void initRecyclerview() {
        // Kids mode drops the do-not-sell and limit screens, giving three entries instead of five.
        // For example, position 2 shows About in kids mode but DoNotSell otherwise.
        final List fragments = DeviceProfile.Companion.getKidsMode() ? CollectionsKt.listOf(new BaseRightFragment[]{new PrivacyFragment(), new TermOfUseFragment(), new AboutFragment()}):  CollectionsKt.listOf(new BaseRightFragment[]{new PrivacyFragment(), new TermOfUseFragment(), new DoNotSellFragment(), new LimitFragment(), new AboutFragment()});

        final RightFragmentRecyclerViewAdapter fragmentAdapter = new RightFragmentRecyclerViewAdapter(fragments);
        ((RecyclerView)this.root.findViewById(R.id.vertical_gridview)).setAdapter((RecyclerView.Adapter)fragmentAdapter);
        fragmentAdapter.setOnItemFocusListener((new RightFragmentRecyclerViewAdapter.OnItemFocusListener() {
            public void goToMenu() {
                // The list's menu request is routed through goToMenu, which ignores the 50 and
                // toggles the navigation menu.
                PolicyFragment.this.goToMenu(50);
            }

            public void itemFocus(View item, int postition) {
                // Only an item that actually holds focus triggers a swap, so a null item or a
                // focus-lost callback does nothing.
                if (item != null && item.isFocused()) {
                    // Each position maps to a single fragment instance that is reused on every
                    // focus rather than recreated.
                    BaseRightFragment fragment = (BaseRightFragment)fragments.get(postition);
                    PolicyFragment.this.replaceRightFragment(fragment);
                }

            }
        }));
    }

    private void replaceRightFragment(Fragment rightFragment) {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager != null ? fragmentManager.beginTransaction(): null;
        if (fragmentTransaction != null) {
            // replace removes whatever fragment currently sits in right_fragment before adding the
            // new one.
            fragmentTransaction.replace(R.id.right_fragment, rightFragment);
            // Swaps are kept off the back stack, so pressing back does not step through panes that
            // were focused earlier.
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();
        }

    }

    public static final class Companion {

        private Companion() {
        }
    }
}
