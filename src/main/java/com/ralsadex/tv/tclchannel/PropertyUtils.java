/*
 * Reads Android system properties through the hidden SystemProperties.get(String, String), which
 * is found by reflection once and cached. Typed wrappers fall back to a default value.
 */
package com.ralsadex.tv.tclchannel;

import java.lang.reflect.Method;

public class PropertyUtils {
    private static volatile Method getMethod = null;

    public PropertyUtils() {
        super();
    }

    public static String get(String key, String defaultValue) {
        try {
            // android.os.SystemProperties is hidden, so its getter is looked up once by reflection
            if(PropertyUtils.getMethod == null) {
                synchronized(PropertyUtils.class) {
                    // The check is repeated inside the lock so concurrent first callers resolve
                    // the method only once, and the volatile field lets other threads see it fully
                    // set.
                    if(PropertyUtils.getMethod == null) {
                        PropertyUtils.getMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[]{String.class, String.class});
                    }
                }
            }

            defaultValue = ((String)PropertyUtils.getMethod.invoke(null, new Object[]{key, defaultValue}));
            return defaultValue;
        }
        catch(Throwable e) {
            // Any failure, in lookup or invocation, yields the caller's default.
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static float getFloat(String key, String defaultValue) {
        String value = PropertyUtils.get(key, defaultValue);
        try {
            return Float.valueOf(value).floatValue();
        }
        catch(NumberFormatException e) {
            // An unparsable property falls back to the parsed default, which itself throws if it
            // is not numeric.
            return Float.valueOf(defaultValue).floatValue();
        }
    }

    public static int getInt(String key, int defaultValue) {
        // There is no catch here, so a non-integer property value throws NumberFormatException to
        // the caller.
        return Integer.valueOf(PropertyUtils.get(key, defaultValue + "")).intValue();
    }

    public static boolean isEnable(String key, String expected, String defaultValue) {
        return PropertyUtils.get(key, defaultValue).equalsIgnoreCase(expected);
    }
}
