/*
 * Panel offering sign-in and sign-up rows. onCreateView inflates create_sign_right, then
 * onViewCreated stores the root and calls initSignIn. initSignIn binds both text views and
 * attaches click handlers to the ll_sign_in and ll_sign_up containers. Sign-in sets signRoute to
 * true and keyIdeo to false in Constants, then opens AccountSignInActivity. Sign-up opens
 * AccountSignUpActivity and leaves the flags unchanged.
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

public final class SignInFragment extends Fragment {

  private final String TAG = "SignInFragment";
  private View root;
  private TextView signIn;
  private TextView signUp;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    return inflater.inflate(R.layout.create_sign_right, container, false);
  }

  public static final void onSignInClick(SignInFragment fragment, View view) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Context context = IdeoApp.Companion.getContext();
    EmailInputActivity emailInputActivity = new EmailInputActivity();
    // The device-account screen comes first; it leads on to email entry.
    Intent intent = new Intent(context, AccountSignInActivity.class);
    Constants.Companion companion = Constants.Companion;
    // Set before startActivity so the screens that follow read the new values.
    // ParentalSignFragment sets false on its own route.
    companion.setSignRoute(true);
    companion.setKeyIdeo(false);
    fragment.startActivity(intent);
  }

  public static final void onSignUpClick(SignInFragment fragment, View view) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Context context = IdeoApp.Companion.getContext();
    AccountSignUpActivity accountSignUpActivity = new AccountSignUpActivity();
    // Unlike onSignInClick, this leaves the Constants flags as they were.
    fragment.startActivity(new Intent(context, AccountSignUpActivity.class));
  }

  /**
   * Must run after onViewCreated sets root, because every lookup here goes through it.
   */
  private final void initSignIn() {
    View findViewById = this.root.findViewById(R.id.tv_sign_in);
    Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.tv_sign_in)");
    this.signIn = (TextView) findViewById;
    View findViewById2 = this.root.findViewById(R.id.tv_sign_up);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "root.findViewById(R.id.tv_sign_up)");
    this.signUp = (TextView) findViewById2;
    ((LinearLayoutCompat) this.root.findViewById(R.id.ll_sign_in)).setOnClickListener(v -> onSignInClick(this, v));
    ((LinearLayoutCompat) this.root.findViewById(R.id.ll_sign_up)).setOnClickListener(v -> onSignUpClick(this, v));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    this.root = view;
    initSignIn();
  }
}
