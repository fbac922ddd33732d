package com.ralsadex.tv.tclchannel.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of Activity.startActivityIfNeeded, which Robolectric leaves to a do-nothing
 * activity manager: the activity is started for a result, as Android does when the intent does not
 * resolve to the caller itself. The launcher and the tests use it in their @Config shadows.
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {
    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        realActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
