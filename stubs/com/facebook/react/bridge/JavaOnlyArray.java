// Stand-in for React Native's JavaOnlyArray: a ReadableArray and WritableArray over a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.values.addAll(Arrays.asList(values));
    return array;
  }

  static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    // Each nested map or array becomes a plain HashMap or ArrayList here, where React Native's
    // JavaOnlyArray copies its list into the new ArrayList as it is.
    for (Object value : values) out.add(plain(value));
    return out;
  }

  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override public String toString() { return toArrayList().toString(); }
}
