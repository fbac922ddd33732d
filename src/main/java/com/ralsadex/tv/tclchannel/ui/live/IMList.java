/*
 * Extends the visible-list contract with a nested sub-list keyed by a string. Sub-list items can
 * be looked up by adapter position, and their visibility changes are reported.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.view.View;

import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine;

import kotlin.jvm.internal.Intrinsics;

public interface IMList<T extends IAbsLine, C extends IAbsLine> extends IItemVisibleList<T> {

    public final class DefaultImpls {
        /**
         * Only checks that the item and child view are non-null and does nothing else, so
         * implementers that keep the default ignore visibility changes.
         */
        public static <T extends IAbsLine, C extends IAbsLine> void onItemViewVisibleChange(IMList<T, C> iMList, T t, int i, boolean z, View child) {
            Intrinsics.checkNotNullParameter(t, "item");
            Intrinsics.checkNotNullParameter(child, "child");
        }
    }

    @Override
    default void onItemViewVisibleChange(T t, int i, boolean z, View child) {
        DefaultImpls.onItemViewVisibleChange(this, t, i, z, child);
    }

    C getSubListItemForAdapterPos(String str, int i);

    void onSubListItemViewVisibleChange(String str, C c, int i, boolean z, View view);
}
