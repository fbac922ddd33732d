/*
 * Base for the right-pane policy screens: each subclass supplies a title and may be handed a
 * WebViewFragment.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import androidx.fragment.app.Fragment;

public abstract class BaseRightFragment extends Fragment {

    public abstract String getTitle();
    private WebViewFragment webViewFragment;
    public final void setWebViewFragment(WebViewFragment webViewFragment){
        this.webViewFragment = webViewFragment;
    }
}
