/*
 * Maps category keys to ChannelsPromptMap values as a HashMap subclass with typed overloads. Each
 * untyped Map override checks its argument with instanceof and only then calls the typed overload,
 * which reaches HashMap through super. The view methods route through getKeys, getValues and
 * getEntries in the same way.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CategoryPromptMap extends HashMap <String, ChannelsPromptMap> {

  public Set<String> getKeys() {
    return super.keySet();
  }

  public int getSize() {
    return super.size();
  }

  public Collection<ChannelsPromptMap> getValues() {
    return super.values();
  }

  public Set<Map.Entry<String, ChannelsPromptMap>> getEntries() {
    return super.entrySet();
  }

  public boolean containsKey(String key) {
    return super.containsKey(key);
  }

  public boolean containsValue(ChannelsPromptMap value) {
    return super.containsValue(value);
  }

  public ChannelsPromptMap get(String key) {
    return super.get(key);
  }

  public ChannelsPromptMap getOrDefault(String key, ChannelsPromptMap defaultValue) {
    return super.getOrDefault(key, defaultValue);
  }

  public ChannelsPromptMap remove(String key) {
    return super.remove(key);
  }

  public boolean remove(String key, ChannelsPromptMap value) {
    return super.remove(key, value);
  }

  // Untyped map operations delegate to the typed overloads above
  @Override
  public final boolean containsKey(Object key) {
    // A non-String key, including null, returns false even if put stored a null key, because
    // instanceof is false for null.
    if (!(key instanceof String)) {
      return false;
    }
    return containsKey((String) key);
  }

  @Override
  public final boolean containsValue(Object value) {
    if (!(value instanceof ChannelsPromptMap)) {
      return false;
    }
    return containsValue((ChannelsPromptMap) value);
  }

  @Override
  public final Set<Map.Entry<String, ChannelsPromptMap>> entrySet() {
    return getEntries();
  }

  @Override
  public final ChannelsPromptMap get(Object key) {
    // For example, get(42) or get(null) returns null without looking up the table.
    if (!(key instanceof String)) {
      return null;
    }
    return get((String) key);
  }

  @Override
  public final ChannelsPromptMap getOrDefault(Object key, ChannelsPromptMap defaultValue) {
    if (!(key instanceof String)) {
      return defaultValue;
    }
    return getOrDefault((String) key, defaultValue);
  }

  @Override
  public final Set<String> keySet() {
    return getKeys();
  }

  @Override
  public final ChannelsPromptMap remove(Object key) {
    if (!(key instanceof String)) {
      return null;
    }
    // The cast selects the remove(String) overload, which calls super.remove, so this call does
    // not recurse.
    return remove((String) key);
  }

  @Override
  public final boolean remove(Object key, Object value) {
    // Both checks must pass. A wrong key or value type leaves the map unchanged and returns false.
    if (!(key instanceof String)) {
      return false;
    }
    if (!(value instanceof ChannelsPromptMap)) {
      return false;
    }
    return remove((String) key, (ChannelsPromptMap) value);
  }

  @Override
  public final int size() {
    return getSize();
  }

  @Override
  public final Collection<ChannelsPromptMap> values() {
    return getValues();
  }
}
