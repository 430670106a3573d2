/*
 * Base wrapper that forwards one typed result to a React Native Callback. Subclasses may override
 * invoke.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback

abstract class TypedCallback<T>(private val callback: Callback) {

    open operator fun invoke(result: T) = callback.invoke(result)

}
