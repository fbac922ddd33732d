/*
 * Handles a full PIN for the deeplink PIN dialog. It hashes the entered PIN into the dialog's
 * confirmPassword and compares it with the "md5_password" value from Utils.readFromAWS. It works
 * on state held by the dialog: confirmPassword, the inputNum counter, the password box, uiHandler
 * and pinVerifyListener. Offline, it clears the box and shows a toast without counting an attempt.
 * A match closes the dialog and calls onPinOk. A mismatch counts the attempt and marks the line,
 * and the third miss closes the dialog with onPinFailMaxTimes.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.content.Context;

import com.ralsadex.tv.tclchannel.Utils;

import kotlin.jvm.internal.Intrinsics;

public final class DeeplinkPinCompleteListener implements PasswordEditText.PasswordFullListener {
    final PinInputForDeeplinkDialog owner;
    public DeeplinkPinCompleteListener(PinInputForDeeplinkDialog dialog){
        owner=dialog;
    }
    @Override
    public void passwordFull(String str) {
        if (str != null) {
            // A null PIN leaves confirmPassword at its previous value.
            owner.confirmPassword = Md5Encoder.INSTANCE.getMD5(str);
        }
        Utils.Companion companion = Utils.Companion;
        String readFromAWS = companion.readFromAWS("md5_password");
        Context context = owner.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // An offline attempt returns early, so it doesn't add to inputNum.
        if (!companion.isNetWorkConnected(context)) {
            PasswordEditText passwordEditText = owner.mPasswordEditText;
            if (passwordEditText != null) {
                passwordEditText.clearPassword();
            }
            companion.showToast("Network Unavailable");
        } else if (Intrinsics.areEqual(readFromAWS, owner.confirmPassword)) {
            owner.release();
            owner.dismiss();
            IPinVerifyListener pinVerifyListener = owner.pinVerifyListener;
            if (pinVerifyListener != null) {
                pinVerifyListener.onPinOk();
            }
        } else {
            // The counter lives on the dialog, so it adds up across attempts in the same dialog
            // instance.
            owner.inputNum = owner.inputNum + 1;
            PasswordEditText passwordEditText2 = owner.mPasswordEditText;
            if (passwordEditText2 != null) {
                passwordEditText2.setLineColor();
            }
            // Give up after the third wrong PIN.
            if (owner.inputNum >= 3) {
                owner.release();
                owner.dismiss();
                IPinVerifyListener pinVerifyListener2 = owner.pinVerifyListener;
                if (pinVerifyListener2 != null) {
                    pinVerifyListener2.onPinFailMaxTimes();
                    return;
                }
                return;
            }
            // The box is cleared at once for the next try, while the error line stays red for 1000
            // ms before resetPasswordLine restores it.
            owner.uiHandler.postDelayed(() -> resetPasswordLine(owner), 1000);
            PasswordEditText passwordEditText3 = owner.mPasswordEditText;
            if (passwordEditText3 != null) {
                passwordEditText3.clearPassword();
            }
        }
    }

    /**
     * A static method that takes the dialog, so the delayed lambda can call it.
     * checkNotNullParameter throws if the owner is null.
     */
    public  static void resetPasswordLine(PinInputForDeeplinkDialog owner) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        PasswordEditText passwordEditText = owner.mPasswordEditText;
        if (passwordEditText != null) {
            passwordEditText.resetLineColor();
        }
    }

}
