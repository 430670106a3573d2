/*
 * Holds a Double counter that JavaScript can set, read, increment and decrement through
 * promise-returning methods. Each change first resolves the promise with the new value, then may
 * emit a CountUpdate event. Observers are tracked only as a number that the add and remove methods
 * raise and lower, so these calls must be paired.
 */
package com.pelnovia.landdar.counter

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.pelnovia.landdar.base.LanddarModule

class CounterModule(reactContext: ReactApplicationContext) : LanddarModule(reactContext) {

    private var count = 0.0
    private var countUpdateListeners = 0

    @ReactMethod
    fun setCount(count: Double, promise: Promise) {
        this.count = count
        promise.resolve(count)
        sendCountUpdateEvent()
    }

    @ReactMethod
    fun getCount(promise: Promise) = promise.resolve(count)

    @ReactMethod
    fun increment(promise: Promise) {
        count += 1
        promise.resolve(count)
        sendCountUpdateEvent()
    }

    @ReactMethod
    fun decrement(promise: Promise) {
        count -= 1
        promise.resolve(count)
        sendCountUpdateEvent()
    }

    @ReactMethod
    fun addCountUpdateObserver() {
        countUpdateListeners++
        log("Add, listeners: $countUpdateListeners")
    }

    @ReactMethod
    fun removeCountUpdateObserver() {
        countUpdateListeners--
        log("Remove, listeners: $countUpdateListeners")
    }

    private fun sendCountUpdateEvent() {
        log("Update, listeners: $countUpdateListeners")
        // With no registered observers the event is skipped, even though the count itself has
        // already changed.
        if (countUpdateListeners > 0) sendEvent(EventName.COUNT_UPDATE, CountUpdate(count))
    }

}
