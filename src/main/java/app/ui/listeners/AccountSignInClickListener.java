/*
 * Forwards clicks on an AccountSignInActivity view to one of two static handlers, chosen by the
 * kind fixed at construction, passing the stored activity and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignInActivity;

/**
 * 按 kind 将点击事件分派给 AccountSignInActivity 的处理方法
 */
public final class AccountSignInClickListener implements View.OnClickListener {
    public final AccountSignInActivity activity; public final int kind;

    public AccountSignInClickListener(AccountSignInActivity activity, int kind) {
        this.activity = activity; this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 is the continue handler; every other value, negatives included, goes to the terms
        // handler.
        switch (kind) {
            case 0:
                AccountSignInActivity.onContinueClick(activity, view);
                break;
            default:
                AccountSignInActivity.onTermsClick(activity, view);
                break;
        }
    }
}
