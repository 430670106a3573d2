package com.pelnovia.landdar.callback

/**
 * Either outcome clears both handlers, so a second outcome finds none and invokes nothing.
 */
data class CallbackHolder<S, F>(
    var onSuccess: TypedCallback<S>? = null,
    var onFailure: TypedCallback<F>? = null
) {

    fun clear() {
        onFailure = null
        onSuccess = null
    }

    fun successThenClear(result: S) {
        onSuccess?.invoke(result)
        clear()
    }

    fun failureThenClear(reason: F) {
        onFailure?.invoke(reason)
        clear()
    }

}
