/*
 * Account screen whose list rows choose the panel shown beside them. onViewCreated stores root and
 * builds the list, reading the email-login status once and capturing it for the focus listener.
 * Focusing row 0 shows sign-out when logged in and sign-in otherwise. Row 1 shows ParentalFragment
 * when logged in and ParentalSignFragment otherwise. Each swap replaces the child fragment in
 * sign_fragment. Each onResume clears the stored registration email, the current password and
 * register_American.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment;
import com.ralsadex.tv.tclchannel.ui.policy.ParentalFragment;

import java.util.ArrayList;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import timber.log.Timber;

public final class UserFragment extends MenuLaunchableFragment {

  private String TAG = "UserFragment";
  private View root;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    return inflater.inflate(R.layout.create_sign_account, container, false);
  }

  private final void initRecyclerview() {
    // Wrapped in a Ref so the anonymous listener can read it. It is read only here, so a login
    // change while this screen is showing does not change which panels are picked.
    Ref.BooleanRef status = new Ref.BooleanRef();
    status.element = Utils.Companion.isLoginByEmail();
    Timber.Forest logger = Timber.Forest;
    logger.tag(TAG);
    logger.i("initRecyclerview: status%s", status.element);
    ArrayList<String> objs = new ArrayList();
    // Builds two entries, "item 0" and "item 1", which give list positions 0 and 1.
    for (int i = 0; i < 2; i++) {
      objs.add("item " + i);
    }
    final AccountAdapter accountAdapter = new AccountAdapter();
    RecyclerView recyclerView = this.root.findViewById(R.id.vertical_gridview);
    recyclerView.setAdapter(accountAdapter);
    Bundle arguments = getArguments();
    String string;
    if (arguments != null) {
      string = arguments.getString("key_kid");
    } else {
      string = null;
    }
    // The comparison ignores case, so "1" scrolls to row 1. A missing bundle or key leaves the
    // list at the top.
    if (string != null && StringsKt.equals(string, "1", true)) {
      recyclerView.scrollToPosition(1);
    }
    accountAdapter.submitList(objs);
    accountAdapter.setOnItemFocusListener(new AccountAdapter.OnItemFocusListener() {
      @Override
      public void itemFocus(View view,  int i) {
        UserFragment UF;
        Fragment ParentalSignFragment;
        // Only a view that actually holds focus triggers a swap, so callbacks on focus loss change
        // nothing.
        if(view != null && view.isFocused() == true) {
          if (i == 0) {
            if (status.element) {
              UF = UserFragment.this;
              ParentalSignFragment = new SignOutFragment();
            } else {
              UF = UserFragment.this;
              ParentalSignFragment = new SignInFragment();
            }
          } else if (i == 1) {
            if (status.element) {
              UF = UserFragment.this;
              ParentalSignFragment = new ParentalFragment();
            } else {
              UF = UserFragment.this;
              ParentalSignFragment = new ParentalSignFragment();
            }
          } else if (i == 2) {
            UF = UserFragment.this;
            ParentalSignFragment = new PaymentFragment();
          } else if (i == 3) {
            UF = UserFragment.this;
            ParentalSignFragment = new PaymentFragment();
          } else {
            return;
          }
          UF.replaceFragment(ParentalSignFragment);
        }
      }

      @Override
      public void goToMenu() {
        UserFragment.this.goToMenu(10);
      }
    });
  }

  /**
   * Replaces whatever sits in sign_fragment without a back-stack entry, so Back does not step
   * through earlier panels. commit schedules the change rather than applying it at once.
   */
  final void replaceFragment(Fragment fragment) {
    FragmentManager childFragmentManager = getChildFragmentManager();
    FragmentTransaction transaction = null;
    if (childFragmentManager != null) {
      transaction = childFragmentManager.beginTransaction();
    }
    if (transaction != null) {
      transaction.replace(R.id.sign_fragment, fragment);
      transaction.disallowAddToBackStack();
      transaction.commit();
    }

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    this.root = view;
    initRecyclerview();
  }

  @Override
  public void focusOnTopTableMenu() {
    throw new NotImplementedError("An operation is not implemented: Not yet implemented");
  }

  @Override
  public void goToMenu(int focusedIndex) {
    // The focusedIndex argument is not used. The menu always opens with 10, the same value the
    // adapter's goToMenu passes.
    getNavigationMenuCallback().navMenuToggle(true, 10);
  }

  @Override
  public void backFromMenu(boolean isChannelPanelShowing) {
  }

  @Override
  public boolean onBack() {
    Timber.Forest logger = Timber.Forest;
    logger.tag(TAG);
    logger.i("onBack: back");
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    IdeoApp.Companion companion = IdeoApp.Companion;
    // Runs on every resume, so values stored by the sign-in and sign-up screens do not survive a
    // return here. AccountSignInActivity's Continue writes "register_Email" again before opening
    // email entry.
    companion.writeString("register_Email", "");
    Constants.Companion.setCurrentPassword("");
    companion.writeString("register_American", "");
  }
}
