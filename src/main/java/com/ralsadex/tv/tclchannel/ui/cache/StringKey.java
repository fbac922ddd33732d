/*
 * Lets an object supply its own string key through getCacheKey.
 */
package com.ralsadex.tv.tclchannel.ui.cache;

public interface StringKey {
    String getCacheKey();
}
