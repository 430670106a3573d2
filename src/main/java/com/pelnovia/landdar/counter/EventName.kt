/*
 * Names of the events this package sends to JavaScript.
 */
package com.pelnovia.landdar.counter

object EventName {

    const val COUNT_UPDATE = "CountUpdate"

}
