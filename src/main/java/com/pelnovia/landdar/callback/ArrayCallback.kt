/*
 * Wraps a React Native Callback so it only accepts WritableArray results.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableArray

class ArrayCallback(callback: Callback) : TypedCallback<WritableArray>(callback)
