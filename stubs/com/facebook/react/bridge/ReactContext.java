// Stand-in for React Native's ReactContext: holds the native modules, the current activity and the
// JS side's event listeners, which the device event emitter hands each event to.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
  private final Map<String, List<Callback>> jsEventListeners = new HashMap<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
      (eventName, data) -> {
        // Listeners run at once on the caller's thread; React Native instead sends the event to
        // the JS thread.
        for (Callback listener : jsEventListeners.getOrDefault(eventName, List.of())) {
          listener.invoke(data);
        }
      };
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(Collection<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
  }

  /** The modules as the JS side's NativeModules finds them, by name. */
  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules.values()) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Other JS module interfaces fail this cast, where React Native returns a proxy for each one.
    return jsInterface.cast(eventEmitter);
  }

  /** The JS side's DeviceEventEmitter.addListener(eventName, listener). */
  public void addJSEventListener(String eventName, Callback listener) {
    jsEventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
