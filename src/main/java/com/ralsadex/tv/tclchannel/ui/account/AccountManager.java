/*
 * Turns a raw server error text from sign-up or sign-in into a localized message. Each method
 * checks, in a fixed order, whether the text contains a tag string from resources. It returns the
 * message resource paired with the first tag found. If no tag matches, it returns that flow's
 * server-error message.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.content.Context;
import android.content.res.Resources;

import com.ralsadex.tv.plus.R;

import kotlin.text.StringsKt;

public final class AccountManager {

  public static final Companion Companion = new Companion();

  /**
   * Static forwarders to the Companion instance, so Java callers need not name Companion.
   */
  public static String getSignUpErrorMsg(Context context, String str) {
    return Companion.getSignUpErrorMsg(context, str);
  }

  public static String getSignInErrorMsg(Context context, String str) {
    return Companion.getSignInErrorMsg(context, str);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Checked in this order: client info error, missing authorization header, invalid email,
     * password format, missing username, missing password, existing email, duplicate user. The
     * first hit wins, so a text holding both the existing-email and duplicate-user tags yields the
     * existing-email message. Reordering the checks changes the result for such texts.
     */
    public final String getSignUpErrorMsg(Context context, String str) {
      Resources resources = context.getResources();
      String t = resources.getString(R.string.tag_user_register_authorization_client_info_error);

      // StringsKt.contains with false as the last argument searches case-sensitively, so a tag
      // that differs from the server text only in letter case does not match.
      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res =
                resources.getString(R.string.msg_user_register_authorization_client_info_error);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_authorization_in_header_cannot_be_null);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_register_authorization_in_header_cannot_be_null);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_please_provide_a_valid_email_address);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res =
                resources.getString(R.string.msg_user_register_please_provide_a_valid_email_address);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_password_format_error);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_register_password_format_error);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_username_can_not_be_null);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_register_username_can_not_be_null);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_password_can_not_be_null);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_register_password_can_not_be_null);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_email_already_exist);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_register_email_already_exist);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_register_duplicate_user);

      resources = context.getResources();
      // The last tag decides between its own message and the generic server-error message. That
      // message covers any text that matched none of the tags.
      String msg_res = StringsKt.contains(str, t, false) ? resources.getString(R.string.msg_user_register_duplicate_user)
              : resources.getString(R.string.msg_user_register_server_error);
      return msg_res;
    }

    /**
     * Checked in this order: client info error, missing authorization header, inactive account,
     * user not found, bad credentials, account locked. As in getSignUpErrorMsg, the first tag
     * contained in str wins.
     */
    public final String getSignInErrorMsg(Context context, String str) {
      Resources resources = context.getResources();
      String t = resources.getString(R.string.tag_user_authenticate_authorization_client_info_error);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_authenticate_authorization_client_info_error);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_authenticate_authorization_in_header_cannot_be_null);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res =
                resources.getString(R.string.msg_user_authenticate_authorization_in_header_cannot_be_null);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_authenticate_please_activate_your_account);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_authenticate_please_activate_your_account);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_authenticate_user_not_found);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_authenticate_user_not_found);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_authenticate_bad_credentials);

      if (StringsKt.contains(str, t, false)) {
        resources = context.getResources();
        String msg_res = resources.getString(R.string.msg_user_authenticate_bad_credentials);
        return msg_res;
      }

      resources = context.getResources();
      t = resources.getString(R.string.tag_user_authenticate_account_locked);

      resources = context.getResources();
      // Any text with no known tag, including one from an unrelated failure, ends here with the
      // sign-in server-error message.
      String msg_res = StringsKt.contains(str, t, false) ? resources.getString(R.string.msg_user_authenticate_account_locked)
              : resources.getString(R.string.msg_user_authenticate_server_error);
      return msg_res;
    }
  }
}
