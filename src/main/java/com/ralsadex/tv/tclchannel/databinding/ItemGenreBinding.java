/*
 * View binding for the genre list item. It inflates or wraps a layout whose root is a LinearLayout
 * and looks up the title TextView once, so callers reach both through fields instead of repeated
 * findViewById calls.
 */
package com.ralsadex.tv.tclchannel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;

public final class ItemGenreBinding {
    private final LinearLayout rootView;
    public final TextView title;

    private ItemGenreBinding(LinearLayout rootView2, TextView title2) {
        this.rootView = rootView2;
        this.title = title2;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemGenreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and adding the view afterwards means bind always gets
        // the item's own root, not the parent that inflate would return when attaching.
        View root = inflater.inflate(R.layout.item_genre, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemGenreBinding bind(View rootView2) {
        View title2 = null;
        // Only the children of the root are searched, not the root itself
        if (rootView2 instanceof ViewGroup) {
            ViewGroup contView = (ViewGroup) rootView2;
            int len = contView.getChildCount();
            for (int i = 0; i < len; i++) {
                // The first child whose subtree contains the id wins, and later matches are
                // ignored.
                View view = contView.getChildAt(i).findViewById(R.id.title);
                if (view != null) {
                    title2 = view;
                    break;
                }
            }
        }
        // A view with this id that is not a TextView fails here with ClassCastException, and a
        // root that is not a LinearLayout fails at construction.
        TextView title3 = (TextView) title2;
        if (title3 != null) {
            return new ItemGenreBinding((LinearLayout) rootView2, title3);
        }
        // A missing title is reported with the id's full resource name instead of returning a
        // partial binding.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView2.getResources().getResourceName(R.id.title)));
    }
}
