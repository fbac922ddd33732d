/*
 * Wraps one of three EmailInputActivity tasks as a Runnable, the kind set at construction deciding
 * which task each run call invokes on the stored activity.
 */
package app.ui.listeners;

import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;

/**
 * 按 kind 执行 EmailInputActivity 的对应任务
 */
public final class EmailInputRunnable implements Runnable {
    public final EmailInputActivity activity; public final int kind;

    public EmailInputRunnable(EmailInputActivity activity, int kind) {
        this.activity = activity; this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 shows the scan error and kind 1 the delayed success; all other kinds run
        // runLoginSuccess.
        switch (kind) {
            case 0:
                EmailInputActivity.showQRScanError(activity);
                break;
            case 1:
                EmailInputActivity.showLoginSuccessDelayed(activity);
                break;
            default:
                EmailInputActivity.runLoginSuccess(activity);
                break;
        }
    }
}
