/*
 * Carries a click to a screen handler together with a second object captured when the listener was
 * built. The two stored objects swap roles depending on kind: in kind 1 the dialog is the data,
 * while in kind 2 the dialog sits in the listener slot and a fragment is the data.
 */
package app.ui.listeners;

import android.view.View;

import com.ralsadex.tv.tclchannel.network.model.gamemovie.IntroductionDetail;
import com.ralsadex.tv.tclchannel.ui.account.AddressSignUpActivity;
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog;
import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieFragment;
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMoviePlayerFragment;

/**
 * 按 kind 将点击事件连同附带数据分派给对应界面的处理方法
 */
public final class ContextClickListener implements View.OnClickListener {
    public final int kind;

    /**
     * Holds activities, fragments or dialogs alike; onClick casts it to the class the kind expects
     * and calls no context-menu method on it.
     */
    public final View.OnCreateContextMenuListener listener;

    /**
     * Cast in onClick to a String, a CommNoticeDialog, a GameMovieFragment or an
     * IntroductionDetail for kinds 0, 1, 2 and any other value respectively.
     */
    public final Object data;

    public ContextClickListener(View.OnCreateContextMenuListener listener, Object data, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        // The cases are braced so that each can declare its own activity, dialog and fragment
        // locals under the same names.
        switch (kind) {
            case 0: {
                AddressSignUpActivity activity = (AddressSignUpActivity) listener;
                String value = (String) data;
                AddressSignUpActivity.onPasswordNextClick(activity, value, view);
                break;
            }
            case 1: {
                EmailInputActivity activity = (EmailInputActivity) listener;
                CommNoticeDialog dialog = (CommNoticeDialog) data;
                EmailInputActivity.retryQRLogin(activity, dialog, view);
                break;
            }
            case 2: {
                CommNoticeDialog dialog = (CommNoticeDialog) listener;
                GameMovieFragment fragment = (GameMovieFragment) data;
                GameMovieFragment.onDialogConfirmClick(dialog, fragment, view);
                break;
            }
            default: {
                GameMoviePlayerFragment fragment = (GameMoviePlayerFragment) listener;
                IntroductionDetail detail = (IntroductionDetail) data;
                GameMoviePlayerFragment.onAvatarClick(fragment, detail, view);
                break;
            }
        }
    }
}
