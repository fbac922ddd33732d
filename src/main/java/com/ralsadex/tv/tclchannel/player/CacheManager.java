/*
 * String-keyed cache of StringKey values in a ConcurrentHashMap, so threads can read and write it
 * concurrently; ChannelCache is one shared instance holding Channel objects.
 */
package com.ralsadex.tv.tclchannel.player;

import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.ui.cache.StringKey;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public class CacheManager<T extends StringKey> {

    private final ConcurrentHashMap<String, T> cache = new ConcurrentHashMap<>();

    public final T getCache(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Returns null for a key that was never stored.
        return cache.get(key);
    }

    public final void putCache(String key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // Overwrites any earlier value for the key; a null key or value is rejected before the map
        // is touched.
        cache.put(key, value);
    }

    public static final class ChannelCache extends CacheManager<Channel> {
        public static final ChannelCache INSTANCE = new ChannelCache();

        private ChannelCache() {
            super();
        }
    }
}
