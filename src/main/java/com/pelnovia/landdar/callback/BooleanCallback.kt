/*
 * Wraps a React Native Callback so it only accepts Boolean results.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback

class BooleanCallback(callback: Callback) : TypedCallback<Boolean>(callback)
