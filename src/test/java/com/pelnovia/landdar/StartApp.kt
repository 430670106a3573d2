package com.pelnovia.landdar

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The start command (see README): starts the app as Android does. Not one of the tests. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ReactSide.start()
        val manager = ReactSide.instanceManager
        println("React app ${manager.mainComponentName}, native modules: ${ReactSide.context.nativeModules.joinToString { it.name }}")
        println("Splash screen showing: ${ShadowDialog.getLatestDialog()?.isShowing == true}")
    }
}
