// Stand-in for React Native's ReadableArray: a JS array as native code reads it.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  String getString(int index);

  ReadableArray getArray(int index);
}
