/*
 * Pairs an optional success callback with an optional failure callback. Either one fires, then
 * both references are dropped, so later calls invoke nothing. List extensions fire every holder
 * the same way and then empty the list. Unit overloads let callers omit the argument.
 */
package com.pelnovia.landdar.callback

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

fun <F> CallbackHolder<Unit, F>.successThenClear() = successThenClear(Unit)

fun <S> CallbackHolder<S, Unit>.failureThenClear() = failureThenClear(Unit)

/**
 * Success callbacks run in list order. The holders are removed from the list rather than cleared
 * one by one.
 */
fun <S, F> MutableList<CallbackHolder<S, F>>.allSuccessThenClear(result: S) {
    forEach {
        it.onSuccess?.invoke(result)
    }
    clear()
}

fun <S, F> MutableList<CallbackHolder<S, F>>.allFailureThenClear(reason: F) {
    forEach {
        it.onFailure?.invoke(reason)
    }
    clear()
}

fun <F> MutableList<CallbackHolder<Unit, F>>.allSuccessThenClear() = allSuccessThenClear(Unit)

fun <S> MutableList<CallbackHolder<S, Unit>>.allFailureThenClear() = allFailureThenClear(Unit)

fun <S, F> MutableList<CallbackHolder<S, F>>.add(
    onSuccess: TypedCallback<S>? = null,
    onFailure: TypedCallback<F>? = null
) = add(CallbackHolder(onSuccess, onFailure))
