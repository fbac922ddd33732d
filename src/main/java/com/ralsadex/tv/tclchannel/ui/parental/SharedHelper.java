/*
 * Opens the private (mode 0) "parental_password" preferences file through the application context
 * when constructed, keeping both in fields.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsadex.tv.tclchannel.IdeoApp;

import kotlin.jvm.internal.Intrinsics;

public final class SharedHelper {
    private Context context;
    private SharedPreferences sp;

    public SharedHelper() {
        Context appContext = IdeoApp.Companion.getAppContext();
        this.context = appContext;
        // Throws NullPointerException if the application context is not yet available.
        Intrinsics.checkNotNull(appContext);
        this.sp = appContext.getSharedPreferences("parental_password", 0);
    }
}
