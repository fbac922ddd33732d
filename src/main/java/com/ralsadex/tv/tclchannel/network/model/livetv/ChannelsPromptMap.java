/*
 * Wraps a raw HashMap so that it reads as a map from String keys to PromptResp values. Each
 * Object-typed override first checks the argument's type and returns a not-found answer when the
 * type is wrong. Otherwise it hands off to a typed overload that calls the HashMap implementation.
 * The view and size methods go through getEntries, getKeys, getValues and getSize, which call
 * super directly.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ChannelsPromptMap extends HashMap {
    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        // The cast makes the String overload the target, so this method does not call itself
        // again.
        return containsKey((String) key);
    }

    public boolean containsKey(String key) {
        return super.containsKey(key);
    }

    public boolean containsValue(PromptResp value) {
        return super.containsValue(value);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof PromptResp)) {
            return false;
        }
        return containsValue((PromptResp) value);
    }

    @Override
    public final Set<Map.Entry<String, PromptResp>> entrySet() {
        return getEntries();
    }

    public PromptResp get(String key) {
        return (PromptResp) super.get(key);
    }

    @Override
    public final Object get(Object key) {
        // For example, get(42) returns null without a lookup, which is the same answer as a
        // missing String key.
        if (!(key instanceof String)) {
            return null;
        }
        return get((String) key);
    }

    public Set<Map.Entry<String, PromptResp>> getEntries() {
        // This must be super.entrySet() and not entrySet(), because entrySet() delegates here and
        // a plain call would recurse without end.
        return super.entrySet();
    }

    public Set<String> getKeys() {
        return super.keySet();
    }

    public PromptResp getOrDefault(String key, PromptResp defaultValue) {
        return (PromptResp) super.getOrDefault(key, defaultValue);
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return getOrDefault((String) key, (PromptResp) defaultValue);
    }

    public int getSize() {
        return super.size();
    }

    public Collection<PromptResp> getValues() {
        return super.values();
    }

    @Override
    public final Set<String> keySet() {
        return getKeys();
    }

    public PromptResp remove(String key) {
        return (PromptResp) super.remove(key);
    }

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return remove((String) key);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        // Both arguments must pass their type checks before anything is removed; a wrong type for
        // either one leaves the map unchanged and returns false.
        if (!(value instanceof PromptResp)) {
            return false;
        }
        return remove((String) key, (PromptResp) value);
    }

    public boolean remove(String key, PromptResp value) {
        return super.remove(key, value);
    }

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public final Collection<PromptResp> values() {
        return getValues();
    }
}
