/*
 * Supplies the app's own native modules to React Native: CounterModule, BleModule and
 * SystemModule, with no view managers. MainApplication appends it to the autolinked package list.
 */
package com.pelnovia.landdar

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.pelnovia.landdar.ble.BleModule
import com.pelnovia.landdar.counter.CounterModule

class LanddarReactPackage : ReactPackage {

    /**
     * Each call builds a fresh list and fresh module instances, each bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules = mutableListOf<NativeModule>()
        modules.add(CounterModule(reactContext))
        modules.add(BleModule(reactContext))
        modules.add(SystemModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }
}
