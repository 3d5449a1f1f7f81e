/* Stand-in for React Native, which cannot run here: only what the schema module and its package call. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  ReadableMapKeySetIterator keySetIterator();

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
