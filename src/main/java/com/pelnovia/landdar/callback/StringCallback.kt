/*
 * Wraps a React Native Callback so it only accepts String results.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback

class StringCallback(callback: Callback) : TypedCallback<String>(callback)
