/*
 * Base for the app's native modules. It names each module after its concrete class, logs under
 * that name and sends typed events to JavaScript.
 */
package com.pelnovia.landdar.base

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelnovia.landdar.MainApplication

abstract class LanddarModule(protected val reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    protected val TAG: String = this::class.java.simpleName

    /**
     * This is read at construction, so subclasses may only be built after
     * MainApplication.onCreate.
     */
    protected val context: Context = MainApplication.getContext()

    init {
        Log.d(TAG, "init")
    }

    override fun getName(): String = TAG

    protected fun log(message: String) = Log.d(TAG, message)

    /**
     * Emits on the device event emitter. With no data, the event carries a null payload.
     */
    protected fun sendEvent(name: String, data: LanddarMappable? = null) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(name, data?.toMap())
    }
}
