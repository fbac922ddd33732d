/*
 * Right-pane terms-of-use screen. It underlines a clickable text, marks that text selected while
 * it has focus, and opens WebViewActivity on the terms page when it is clicked.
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

public final class TermOfUseFragment extends BaseRightFragment {
    private View root;

    @Override
    public String getTitle() {
        // Read through the application context, so the title does not depend on this fragment
        // being attached.
        String title = IdeoApp.Companion.getContext().getString(R.string.term_of_use_title);
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terms_of_use, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        // root is stored first because initPersonalized looks the link text up in it.
        initPersonalized();
    }

    private void initPersonalized() {
        TextView tvTermsClick = (TextView)root.findViewById(R.id.tv_terms_click);
        // setFlags replaces every existing paint flag with the underline flag, so anti-alias and
        // dither are switched back on afterward.
        tvTermsClick.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextPaint textPaint =  tvTermsClick.getPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        tvTermsClick.setOnFocusChangeListener((view, hasFocus) -> updateTermsSelected(view, hasFocus));
        tvTermsClick.setOnClickListener(view -> showTermsPage(this, view));

    }

    /**
     * The view passed in is the TextView that changed focus; findViewById returns it because it
     * matches its own id.
     */
    public static final void updateTermsSelected(View view, boolean isSelect) {
        TextView tvTermsClick = (TextView) view.findViewById(R.id.tv_terms_click);
        tvTermsClick.setSelected(isSelect);
    }
    public static final void showTermsPage( TermOfUseFragment fragment, View view) {
        Intent i = new Intent(fragment.getActivity(), WebViewActivity.class);
        // WebViewActivity loads whatever address arrives in key_type.
        i.putExtra("key_type", "https://policy-cdn.example/docs/_policy/Terms+of+Use+Services.html");
        fragment.startActivity(i);
    }
}
