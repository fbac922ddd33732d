/*
 * Runnable that calls back into EmailInputActivity: action 0 runs loginSuccess, and any other
 * value runs onFullLoginFail with code 0 and two null arguments.
 */
package com.ralsadex.tv.tclchannel.ui.account;

public final class EmailInputTask implements Runnable {
    public final int action;
    public final EmailInputActivity activity;

    public EmailInputTask(EmailInputActivity emailInputActivity, int i) {
        this.action = i;
        this.activity = emailInputActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        EmailInputActivity emailInputActivity = this.activity;
        switch (i) {
            case 0:
                emailInputActivity.loginSuccess();
                return;
            default:
                emailInputActivity.onFullLoginFail(0, null, null);
                return;
        }
    }
}
