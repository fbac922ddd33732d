/*
 * Sends clicks to one of three static EmailInputActivity handlers picked by kind, passing the
 * stored activity and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;

/**
 * 按 kind 将点击事件分派给 EmailInputActivity 的处理方法
 */
public final class EmailInputClickListener implements View.OnClickListener {
    public final EmailInputActivity activity; public final int kind;

    public EmailInputClickListener(EmailInputActivity activity, int kind) {
        this.activity = activity; this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to the privacy page and kind 1 to the continue handler; every other value,
        // negatives included, goes to exitToPolicy.
        switch (kind) {
            case 0:
                EmailInputActivity.openPrivacyPage(activity, view);
                break;
            case 1:
                EmailInputActivity.onContinueClick(activity, view);
                break;
            default:
                EmailInputActivity.exitToPolicy(activity, view);
                break;
        }
    }
}
