package com.pelnovia.landdar.callback

import android.util.Log
import com.facebook.react.bridge.Callback

// Invokes the callback with no arguments instead of passing Unit
class EmptyCallback(private val callback: Callback) : TypedCallback<Unit>(callback) {

    override fun invoke(result: Unit) {
        Log.d("EmptyCallback", "Invoking with nothing instead")
        invoke()
    }

    /**
     * Calls the wrapped callback directly so that Unit is never passed as an argument.
     */
    operator fun invoke() = callback.invoke()

}
