/*
 * Right-pane privacy policy screen. It underlines a clickable text, marks that text selected while
 * it has focus, and opens WebViewActivity on the privacy page when it is clicked. It also builds a
 * WebViewFragment for the same page and hands it to the base class.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;

public final class PrivacyFragment extends BaseRightFragment {
    private View root;

    @Override
    public String getTitle() {
        String title = IdeoApp.Companion.getContext().getString(R.string.privacy_policy_title);
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.policy_privacy, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        initPrivacy();
    }

    private void initPrivacy() {
        // A new WebViewFragment is built each time the view is created, and it replaces the one
        // the base class held before.
        WebViewFragment webViewFragment = WebViewFragment.Companion.newInstance("https://policy-cdn.example/docs/_policy/Personal+Information+We+Collect+About+You.html");
        setWebViewFragment(webViewFragment);
        TextView tvPolicyClick = (TextView)root.findViewById(R.id.tv_policy_click);
        // setFlags leaves the underline flag as the only paint flag, so anti-alias and dither are
        // set again just below.
        tvPolicyClick.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextPaint textPaint =  tvPolicyClick.getPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        tvPolicyClick.setOnFocusChangeListener((view, hasFocus) -> updatePolicySelected(view, hasFocus));
        tvPolicyClick.setOnClickListener(view -> showPrivacyPage(this, view));

    }
    /**
     * view is the focused TextView itself, and findViewById matches the view's own id first, so
     * the same view is returned.
     */
    public static final void updatePolicySelected(View view, boolean isSelect) {
        TextView tvPolicyClick = (TextView)view.findViewById(R.id.tv_policy_click);
        tvPolicyClick.setSelected(isSelect);
    }

    public static final void showPrivacyPage( PrivacyFragment fragment, View view) {
        Intent i = new Intent(fragment.getActivity(), WebViewActivity.class);
        // Uses the same page address as the WebViewFragment above; WebViewActivity reads it from
        // key_type.
        i.putExtra("key_type", "https://policy-cdn.example/docs/_policy/Personal+Information+We+Collect+About+You.html");
        fragment.startActivity(i);
    }
}
