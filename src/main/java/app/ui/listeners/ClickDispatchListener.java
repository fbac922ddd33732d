/*
 * Dispatches clicks to one of four handlers chosen by kind, each expecting a different class of
 * target: a sign-up activity, a dialog, an email-input activity or a resend-email activity. The
 * pairing of kind and target is set once in the constructor and is checked only by the casts in
 * onClick.
 */
package app.ui.listeners;

import android.app.Dialog;
import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;
import com.ralsadex.tv.tclchannel.ui.account.ResendEmailActivity;

/**
 * 按 kind 将点击事件分派给对应界面的处理方法
 */
public final class ClickDispatchListener implements View.OnClickListener {
    public final int kind;

    public final Object target;

    public ClickDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Any kind above 2 or below 0 reaches the default and casts target to ResendEmailActivity.
        switch (kind) {
            case 0:
                AccountSignUpActivity acc = (AccountSignUpActivity) target;
                AccountSignUpActivity.openTermsOfUse(acc, view);
                break;
            case 1:
                Dialog dialog = (Dialog) target;
                // EmailInputActivity's handler only dismisses the dialog.
                dialog.dismiss();
                break;
            case 2:
                EmailInputActivity emailInputActivity = (EmailInputActivity) target;
                EmailInputActivity.openPasswordConfirm(emailInputActivity, view);
                break;
            default:
                ResendEmailActivity resendEmailActivity = (ResendEmailActivity) target;
                resendEmailActivity.onOkayClick(view);
                break;
        }
    }
}
