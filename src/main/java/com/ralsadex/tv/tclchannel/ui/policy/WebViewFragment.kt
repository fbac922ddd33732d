/*
 * Inflates the shared webview layout. In onViewCreated it attaches a plain WebViewClient, turns on
 * JavaScript and loads the URL stored under "key_type" in the arguments. newInstance is how the
 * URL gets there; a fragment without arguments loads nothing. getWebView returns null until the
 * view has been created.
 */
package com.ralsadex.tv.tclchannel.ui.policy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.ralsadex.tv.plus.R

/**
 * Shows the policy page whose URL it was made with, in the same web view layout as WebViewActivity.
 */
class WebViewFragment : Fragment() {
    private var webView: WebView? = null

    fun getWebView(): WebView? = webView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.web_view)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView?.webViewClient = WebViewClient()
        webView?.settings?.javaScriptEnabled = true
        arguments?.getString(KEY_URL)?.let { webView?.loadUrl(it) }
    }

    companion object {
        private const val KEY_URL = "key_type"

        fun newInstance(url: String): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply { putString(KEY_URL, url) }
            return fragment
        }
    }
}
