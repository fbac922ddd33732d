package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignInActivity;
import com.ralsadex.tv.tclchannel.ui.account.AccountSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.InputConfirmActivity;

/**
 * 按 kind 将焦点变化分派给对应界面的处理方法
 */
public final class AccountFocusListener implements View.OnFocusChangeListener {
    /**
     * No screen object is held; the handlers receive only the view and its focus flag.
     */
    public final int kind;

    public AccountFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean value) {
        // Every value other than 0 and 1 reaches InputConfirmActivity.
        switch (kind) {
            case 0:
                AccountSignInActivity.onTermsFocusChange(view, value);
                break;
            case 1:
                // AccountSignUpActivity's focus lambda only mirrors focus into the selected state.
                view.setSelected(value);
                break;
            default:
                // InputConfirmActivity's focus lambda only mirrors focus into the selected state.
                view.setSelected(value);
                break;
        }
    }
}
