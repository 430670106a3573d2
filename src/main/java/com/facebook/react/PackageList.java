package com.facebook.react;

import java.util.ArrayList;
import java.util.List;
import org.devio.rn.splashscreen.SplashScreenReactPackage;

/**
 * The autolinked packages, as React Native's autolinking writes this class for the app's
 * node_modules: here react-native-splash-screen.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(List.of(new SplashScreenReactPackage()));
  }
}
