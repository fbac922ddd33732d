/*
 * Sends the user to PolicyActivity when Constants holds no user or the user has no access token.
 * Activities call DefaultImpls.checkRestart from onCreate.
 */
package com.ralsadex.tv.tclchannel.ui;

import android.app.Activity;
import android.content.Intent;

import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity;

public interface IRestart {

    public static final class DefaultImpls {
        public static void checkRestart(IRestart restart, Activity baseContext) {
            if (Constants.Companion.getUSER() == null || Constants.Companion.getUSER().getAccessToken() == null) {
                Intent intent = new Intent(baseContext, PolicyActivity.class);
                // NEW_TASK plus CLEAR_TASK discards the existing back stack, so the user cannot
                // return to the activity being finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                baseContext.startActivity(intent);
                baseContext.finish();
            }
        }
    }
}
