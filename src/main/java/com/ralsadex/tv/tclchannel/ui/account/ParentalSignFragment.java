/*
 * Panel with a single sign-in row that opens email entry directly, skipping AccountSignInActivity.
 * onCreateView inflates parental_sign_right, and onViewCreated keeps the root view before calling
 * initSignIn, which depends on it. initSignIn binds the sign-in text and the row's click handler.
 * A click clears the sign-route and key-Ideo flags in Constants before starting
 * EmailInputActivity.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;

import kotlin.jvm.internal.Intrinsics;

public final class ParentalSignFragment extends Fragment {

  private final String TAG = "ParentalSignFragment";
  private View root;
  private TextView signIn;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    return inflater.inflate(R.layout.parental_sign_right, container, false);
  }

  public static final void onSignInClick(ParentalSignFragment fragment, View view) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Context context = IdeoApp.Companion.getContext();
    EmailInputActivity emailInputActivity = new EmailInputActivity();
    Intent intent = new Intent(context, EmailInputActivity.class);
    Constants.Companion companion = Constants.Companion;
    // SignInFragment sets this flag to true for its route, while this path sets it to false. Both
    // flags are written before startActivity.
    companion.setSignRoute(false);
    companion.setKeyIdeo(false);
    fragment.startActivity(intent);
  }

  private final void initSignIn() {
    View findViewById = this.root.findViewById(R.id.tv_sign_in);
    Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.tv_sign_in)");
    this.signIn = (TextView) findViewById;
    ((LinearLayoutCompat) this.root.findViewById(R.id.ll_sign_in)).setOnClickListener(v -> onSignInClick(this, v));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    this.root = view;
    initSignIn();
  }
}
