/* Stand-in for React Native, which cannot run here: only what the schema module and its package call. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Kept in a plain Java map instead of native memory. */
public class WritableNativeMap implements ReadableMap {
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putNull(String key) {
    values.put(key, null);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
