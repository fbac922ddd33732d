/*
 * Keeps process-wide accessibility state for the TV UI. It caches whether the system accessibility
 * manager is enabled, and records which screen area currently holds or last held accessibility
 * focus. The static state lives in fields of the outer class and is read and written through the
 * Companion, with static forwarders on the outer class. The enabled flag is read from the system
 * once and reused until resetTalkBackStatus clears isInit, after which the next query reads it
 * again. A lazily created shared instance also holds the live-TV category listener and two
 * fragment references.
 */
package com.ralsadex.tv.tclchannel.ui.components;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.ui.live.ILivetvCategoryListener;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TalkBackManager {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    public static TalkBackManager talkBackManager;
    private static boolean isTalkBackEnabled;
    private static boolean isInit;

    /**
     * Screen areas that can hold accessibility focus; RESET is the starting value of both focus
     * fields.
     */
    public static enum AccessibilityFocus {
        NAVIGATION_BAR,
        CATEGORY_MENU,
        LIVE_PLAY,
        VOD_PLAY,
        POLICY_SETTINGS,
        RESET;
    }

    private static AccessibilityFocus currentAccessibilityFocus;
    public static AccessibilityFocus lastAccessibilityFocus;
    private ILivetvCategoryListener listener;
    private NavigationMenu navigationFragment;
    private Fragment resetCountFragment;

        public final void setLivetvCategoryListener(ILivetvCategoryListener listener) {
        this.listener = listener;
    }

        public final NavigationMenu getNavigationFragment() {
        return this.navigationFragment;
    }

        public final void setNavigationFragment(NavigationMenu navigationMenu) {
        this.navigationFragment = navigationMenu;
    }

    public final Fragment getResetCountFragment() {
        return this.resetCountFragment;
    }

        public final void setResetCountFragment(Fragment fragment) {
        this.resetCountFragment = fragment;
    }


    // Kotlin callers reach the companion members through the class itself.
    public static TalkBackManager getTalkBackManager() {
        return Companion.getTalkBackManager();
    }

    public static boolean isTalkBackEnabled(Context context) {
        return Companion.isTalkBackEnabled(context);
    }

    public static void resetTalkBackStatus() {
        Companion.resetTalkBackStatus();
    }

    public static void setCurrentAccessibilityFocus(AccessibilityFocus accessibilityFocus) {
        Companion.setCurrentAccessibilityFocus(accessibilityFocus);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final AccessibilityFocus getLastAccessibilityFocus() {
            return TalkBackManager.lastAccessibilityFocus;
        }

                /**
                 * Creates the shared instance on the first call and returns that same instance on
                 * later calls.
                 */
                public final TalkBackManager getTalkBackManager() {
            if (TalkBackManager.talkBackManager == null) {
                TalkBackManager.talkBackManager = new TalkBackManager();
            }
            return TalkBackManager.talkBackManager;
        }

        public final boolean isInit() {
            return TalkBackManager.isInit;
        }


        /**
         * Queries the system only while isInit is false, stores the result, then sets isInit so
         * later calls return the cached value without using the context. Example: the first call
         * returns true and sets isInit. If accessibility is then turned off, calls keep returning
         * true until resetTalkBackStatus runs.
         */
        public final boolean isTalkBackEnabled(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (!isInited()) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

                Boolean enabled = accessibilityManager != null ? accessibilityManager.isEnabled() : null;
                // If getSystemService returned null, enabled is null and this check throws before
                // the flag or isInit change.
                Intrinsics.checkNotNull(enabled);
                TalkBackManager.isTalkBackEnabled = enabled;
                setInit(true);
            }
            return TalkBackManager.isTalkBackEnabled;
        }


        /**
         * Only clears isInit; the old flag value stays stored until the next isTalkBackEnabled
         * call overwrites it.
         */
        public final void resetTalkBackStatus() {
            Timber.d("reset talkback status current class");
            setInit(false);
        }

        /**
         * Setting null is rejected by the check, so these setters only store enum values.
         */
        public final void setCurrentAccessibilityFocus(AccessibilityFocus accessibilityFocus) {
            Intrinsics.checkNotNullParameter(accessibilityFocus, "<set-?>");
            TalkBackManager.currentAccessibilityFocus = accessibilityFocus;
        }

        private final boolean isInited() {
            return isInit();
        }

        public final void setInit(boolean z) {
            TalkBackManager.isInit = z;
        }

        public final void setLastAccessibilityFocus(AccessibilityFocus accessibilityFocus) {
            Intrinsics.checkNotNullParameter(accessibilityFocus, "<set-?>");
            TalkBackManager.lastAccessibilityFocus = accessibilityFocus;
        }
    }

    static {
        // Both focus fields start as RESET rather than null.
        AccessibilityFocus focus = AccessibilityFocus.RESET;
        TalkBackManager.currentAccessibilityFocus = focus;
        TalkBackManager.lastAccessibilityFocus = focus;
    }
}
