/*
 * Per-platform constants chosen once at class load from whether the device is Fire TV: store link,
 * platform labels, and dev, test and prod stream name pairs. It also keeps one mutable static,
 * startedTime, which hasNormalStarted stamps and needNormalStart checks, so a normal start is
 * asked for at most once a day on Fire TV. The getters live on Companion, and the static wrappers
 * forward to it.
 */
package com.ralsadex.tv.tclchannel;

import kotlin.collections.CollectionsKt;

import android.os.Build;

import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FlavorConstants {
    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Only Fire TV requests get a platform entry, which overwrites any existing one: exposure
         * events get "FireTV_exp" and others "FireTV". On other platforms the map is left as is.
         */
        public final void fillPlatform(Map<String, String> params, boolean exposure) {
            Intrinsics.checkNotNullParameter(params, "params");
            if(IdeoApp.Companion.getAreFiretv()) {
                params.put("platform", (exposure ? this.getFIREHOSE_PLATFORM_EXP() : this.getFIREHOSE_PLATFORM()));
            }
        }

        public final String getAPP_STORE_URL() {
            return FlavorConstants.APP_STORE_URL;
        }

        public final String getFIREHOSE_PLATFORM() {
            return FlavorConstants.FIREHOSE_PLATFORM;
        }

        public final String getFIREHOSE_PLATFORM_EXP() {
            return FlavorConstants.FIREHOSE_PLATFORM_EXP;
        }

        public final List<String> getFIREHOSE_STREAM_DEV() {
            return FlavorConstants.FIREHOSE_STREAM_DEV;
        }

        public final List<String> getFIREHOSE_STREAM_PROD() {
            return FlavorConstants.FIREHOSE_STREAM_PROD;
        }

        public final List<String> getFIREHOSE_STREAM_TEST() {
            return FlavorConstants.FIREHOSE_STREAM_TEST;
        }

        public final String getFORMAT_URL_PLATFORM() {
            return FlavorConstants.FORMAT_URL_PLATFORM;
        }

        public final boolean getIS_LITE() {
            return FlavorConstants.IS_LITE;
        }

        public final long getStartedTime() {
            return FlavorConstants.startedTime;
        }

        public final String getTYPE_TV() {
            return FlavorConstants.TYPE_TV;
        }

        /**
         * Records now as the last normal start; on other platforms it does nothing, so
         * needNormalStart keeps returning true there.
         */
        public final void hasNormalStarted() {
            if(IdeoApp.Companion.getAreFiretv()) {
                this.setStartedTime(System.currentTimeMillis());
            }
        }

        public final boolean isEnableSelfKill() {
            return FlavorConstants.isEnableSelfKill;
        }

        public final boolean needNormalStart() {
            boolean needStart = true;
            if(IdeoApp.Companion.getAreFiretv()) {
                // a normal start is needed once a day at most
                if(this.getStartedTime() >= 0 && System.currentTimeMillis() - this.getStartedTime() <= FlavorConstants.ONE_DAY) {
                    needStart = false;
                }
                else {
                    this.setStartedTime(0);
                }
            }
            return needStart;
        }

        public final void setStartedTime(long time) {
            FlavorConstants.startedTime = time;
        }
    }

    public static final String APP_STORE_URL;
    public static final Companion Companion;
    private static final List<String> FIREHOSE_STREAM_DEV;
    private static final String FIREHOSE_PLATFORM;
    /**
     * Read only by fillPlatform, which writes it on Fire TV alone.
     */
    private static final String FIREHOSE_PLATFORM_EXP = "FireTV_exp";
    private static final List<String> FIREHOSE_STREAM_PROD;
    private static final List<String> FIREHOSE_STREAM_TEST;
    private static final String FORMAT_URL_PLATFORM;
    public static final boolean IS_LITE = false;
    /**
     * One day in milliseconds: 0x5265C00 is 86,400,000.
     */
    private static final long ONE_DAY = 0x5265C00;
    public static final String TYPE_TV;
    /**
     * Holds -1 until first stamped; needNormalStart resets a stale or unset value to 0.
     */
    private static long startedTime;
    private static final boolean isEnableSelfKill;

    // Static forms of the companion's functions, for Kotlin callers.
    public static void fillPlatform(Map<String, String> params, boolean exposure) {
        Companion.fillPlatform(params, exposure);
    }

    public static void hasNormalStarted() {
        Companion.hasNormalStarted();
    }

    public static boolean isEnableSelfKill() {
        return Companion.isEnableSelfKill();
    }

    public static boolean needNormalStart() {
        return Companion.needNormalStart();
    }

    static {
        // Companion is built first. Each value after it reads the Fire TV flag once, so a later
        // change to that flag does not alter these finals.
        Companion = new Companion(null);
        IdeoApp.Companion companion = IdeoApp.Companion;
        APP_STORE_URL = (companion.getAreFiretv() ? "https%3A%2F%2Fwww.amazon.com%2FExample-Vendor-tv%2Fdp%2FYOUR_APP_ID" : "https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3DYOUR_APP_ID");
        FORMAT_URL_PLATFORM = (companion.getAreFiretv() ? "FireTV" : "GoogleTV");
        // Each list holds two stream names; on Fire TV both entries name the same stream.
        FIREHOSE_STREAM_DEV = companion.getAreFiretv() ? CollectionsKt.listOf(new String[]{"tclplus-multi-plat-stream-dev", "tclplus-multi-plat-stream-dev"}) : CollectionsKt.listOf(new String[]{"dev-tcl-channel-mobile-firehose", "dev-tcl-channel-tv-exposure-firehose"});
        FIREHOSE_STREAM_TEST = companion.getAreFiretv() ? CollectionsKt.listOf(new String[]{"tclplus-multi-plat-stream-test", "tclplus-multi-plat-stream-test"}) : CollectionsKt.listOf(new String[]{"test-tcl-channel-mobile-firehose", "prod-tcl-channel-tv-exposure-firehose"});
        FIREHOSE_STREAM_PROD = (companion.getAreFiretv() ? CollectionsKt.listOf(new String[]{"tclplus-multi-plat-stream-prod", "tclplus-multi-plat-stream-prod"}) : CollectionsKt.listOf(new String[]{"prod-tcl-channel-mobile-firehose", "prod-tcl-channel-tv-exposure-firehose"}));
        FIREHOSE_PLATFORM = (companion.getAreFiretv() ? "FireTV" : "google");
        // Self-kill is on only off Fire TV, below API level 31, and with the debug switch set.
        isEnableSelfKill = !companion.getAreFiretv() && (Build.VERSION.SDK_INT < 31) && (DebugSwitchs.Companion.debugKillSelf()) ? true : false;
        // Yields "tv" off Fire TV and "FireTV" on it.
        TYPE_TV = (!companion.getAreFiretv() ? "tv" : FIREHOSE_PLATFORM);
        startedTime = -1;
    }
}
