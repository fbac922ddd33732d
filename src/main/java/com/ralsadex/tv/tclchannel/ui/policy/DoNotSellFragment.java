/*
 * Right-pane screen for the do-not-sell option. It inflates its layout, underlines a clickable
 * text, marks that text selected while it has focus, and opens WebViewActivity with a fixed policy
 * page when it is clicked.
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

public final class DoNotSellFragment extends BaseRightFragment {
    private View root;

    @Override
    public String getTitle() {
        // The title comes from the application context rather than the fragment's own, so it does
        // not depend on this fragment being attached.
        String title = IdeoApp.Companion.getContext().getString(R.string.do_not_sell_my_data_title);
        return title;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.not_share_information, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // root must be set before initNotShare runs, because that method looks up the link text in
        // it.
        root = view;
        initNotShare();
    }

    private void initNotShare() {
        TextView tvSellClick = (TextView)root.findViewById(R.id.tv_sell_click);
        // setFlags replaces all paint flags with the underline flag alone, which is why anti-alias
        // and dither are switched back on right after.
        tvSellClick.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextPaint textPaint =  tvSellClick.getPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        tvSellClick.setOnFocusChangeListener((view, hasFocus) -> updateSellSelected(view, hasFocus));
        tvSellClick.setOnClickListener(view -> showDoNotSellPage(this, view));
    }

    /**
     * Here view is the focused TextView itself, and findViewById on a view checks the view's own
     * id first, so the lookup returns that same view.
     */
    public static final void updateSellSelected(View view, boolean isSelect) {
        TextView tvSellClick = (TextView)view.findViewById(R.id.tv_sell_click);
        tvSellClick.setSelected(isSelect);
    }

    private static final void showDoNotSellPage(DoNotSellFragment fragment, View view) {
        Intent i = new Intent(fragment.getActivity(), WebViewActivity.class);
        // The page address travels as the key_type extra, which WebViewActivity reads and loads.
        i.putExtra("key_type", "https://policy-cdn.example/docs/_policy/Do+Not+Sell+My+Information.html");
        fragment.startActivity(i);
    }
}
