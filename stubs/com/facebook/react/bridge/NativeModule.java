// Stand-in for React Native's NativeModule: a module that the React side finds under its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
