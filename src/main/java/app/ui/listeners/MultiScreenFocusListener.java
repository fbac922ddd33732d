/*
 * Routes focus changes from views on several sign-in, sign-up and policy screens to per-screen
 * handlers, choosing by kind alone. It stores no target: each handler receives only the view and
 * whether it gained focus, and kind 1 calls no screen method at all.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountSignInActivity;
import com.ralsadex.tv.tclchannel.ui.account.AccountSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.AddressSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.policy.PrivacyFragment;
import com.ralsadex.tv.tclchannel.ui.policy.TermOfUseFragment;

/**
 * 按 kind 将焦点变化分派给对应界面的处理方法
 */
public final class MultiScreenFocusListener implements View.OnFocusChangeListener {
    public final int kind;

    public MultiScreenFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean value) {
        // Kinds 0 to 3 map to named handlers; any other value, including negatives, goes to the
        // terms-of-use handler.
        switch (kind) {
            case 0:
                AccountSignInActivity.onPrivacyFocusChange(view, value);
                break;
            case 1:
                // AccountSignUpActivity's focus lambda only mirrors focus into the selected state.
                view.setSelected(value);
                break;
            case 2:
                AddressSignUpActivity.onContinueFocusChange(view, value);
                break;
            case 3:
                PrivacyFragment.updatePolicySelected(view, value);
                break;
            default:
                TermOfUseFragment.updateTermsSelected(view, value);
                break;
        }
    }
}
