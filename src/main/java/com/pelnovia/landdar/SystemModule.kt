/*
 * Exposes two calls to JavaScript. One recolours the navigation bar and sets its icon style. The
 * other returns build and device details as a list of label and value pairs. Both log through the
 * shared module base before acting.
 */
package com.pelnovia.landdar

import android.graphics.Color
import android.os.Build
import android.view.View
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.pelnovia.landdar.base.LanddarModule
import com.pelnovia.landdar.callback.ArrayCallback

class SystemModule(reactContext: ReactApplicationContext) : LanddarModule(reactContext) {

    @ReactMethod
    fun setSystemColor(isDark: Boolean, colorHex: String) {
        log("setSystemColor $colorHex")
        // Below API 26 the call does nothing, since the light navigation bar flag is only
        // available from that level.
        if (Build.VERSION.SDK_INT >= 26) {
            // The change is posted to the decor view so the window is changed on the UI thread.
            // colorHex must be a string that Color.parseColor accepts, such as #RRGGBB.
            currentActivity?.window?.decorView?.post {
                currentActivity?.window?.navigationBarColor = Color.parseColor(colorHex)
                currentActivity?.window?.decorView?.systemUiVisibility = if (isDark) Int.MIN_VALUE else Int.MIN_VALUE or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
    }

    @ReactMethod
    fun getDeviceInfo(withInfo: Callback) {
        log("getDeviceInfo")
        getDeviceInfo(ArrayCallback(withInfo))
    }

    private fun getDeviceInfo(withInfo: ArrayCallback) {
        val r = WritableNativeArray()

        fun pushPair(name: String, value: String) {
            val a = WritableNativeArray()
            a.pushString(name)
            a.pushString(value)
            r.pushArray(a)
        }

        pushPair("Version Name", BuildConfig.VERSION_NAME)
        pushPair("Version Code", BuildConfig.VERSION_CODE.toString())
        pushPair("Build Type", BuildConfig.BUILD_TYPE)
        pushPair("Debug", if (BuildConfig.DEBUG) "Yes" else "No")

        // Null entries split the list into three groups: app build, device hardware and OS
        // release.
        r.pushNull()

        pushPair("Device", Build.DEVICE)
        pushPair("Brand", Build.BRAND)
        pushPair("Manufacturer", Build.MANUFACTURER)
        pushPair("Model", Build.MODEL)

        r.pushNull()

        pushPair("Release", Build.VERSION.RELEASE)
        pushPair("SDK", Build.VERSION.SDK_INT.toString())

        withInfo.invoke(r)
    }
}
