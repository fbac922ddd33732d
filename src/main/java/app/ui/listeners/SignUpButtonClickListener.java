/*
 * Forwards clicks to one of two AccountSignUpActivity handlers chosen by the kind fixed at
 * construction, each receiving the stored activity and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignUpActivity;

/**
 * 按 kind 将点击事件分派给 AccountSignUpActivity 的处理方法
 */
public final class SignUpButtonClickListener implements View.OnClickListener {
    public final AccountSignUpActivity activity; public final int kind;

    public SignUpButtonClickListener(AccountSignUpActivity activity, int kind) {
        this.activity = activity; this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 opens address sign-up through the birthday handler; any other value opens email
        // input.
        switch (kind) {
            case 0:
                AccountSignUpActivity.openAddressSignUpWithBirthday(activity, view);
                break;
            default:
                AccountSignUpActivity.openEmailInput(activity, view);
                break;
        }
    }
}
