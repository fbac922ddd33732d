/*
 * Timber debug tree that lets through only INFO and higher priorities and prefixes each tag with a
 * flavor label picked once at class load. Timber checks isLoggable before log, so lower priorities
 * never reach the prefixing step.
 */
package com.ralsadex.tv.tclchannel;

import timber.log.Timber;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DebugLoggingTree extends Timber.DebugTree {
    public static final Companion Companion = new Companion(null);
    private static final String TAG;

    @Override
    public boolean isLoggable(String tag, int priority) {
        // only priorities above DEBUG are logged
        return priority > 3;
    }

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        Intrinsics.checkNotNullParameter(message, "message");
        super.log(priority, TAG + tag, message, t);
    }

    static {
        // IS_LITE is a constant false, so the prefix is always "Exampletv+.".
        TAG = FlavorConstants.Companion.getIS_LITE() ? "ExampleLite." : "Exampletv+.";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
