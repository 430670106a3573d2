/*
 * Drives CounterModule as the JS side would: setCount, increment, decrement and getCount each
 * resolve their promise with the count, and CountUpdate events carry newCount only while an
 * observer is added. One JsPromise is reused, so each check reads the value it was last resolved
 * with.
 */
package com.pelnovia.landdar.counter

import com.facebook.react.bridge.ReadableMap
import com.pelnovia.landdar.JsPromise
import com.pelnovia.landdar.ReactSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterModuleTest {

    @Test
    fun countResolvesEachPromiseAndUpdatesGoOutOnlyWhileObserved() {
        ReactSide.start()
        val counter = ReactSide.module<CounterModule>()
        val updates = ReactSide.listen("CountUpdate")
        val promise = JsPromise()
        fun newCounts() = updates.calls.map { (it[0] as ReadableMap).getDouble("newCount") }

        counter.setCount(5.0, promise)
        assertEquals(5.0, promise.value)
        counter.addCountUpdateObserver()
        counter.increment(promise)
        assertEquals(6.0, promise.value)
        counter.decrement(promise)
        assertEquals(5.0, promise.value)
        counter.getCount(promise)
        assertEquals(5.0, promise.value)
        // getCount sends no update, so the two updates come from increment and decrement.
        assertEquals(listOf(6.0, 5.0), newCounts())

        // Removes are not floored: after two removes one add leaves the count at zero.
        counter.removeCountUpdateObserver()
        counter.removeCountUpdateObserver()
        counter.addCountUpdateObserver()
        counter.increment(promise)
        assertEquals(6.0, promise.value)
        assertEquals(listOf(6.0, 5.0), newCounts())
    }
}
