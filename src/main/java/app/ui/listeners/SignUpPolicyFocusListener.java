/*
 * Handles focus changes for two screens, picked by kind: for kind 0 the view just mirrors focus
 * into its selected state, while any other kind hands the view and focus flag to
 * DoNotSellFragment.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.policy.DoNotSellFragment;

/**
 * 按 kind 将焦点变化分派给对应界面的处理方法
 */
public final class SignUpPolicyFocusListener implements View.OnFocusChangeListener {
    public final int kind;

    public SignUpPolicyFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean value) {
        switch (kind) {
            case 0:
                // AccountSignUpActivity's focus lambda only mirrors focus into the selected state.
                view.setSelected(value);
                break;
            default:
                DoNotSellFragment.updateSellSelected(view, value);
                break;
        }
    }
}
