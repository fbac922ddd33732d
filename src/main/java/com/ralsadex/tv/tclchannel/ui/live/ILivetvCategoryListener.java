/*
 * Receives clicks, focus and edge exits from a live TV category menu. The focus-current-category
 * and exit-right callbacks default to doing nothing.
 */
package com.ralsadex.tv.tclchannel.ui.live;

public interface ILivetvCategoryListener {
    void onMenuClicked(UICategoryItem uICategoryItem);

    void onMenuFocused(UICategoryItem uICategoryItem);

    void onOutMenuFromLeft();

    default void onFocusCurrentCategory() {
    }

    default void onOutMenuFromRight() {
    }

    boolean onOutMenuFromUp();

    /**
     * Static no-op helpers that match the two default methods.
     */
    final class DefaultImpls {
        public static void onFocusCurrentCategory(ILivetvCategoryListener iLivetvCategoryListener) {
        }

        public static void onOutMenuFromRight(ILivetvCategoryListener iLivetvCategoryListener) {
        }
    }
}
