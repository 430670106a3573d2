/*
 * Accepts Int or Float results by widening them to Double, so 3 arrives as 3.0.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback

class NumberCallback(callback: Callback) : TypedCallback<Double>(callback) {

    operator fun invoke(result: Int) = invoke(result.toDouble())

    operator fun invoke(result: Float) = invoke(result.toDouble())

}
