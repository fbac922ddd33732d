package com.ralsadex.tv.tclchannel.launcher;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part: a TV is not in touch mode by default (its config_defaultInTouchMode is false),
 * so views can take the focus before their window is shown, as they do on a TV. Use it with
 * {@code @Config(shadows = TvResources.class)}.
 */
@Implements(Resources.class)
public class TvResources extends ShadowResources {
    private static int touchModeId;

    @RealObject
    private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        if (touchModeId == 0) {
            touchModeId = Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");
        }
        if (id == touchModeId) {
            return false;
        }
        return reflector(ResourcesReflector.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
