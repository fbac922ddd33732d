/*
 * Keeps a private, initially empty list of state objects of any type, alongside a static Companion
 * holder.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils;

import java.util.ArrayList;
import java.util.List;

public final class StateStore {

    private static final String TAG = StateStore.class.getSimpleName();

    private List<Object> states = new ArrayList<>();

    public static final Companion Companion = new Companion();
    public static final int $stable = 8;

    public static final class Companion {
        private Companion() {
        }
    }
}
