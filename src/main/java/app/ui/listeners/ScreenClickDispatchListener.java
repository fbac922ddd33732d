/*
 * Dispatches clicks from many unrelated screens through one class, picking the handler by the kind
 * given at construction and casting the stored target to the class that handler needs. Kinds 1 and
 * 3 only dismiss a dialog, kind 4 calls a method on the fragment itself, and the rest call static
 * screen methods that take the target as their first argument. The caller must keep kind and
 * target in step, since nothing checks them before the cast.
 */
package app.ui.listeners;

import android.app.Dialog;
import android.view.View;

import com.ralsadex.tv.tclchannel.ui.account.AddressSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog;
import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;
import com.ralsadex.tv.tclchannel.ui.account.InputConfirmActivity;
import com.ralsadex.tv.tclchannel.ui.account.SignOutFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesPlayerFragment;
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoView;
import com.ralsadex.tv.tclchannel.ui.policy.AgreementFragment;
import com.ralsadex.tv.tclchannel.ui.policy.ParentalFragment;
import com.ralsadex.tv.tclchannel.ui.policy.PrivacyFragment;
import com.ralsadex.tv.tclchannel.ui.policy.TermOfUseFragment;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;

/**
 * 按 kind 将点击事件分派给对应界面的处理方法
 */
public final class ScreenClickDispatchListener implements View.OnClickListener {
    public final int kind;

    /**
     * Its runtime class must match kind: kind 4 expects a TvSeriesPlayerFragment and kind 1 any
     * Dialog, for example, and a mismatch throws ClassCastException on the first click.
     */
    public final Object target;

    public ScreenClickDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 through 9 each have a case; 10 and every value outside that range reach the
        // search handler.
        switch (kind) {
            case 0:
                AddressSignUpActivity addressActivity = (AddressSignUpActivity) target;
                AddressSignUpActivity.onEmailNextClick(addressActivity, view);
                break;
            case 1:
                // Declared as plain Dialog, so any Dialog subclass works here, whereas case 3
                // requires a CommNoticeDialog.
                Dialog lockDialog = (Dialog) target;
                // EmailInputActivity's handler only dismisses the locked-account dialog.
                lockDialog.dismiss();
                break;
            case 2:
                InputConfirmActivity icActivity = (InputConfirmActivity) target;
                InputConfirmActivity.onPrivacyPolicyClick(icActivity, view);
                break;
            case 3:
                CommNoticeDialog noticeDialog = (CommNoticeDialog) target;
                // SignOutFragment's cancel handler only dismisses the notice.
                noticeDialog.dismiss();
                break;
            case 4:
                TvSeriesPlayerFragment tvSeriesPlayerFragment = (TvSeriesPlayerFragment) target;
                // Unlike the other screen cases, this calls the handler on the fragment instance
                // instead of a static method that takes it as an argument.
                tvSeriesPlayerFragment.onPreviousEpisodeClick(view);
                break;
            case 5:
                IdeoView ideoView = (IdeoView) target;
                IdeoView.onIdeoViewClick(ideoView, view);
                break;
            case 6:
                AgreementFragment agreementFragment = (AgreementFragment) target;
                AgreementFragment.onAgreeClick(agreementFragment, view);
                break;
            case 7:
                ParentalFragment parentalFragment = (ParentalFragment) target;
                ParentalFragment.openParentalAdultScreen(parentalFragment, view);
                break;
            case 8:
                PrivacyFragment privacyFragment = (PrivacyFragment) target;
                PrivacyFragment.showPrivacyPage(privacyFragment, view);
                break;
            case 9:
                TermOfUseFragment termOfUseFragment = (TermOfUseFragment) target;
                TermOfUseFragment.showTermsPage(termOfUseFragment, view);
                break;
            default:
                SearchFragment searchFragment = (SearchFragment) target;
                SearchFragment.handleItemClick(searchFragment, view);
                break;
        }
    }
}
