// Stand-in for React Native's WritableNativeArray: keeps what is pushed, so that the JS side reads it back.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public boolean isNull(int index) {
    return values.get(index) == null;
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public ReadableArray getArray(int index) {
    return (ReadableArray) values.get(index);
  }

  @Override
  public void pushNull() {
    values.add(null);
  }

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    values.add(array);
  }
}
