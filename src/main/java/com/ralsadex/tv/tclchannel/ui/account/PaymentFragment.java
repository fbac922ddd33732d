/*
 * Fragment that inflates payment_right and keeps the created view in root before initPayment runs.
 * UserFragment shows it when list position 2 or 3 takes focus.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentFragment extends Fragment {

  private View root;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    return inflater.inflate(R.layout.payment_right, container, false);
  }

  private final void initPayment() {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    this.root = view;
    initPayment();
  }
}
