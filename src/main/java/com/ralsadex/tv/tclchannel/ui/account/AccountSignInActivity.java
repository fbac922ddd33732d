/*
 * Shows a sign-in dialog that offers the first Google account on the device. onCreate sets the
 * layout, binds the views, and calls initAccount, which looks up that account through
 * AccountManager and shows its name. It then attaches the click and focus listeners. Continue
 * stores the looked-up value under "register_Email" and opens email entry in email mode. The
 * other-email button opens email entry with no extras. The privacy and terms buttons open
 * WebViewActivity with a page address under "key_type". Each onResume resets the TalkBack state.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity;

import app.ui.listeners.AccountFocusListener;
import app.ui.listeners.AccountSignInClickListener;
import app.ui.listeners.MultiScreenFocusListener;

import kotlin.jvm.internal.Intrinsics;

public final class AccountSignInActivity extends AbsAccountActivity {

  /**
   * Bound in onCreate after setContentView and null until then, which is why each use is
   * null-checked.
   */
  private TextView mContinue, mDifferent;
  private TextView userEmail;
  private String TAG = "AccountSignIn";
  /**
   * Starts empty. initAccount overwrites it with the account name or the text "null", and
   * onContinueClick passes it on.
   */
  private String userEmailContent = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_sign_dialog);
    View view = this.mContinue;
    if (view != null) {
      view.requestFocus();
    }
    this.mContinue = (TextView) findViewById(R.id.btn_continue);
    this.mDifferent = (TextView) findViewById(R.id.btn_different_email);
    userEmail = (TextView) findViewById(R.id.user_email);
    // Must run after userEmail is bound, because initAccount writes the name into that view.
    initAccount();
    View view2 = this.mContinue;
    if (view2 != null) {
      // The second argument selects the listener's action. The same listener class with 1 serves
      // the terms button below.
      view2.setOnClickListener(new AccountSignInClickListener(this, 0));
    }

    View view3 = this.mDifferent;
    if (view3 != null) {
      view3.setOnClickListener(v -> onDifferentEmailClick(this, v));
    }

    TextView policy = (TextView) findViewById(R.id.tv_privacy_button);
    policy.setOnFocusChangeListener(new AccountFocusListener(0));
    policy.setOnClickListener(v -> onPrivacyClick(this, v));

    TextView terms = (TextView) findViewById(R.id.tv_term_of_use);
    terms.setOnFocusChangeListener(new MultiScreenFocusListener(0));
    terms.setOnClickListener(new AccountSignInClickListener(this, 1));
  }

  /**
   * Opens email entry with no extras and leaves "register_Email" as it was.
   */
  public static final void onDifferentEmailClick(AccountSignInActivity activity, View v) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    activity.startActivity(new Intent(activity, EmailInputActivity.class));
  }

  /**
   * SINGLE_TOP reuses an EmailInputActivity already on top instead of stacking another. The email
   * handed on is whatever initAccount stored, which is "null" when no account exists; email entry
   * reads it from "register_Email" when opened with key_login TYPE_EMAIL.
   */
  public static final void onContinueClick(AccountSignInActivity activity, View view) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intent intent = new Intent(activity, EmailInputActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    IdeoApp.Companion.writeString("register_Email", activity.userEmailContent);
    intent.putExtra("key_login", InputConfirmActivity.Companion.getTYPE_EMAIL());
    activity.startActivity(intent);
  }

  public static final void onTermsFocusChange(View view, boolean z) {
    view.setSelected(z);
  }

  public static final void onTermsClick(AccountSignInActivity activity, View v) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("key_type", "https://cdn.example/policy/Terms+of+Use+Serivces.html");
    activity.startActivity(intent);
  }

  public static final void onPrivacyFocusChange(View view, boolean z) {
    view.setSelected(z);
  }

  /**
   * Takes the first account of type "com.google", in the order AccountManager returns them. An
   * empty array yields null rather than an exception.
   */
  private final Account getAccount(AccountManager accountManager) {
    Account[] accountsByType = accountManager.getAccountsByType("com.google");
    Intrinsics.checkNotNullExpressionValue(accountsByType, "accountManager.getAccoun\u2026Util.GOOGLE_ACCOUNT_TYPE)");
    return accountsByType.length == 0 ? null : accountsByType[0];
  }

  /**
   * Returns the account's name, or null when the device has no such account.
   */
  private final String getEmail(Context context) {
    AccountManager accountManager = AccountManager.get(context);
    Intrinsics.checkNotNullExpressionValue(accountManager, "get(context)");
    Account account = getAccount(accountManager);
    if (account != null) {
      return account.name;
    }
    return null;

  }

  public static final void onPrivacyClick(AccountSignInActivity activity, View v) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("key_type", "https://cdn.example/policy/Personal+Information+We+Collect+About+You.html");
    activity.startActivity(intent);
  }


  private final void initAccount() {
    // A null email passes through String.valueOf as the four-letter text "null", so the check
    // below must reject that text as well as an empty string.
    String valueOf = String.valueOf(getEmail(IdeoApp.Companion.getContext()));
    this.userEmailContent = valueOf;
    if (!Intrinsics.areEqual(valueOf, "null") && !TextUtils.isEmpty(this.userEmailContent)) {
      TextView textView = this.userEmail;
      if (textView != null) {
        // Asks AccountManager again instead of reusing userEmailContent. Both reads match unless
        // the device's accounts change in between.
        textView.setText(getEmail(IdeoApp.Companion.getContext()));
      }
    } else {
      // The dialog stays open and Continue stays usable even when no account is found.
      Utils.Companion.showToast("Please enter your Google account to log in");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every return to this screen, not just the first.
    TalkBackManager.Companion.resetTalkBackStatus();
  }
}
