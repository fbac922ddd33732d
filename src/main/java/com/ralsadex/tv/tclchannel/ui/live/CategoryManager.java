/*
 * Keeps one lazily created CategoryManager for the whole process and builds category items that
 * carry icon URLs and a server id. The first call to getInstance creates the instance, and every
 * later call returns that same object. mapCategoryId asks UICategoryItem's companion for an item
 * for the category string, then stores the two icon URLs and the server id on it.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CategoryManager {
    public final static Companion Companion = new Companion(null);
    public static final int $stable = 8;
    private static CategoryManager instance;
    private Map<String, Object> categoryIconList = new LinkedHashMap();

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Uses double-checked locking. The first read skips the lock once an instance exists. The
         * second read inside the lock stops two threads that both saw null from each creating an
         * instance.
         */
        public final CategoryManager getInstance() {
            CategoryManager inst = CategoryManager.instance;
            if (inst != null) return inst;
            synchronized (this) {
                CategoryManager inst2 = instance;
                if (inst2 == null) {
                    inst2 = new CategoryManager();
                    instance = inst2;
                }
                return inst2;
            }
        }
    }

    public static CategoryManager getInstance() {
        return Companion.getInstance();
    }

    /**
     * Each argument must be non-null, and the Intrinsics checks throw at once if one is null. The
     * focus icon goes to the focus URL and the normal icon to the normal URL on the item the
     * companion returns.
     */
    public final UICategoryItem mapCategoryId(
            String category, String normalIcon, String focusIcon, String serverId) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(normalIcon, "normalIcon");
        Intrinsics.checkNotNullParameter(focusIcon, "focusIcon");
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        UICategoryItem mapCategoryId = UICategoryItem.Companion.mapCategoryId(category);
        mapCategoryId.setFocusUrl(focusIcon);
        mapCategoryId.setNormaUrl(normalIcon);
        mapCategoryId.setServerId(serverId);
        return mapCategoryId;
    }
}
