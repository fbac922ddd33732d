/*
 * Full-screen web page viewer. It reads the address from the key_type extra, loads it in a WebView
 * with JavaScript turned on, and uses the back key to step back through page history before
 * closing. If there is no extras bundle or no key_type string, initWeb never runs and the screen
 * stays blank.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;

public final class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        Bundle extras = getIntent().getExtras();
        if (extras!= null) {
            String type = extras.getString("key_type");
            if (type!= null){
                this.initWeb(type);
            }
        }
    }

    private void initWeb(final String path) {
        this.webView = (WebView)this.findViewById(R.id.web_view);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false makes the WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        };
        if (this.webView != null) {
            this.webView.setWebViewClient((WebViewClient)webViewClient);
        }

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Zoom controls are turned off, while network images and automatic image loading stay on.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        // Safe Browsing checks are turned on for the pages loaded here.
        webSettings.setSafeBrowsingEnabled(true);
        if (this.webView != null) {
            this.webView.setFitsSystemWindows(true);
        }

        if (this.webView != null) {
            // 2 is View.LAYER_TYPE_HARDWARE, so the page is drawn through a hardware layer.
            this.webView.setLayerType(2, null);
        }

        if (this.webView != null) {
            this.webView.loadUrl(path);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back are reported as unhandled. Back first walks the page history and
        // finishes the activity only when there is no earlier page left.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        } else if (this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            finish();
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // TalkBackManager's status is reset each time this screen returns to the front.
        TalkBackManager.Companion.resetTalkBackStatus();
    }
}
