// Stand-in for React Native's ReactInstanceManager. The JS engine is not run: creating the React context
// creates every package's native modules at once, and the tests call them as the app's JavaScript does.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;
  private String mainComponentName;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /** Creates the React context on the first start, here at once, where React Native does it on a background thread. */
  public void startReactApplication(String mainComponentName) {
    this.mainComponentName = mainComponentName;
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      context.addNativeModules(reactPackage.createNativeModules(context));
    }
    currentReactContext = context;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public List<ViewManager> createAllViewManagers(ReactApplicationContext context) {
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    return viewManagers;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (currentReactContext != null) {
      currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** The React side learns of the new configuration through its appearanceChanged event. */
  public void onConfigurationChanged(Context updatedContext, Configuration newConfig) {
    if (currentReactContext != null) {
      boolean dark = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      WritableNativeMap appearance = new WritableNativeMap();
      appearance.putString("colorScheme", dark ? "dark" : "light");
      currentReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("appearanceChanged", appearance);
    }
  }
}
