/*
 * Modal dialog that shows the show_birth_dialog layout. Touching outside and the back key cannot
 * cancel it, so the Okay button, which dismisses it, is the only way out.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;

import kotlin.jvm.internal.Intrinsics;

public final class IsEighteenYearDialog extends Dialog {

  private TextView mOkay;

  public IsEighteenYearDialog(Context context) {
    // Theme 0 makes the dialog use the context's default dialog theme.
    super(context, 0);
    Intrinsics.checkNotNullParameter(context, "context");
    initView();
  }

  public static final void onOkayClick(IsEighteenYearDialog dialog, View view) {
    Intrinsics.checkNotNullParameter(dialog, "dialog");
    dialog.dismiss();
  }

  private final void initView() {
    setContentView(R.layout.show_birth_dialog);
    setCanceledOnTouchOutside(false);
    setCancelable(false);
    TextView textView = (TextView) findViewById(R.id.btn_age_okay);
    this.mOkay = textView;
    if (textView != null) {
      textView.setOnClickListener(view -> onOkayClick(this, view));
    }
  }
}
