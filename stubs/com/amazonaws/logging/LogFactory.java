// Stand-in for the AWS Android SDK (aws-android-sdk-core), which no registry serves.
// Written from the app's callers only; it talks to no AWS service.
package com.amazonaws.logging;

/** The SDK's log level switch. The stand-ins log only errors, so the level is just kept. */
public final class LogFactory {

    private static volatile Level level = Level.ERROR;

    private LogFactory() {
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public enum Level {
        ERROR
    }
}
