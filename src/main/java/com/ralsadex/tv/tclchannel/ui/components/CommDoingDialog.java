/*
 * Dialog that shows the comm_doing_dialog layout and sends both setTitle overloads to that
 * layout's title TextView instead of the window title, since neither override calls super.
 */
package com.ralsadex.tv.tclchannel.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;

import kotlin.jvm.internal.Intrinsics;

public final class CommDoingDialog extends Dialog {

    private TextView title;

    public CommDoingDialog(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        setContentView(R.layout.comm_doing_dialog);
    }

    @Override
    public void setTitle(int titleId) {
        // The TextView is looked up once and cached. If the id is absent, the title is silently
        // dropped and the lookup repeats on the next call.
        if (this.title == null) {
            this.title = (TextView) findViewById(R.id.comm_doing_dialog_title);
        }
        TextView textView = this.title;
        if (textView != null) {
            textView.setText(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.title == null) {
            this.title = (TextView) findViewById(R.id.comm_doing_dialog_title);
        }
        TextView textView = this.title;
        if (textView != null) {
            textView.setText(title);
        }
    }
}
