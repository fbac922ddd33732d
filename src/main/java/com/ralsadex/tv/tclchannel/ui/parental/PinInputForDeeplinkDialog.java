/*
 * A PIN entry dialog driven by a TV remote: an on-screen keypad of text keys and an image delete
 * key feeds digits into a PasswordEditText. Construction inflates the layout, wires every keypad
 * view for clicks and DPAD-center press feedback, focuses the first digit key and hands full-PIN
 * handling to a DeeplinkPinCompleteListener. The cancel button and a dialog cancel both report
 * onPinCancel to the listener passed to setVerifyListener, if one is set. A main-thread handler
 * re-masks the input shortly after each key press, and release clears its queue.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.view.KeyEvent;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class PinInputForDeeplinkDialog extends Dialog implements View.OnClickListener,
        PasswordEditText.PasswordFullListener {
    PasswordEditText mPasswordEditText;
    private LinearLayout mKeyBoardView;
    private TextView mCancel;
    private String TAG = "PinInputForDeeplinkDialog";
    /**
     * Receives onPinCancel; it stays null until setVerifyListener is called, and every use checks
     * for null, so a cancel before then does nothing.
     */
    IPinVerifyListener pinVerifyListener;
    /**
     * The num1 key, focused when the board is built and again by requestDefaultFocus.
     */
    private TextView performFocus;
    String confirmPassword;
    /**
     * Bound to the main looper so the delayed re-masking in onClick runs on the UI thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    int inputNum;

    public PinInputForDeeplinkDialog(Context context) {
        super(context, 0);
        initView();
    }

    private final void initBoard() {
        this.mCancel = (TextView) findViewById(R.id.tv_dialog_cancel);
        this.mKeyBoardView = (LinearLayout) findViewById(R.id.right_input_content);
        this.mPasswordEditText = (PasswordEditText) findViewById(R.id.edit_box_tab);
        // The dialog registers itself here first; inputComplete below then registers a
        // DeeplinkPinCompleteListener through the same setter.
        PasswordEditText passwordEditText = this.mPasswordEditText;
        if (passwordEditText != null) {
            passwordEditText.setPasswordFullListener(this);
        }
        // Throws NullPointerException if the layout lacks right_input_content, since the whole
        // keypad is wired from this view.
        Intrinsics.checkNotNull(this.mKeyBoardView);
        setItemClickListener(this.mKeyBoardView);
        this.performFocus = (TextView) findViewById(R.id.num1);
        TextView textView = this.performFocus;
        if (textView != null) {
            textView.requestFocus();
        }
        inputComplete();
        PasswordEditText passwordEditText2 = this.mPasswordEditText;
        if (passwordEditText2 != null) {
            passwordEditText2.enableFocusBorder(true);
        }
        LinearLayout linearLayout = this.mKeyBoardView;
        if (linearLayout != null) {
            View deleteView = linearLayout.findViewById(R.id.delete);
            if (deleteView != null) {
                // Focus on the delete key switches the field into delete mode, and focus moving
                // away switches it back.
                deleteView.setOnFocusChangeListener((v, hasFocus) -> {
                    Timber.d("setOnFocus lister:  hasFocus: " + hasFocus);
                    if (hasFocus) {
                        PasswordEditText editText = this.mPasswordEditText;
                        if (editText != null) {
                            editText.updateDeleteMode(true);
                            return;
                        }
                        return;
                    }
                    PasswordEditText editText2 = this.mPasswordEditText;
                    if (editText2 != null) {
                        editText2.updateDeleteMode(false);
                    }
                });
            }
        }
        View view = this.mCancel;
        if (view != null) {
            // Only reports the cancel to the listener; this handler does not dismiss the dialog
            // itself.
            view.setOnClickListener(v -> {
                IPinVerifyListener pinVerifyListener = this.pinVerifyListener;
                if (pinVerifyListener != null) {
                    pinVerifyListener.onPinCancel();
                }
            });
        }
    }

    @SuppressLint("SuspiciousIndentation")
    private final void initView() {
        setContentView(R.layout.tab_kids_dialog);
        setCanceledOnTouchOutside(false);
        // The back key cancels through the listener set below, while touches outside the dialog
        // are ignored.
        setCancelable(true);
        initBoard();
        setOnCancelListener(dialogInterface -> {
            IPinVerifyListener pinVerifyListener = this.pinVerifyListener;
            if (pinVerifyListener != null) {
                pinVerifyListener.onPinCancel();
            }
        });
    }

    private final void inputComplete() {
        PasswordEditText passwordEditText = this.mPasswordEditText;
        if (passwordEditText != null) {
            passwordEditText.setPasswordFullListener(new DeeplinkPinCompleteListener(this));
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private final void setItemClickListener(View view) {
        if (view != null) {
            // Swap the key background while DPAD center is held down.
            view.setOnKeyListener((v, keyCode, event) -> {
                // KEYCODE_DPAD_CENTER is 23 and ACTION_UP is 1. Each branch returns false, so the
                // event is not consumed and the normal click still fires.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode != 23) {
                        return false;
                    }
                    v.setBackground(IdeoApp.Companion.getContext().getResources().getDrawable(R.drawable.button_press_state));
                    return false;
                } else if (event.getAction() != 1 || keyCode != 23) {
                    return false;
                } else {
                    v.setBackground(IdeoApp.Companion.getContext().getResources().getDrawable(R.drawable.button_background));
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            int groupCount = ((ViewGroup) view).getChildCount();
            // An empty group gets neither recursion nor a click listener.
            if (groupCount > 0) {
                int i = 0;
                do {
                    int i2 = i;
                    i++;
                    View childView = ((ViewGroup) view).getChildAt(i2);
                    Intrinsics.checkNotNullExpressionValue(childView, "childView");
                    setItemClickListener(childView);
                } while (i < groupCount);
                return;
            }
            return;
        }
        view.setOnClickListener(this);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v) {
        // Text keys append their trimmed label, the image key deletes one entry, and both paths
        // then schedule re-masking and enable the focus border.
        Intrinsics.checkNotNullParameter(v, "v");
        Timber.Forest instance = Timber.Forest;
        Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
        instance.tag(TAG);
        Object[] args = new Object[1];
        PasswordEditText passwordEditText = this.mPasswordEditText;
        args[0] = passwordEditText != null ? passwordEditText.getInputContent() : null;
        instance.i("onClick: is click%s", args);
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            // Trim leading and trailing characters up to and including the space.
            int startIndex = 0;
            int endIndex = text.length() - 1;
            boolean startFlag = false;
            while (startIndex <= endIndex) {
                // A character counts as padding when its code is 32 or less, so " 5 " becomes "5";
                // startFlag flips once the left side reaches a non-padding character, after which
                // only the right end shrinks.
                boolean code = Intrinsics.compare((int) (!startFlag ? text.charAt(startIndex) : text.charAt(endIndex)), 32) <= 0;
                if (!startFlag) {
                    if (code) {
                        startIndex++;
                    } else {
                        startFlag = true;
                    }
                } else if (!code) {
                    break;
                } else {
                    endIndex--;
                }
            }
            // endIndex + 1 because subSequence excludes its end; an all-padding label such as two
            // spaces leaves startIndex at 2 past endIndex 1 and yields an empty string.
            String keyParams = text.subSequence(startIndex, endIndex + 1).toString();
            PasswordEditText passwordEditText2 = this.mPasswordEditText;
            // Unlike the other accesses, this throws NullPointerException when the field is
            // absent.
            Intrinsics.checkNotNull(passwordEditText2);
            passwordEditText2.addPassword(keyParams);
        }
        // An ImageView is never a TextView, so a click takes at most one of the two branches.
        if (v instanceof ImageView) {
            PasswordEditText passwordEditText3 = this.mPasswordEditText;
            if (passwordEditText3 != null) {
                // Delete mode is switched on before the entry is removed.
                passwordEditText3.setDeleteMode(true);
            }
            PasswordEditText passwordEditText4 = this.mPasswordEditText;
            Intrinsics.checkNotNull(passwordEditText4);
            passwordEditText4.deletePassword();
        }
        // After 500 ms the field is put back into password mode and redrawn; each click posts its
        // own runnable and none is cancelled here.
        this.uiHandler.postDelayed(() -> {
            PasswordEditText editText = this.mPasswordEditText;
            if (editText != null) {
                editText.setPasswordMode(true);
            }
            PasswordEditText editText2 = this.mPasswordEditText;
            if (editText2 != null) {
                editText2.invalidate();
            }
        }, 500);
        PasswordEditText passwordEditText5 = this.mPasswordEditText;
        PasswordEditText editText = null;
        if (passwordEditText5 == null) {
            return;
        }
        // Both length branches pick the same field, so any click with the field present ends by
        // enabling its focus border.
        if (passwordEditText5.isDeleteMode()) {
            if (passwordEditText5.getText().length() <= 4) {
                editText = this.mPasswordEditText;
            } else {
                editText = this.mPasswordEditText;
            }
            if (editText != null) {
                editText.enableFocusBorder(true);
            }
            return;
        }
        if (passwordEditText5.getText().length() <= 3) {
            editText = this.mPasswordEditText;
        } else {
            editText = this.mPasswordEditText;
        }
        if (editText != null) {
            editText.enableFocusBorder(true);
        }
    }

    @Override
    public void passwordFull(String password) {
    }

    public final void release() {
        // Drops every pending runnable and message on uiHandler, including re-mask calls still
        // waiting from the last key press.
        Handler handler = this.uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages((Object) null);
        }
    }

    public final void requestDefaultFocus() {
        // Moves focus back to the num1 key, if the layout provided it.
        TextView textView = this.performFocus;
        if (textView != null) {
            textView.requestFocus();
        }
    }

    public final void setVerifyListener(IPinVerifyListener callback) {
        // Rejects a null callback with an exception; a later call replaces the earlier listener.
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.pinVerifyListener = callback;
    }
}
