/*
 * Converts a LanddarMappable result into a WritableMap with toMap before passing it to the
 * callback.
 */
package com.pelnovia.landdar.callback

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableMap
import com.pelnovia.landdar.base.LanddarMappable

class MappableCallback<T : LanddarMappable>(callback: Callback) : TypedCallback<WritableMap>(callback) {

    operator fun invoke(result: T) = super.invoke(result.toMap())

}
