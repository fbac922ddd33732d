/*
 * Routes key events to an address sign-up, input-confirm or search handler chosen by kind,
 * returning the handler's boolean so the view knows whether the key was consumed.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AddressSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.InputConfirmActivity;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;

/**
 * 按 kind 将按键事件分派给对应界面的处理方法
 */
public final class ScreenKeyDispatchListener implements View.OnKeyListener {
    public final int kind;

    public final Object target;

    public ScreenKeyDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Kinds other than 0 and 1 reach the search handler, which takes its arguments in a
        // different order: event and key code first, then the fragment and view.
        switch (kind) {
            case 0:
                AddressSignUpActivity addressActivity = (AddressSignUpActivity) target;
                return AddressSignUpActivity.onEmailKey(addressActivity, view, i, keyEvent);
            case 1:
                InputConfirmActivity icActivity = (InputConfirmActivity) target;
                return InputConfirmActivity.onPasswordKeyAction(icActivity, view, i, keyEvent);
            default:
                SearchFragment searchFragment = (SearchFragment) target;
                return SearchFragment.trackLastSelectView(keyEvent, i, searchFragment, view);
        }
    }
}
