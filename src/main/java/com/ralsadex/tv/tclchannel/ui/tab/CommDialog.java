/*
 * Retry dialog that shows a message, or a network-error string when none was set, and a retry
 * button that runs the stored runnable. Whether the dialog can be cancelled depends only on
 * whether a cancel listener was given: with one, back or outside taps cancel it and the cancel is
 * passed to that listener; without one, they do not. The message is read once in onCreateDialog,
 * so setMessage must come before the dialog is created.
 */
package com.ralsadex.tv.tclchannel.ui.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.ralsadex.tv.plus.R;


import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CommDialog extends DialogFragment {
    private Runnable runnable;
    private String message;
    private final boolean isFromSplash;
    private final DialogInterface.OnCancelListener cancelListener;

    public CommDialog(boolean isFromSplash, DialogInterface.OnCancelListener cancelListener) {
        super();
        this.cancelListener = cancelListener;
        this.isFromSplash = isFromSplash;
    }

    /**
     * The mask picks the defaults: bit 1 replaces isFromSplash with false and bit 2 replaces the
     * listener with null, so mask 3 from the no-argument constructor gives (false, null).
     */
    public CommDialog(boolean isFromSplash, DialogInterface.OnCancelListener onCancelListener, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? false : isFromSplash, (i & 2) != 0 ? null : onCancelListener);
    }

    public CommDialog() {
        this(false, null, 3, null);
    }

    // Kotlin callers pass only isFromSplash and leave the listener at its default.
    public CommDialog(boolean isFromSplash) {
        // Mask 2 keeps isFromSplash and sets only the listener to its null default, which makes
        // the dialog non-cancelable.
        this(isFromSplash, null, 2, null);
    }

    // Invoked by the retry button listener
    public static void onRetryClick(CommDialog dialog, DialogInterface dialogInterface, int i) {
        runRetryRunnable(dialog, dialogInterface, i);
    }

    private static final void runRetryRunnable(CommDialog dialog, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // The runnable is read when the button is pressed, so it may be set after the dialog is
        // shown; with none set, the press only closes the dialog.
        Runnable runnable = dialog.runnable;
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void setRunnable(Runnable runnableA) {
        this.runnable = runnableA;
    }

    public final void setMessage(String messageA) {
        this.message = messageA;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onCancel(dialog);
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
        String str = this.message;
        if (str == null) {
            aBuilder.setMessage(R.string.notice_network_error);
        } else {
            aBuilder.setMessage(str);
        }
        aBuilder.setPositiveButton(R.string.network_error_retry, (dialogInterface, which) -> onRetryClick(this, dialogInterface, which));
        if (this.cancelListener == null) {
            aBuilder.setCancelable(false);
        } else {
            aBuilder.setCancelable(true);
        }
        // DialogFragment applies its own cancelable flag to the dialog it shows, so the fragment
        // is set to the same state as the builder.
        setCancelable(this.cancelListener != null);
        AlertDialog aDialog = aBuilder.create();
        Intrinsics.checkNotNullExpressionValue(aDialog, "aBuilder.create()");
        return aDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
