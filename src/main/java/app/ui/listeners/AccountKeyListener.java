/*
 * Routes a view's key events to one of seven screen handlers chosen by kind, passing the stored
 * target along with the view, key code and event. Each instance is fixed to one kind and one
 * target at construction, so the caller must pair them: kind 2, for example, needs an
 * InputConfirmActivity as target.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AccountAdapter;
import com.ralsadex.tv.tclchannel.ui.account.AddressSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.InputConfirmActivity;
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetentionDialog;
import com.ralsadex.tv.tclchannel.ui.foryou.components.SeasonButtons;
import com.ralsadex.tv.tclchannel.ui.parental.ParentalActivity;
import com.ralsadex.tv.tclchannel.ui.parental.ParentalForgetPin;

/**
 * 按 kind 将按键事件分派给对应界面的处理方法
 */
public final class AccountKeyListener implements View.OnKeyListener {
    /**
     * Selects the handler. Values 0 through 5 each name a screen, and any other value, negative
     * ones included, falls through to ParentalForgetPin.
     */
    public final int kind;

    /**
     * Held as Object and cast only inside onKey, so a target of the wrong class for kind fails
     * with a ClassCastException when the first key arrives, not at construction.
     */
    public final Object target;

    public AccountKeyListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // The handler's boolean is handed straight back to the view, which Android reads as
        // whether the key was consumed.
        switch (kind) {
            case 0:
                AccountAdapter acc = (AccountAdapter) target;
                return AccountAdapter.handleItemKey(acc, view, i, keyEvent);
            case 1:
                AddressSignUpActivity asu = (AddressSignUpActivity) target;
                return AddressSignUpActivity.onPasswordKey(asu, view, i, keyEvent);
            case 2:
                InputConfirmActivity ica = (InputConfirmActivity) target;
                return InputConfirmActivity.onEmailKeyAction(ica, view, i, keyEvent);
            case 3:
                ExitRetentionDialog erd = (ExitRetentionDialog) target;
                return ExitRetentionDialog.handleGridDpadKeySecondary(erd, view, i, keyEvent);
            case 4:
                SeasonButtons sb = (SeasonButtons) target;
                return SeasonButtons.handleBackKey(sb, view, i, keyEvent);
            case 5:
                ParentalActivity pa = (ParentalActivity) target;
                return ParentalActivity.onKeyboardKey(pa, view, i, keyEvent);
            default:
                ParentalForgetPin fp = (ParentalForgetPin) target;
                return fp.onItemKey(view, i, keyEvent);
        }
    }
}
