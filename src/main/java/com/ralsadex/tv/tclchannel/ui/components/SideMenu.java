/*
 * Plain holder grouping one side-menu entry's title with its icon button, label view and enclosing
 * layout, so callers can reach all of them from one object. The title and the three views are
 * final and fixed at construction.
 */
package com.ralsadex.tv.tclchannel.ui.components;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

public final class SideMenu {
    private final String title;

    private final AppCompatImageButton icon;
    private final TextView textView;
    private final ViewGroup itemLayout;
    private boolean allowGainFocus;

    public SideMenu(String title, AppCompatImageButton icon, TextView textView, ViewGroup itemLayout, boolean allowGainFocus) {
        this.title = title;
        this.icon = icon;
        this.textView = textView;
        this.itemLayout = itemLayout;
        this.allowGainFocus = allowGainFocus;
    }

    public final AppCompatImageButton getIcon() {
        return  icon;
    }

    public final ViewGroup getItemLayout() {
        return itemLayout;
    }

    public final TextView getTextView() {
        return textView;
    }

    public final String getTitle() {
        return title;
    }
}
