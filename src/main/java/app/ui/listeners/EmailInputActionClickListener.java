/*
 * Sends clicks to one of three EmailInputActivity handlers selected by the kind given at
 * construction, each receiving the stored activity and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;

/**
 * 按 kind 将点击事件分派给 EmailInputActivity 的处理方法
 */
public final class EmailInputActionClickListener implements View.OnClickListener {
    public final EmailInputActivity activity; public final int kind;

    public EmailInputActionClickListener(EmailInputActivity activity, int kind) {
        this.activity = activity; this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 opens the terms page and kind 1 the email confirmation; every other value,
        // negatives included, opens sign-up.
        switch (kind) {
            case 0:
                EmailInputActivity.openTermsPage(activity, view);
                break;
            case 1:
                EmailInputActivity.openEmailConfirm(activity, view);
                break;
            default:
                EmailInputActivity.openSignUpActivity(activity, view);
                break;
        }
    }
}
