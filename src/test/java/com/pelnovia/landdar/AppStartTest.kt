/*
 * Starts MainActivity under Robolectric through ReactSide and checks what startup yields: a
 * showing splash dialog, the React app named LanddarApp with its native modules, and a night-mode
 * configuration change reaching the JS side. ReactSide finds the instance manager through the
 * application, so each test calls ReactSide.start first, before reading the React context or a
 * module. Modules are then called directly, as the app's JavaScript would call them.
 */
package com.pelnovia.landdar

import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.devio.rn.splashscreen.SplashScreenModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsSplashAndStartsReactAppWhichSeesConfigurationChanges() {
        val controller = ReactSide.start()

        val splash = ShadowDialog.getLatestDialog()
        assertTrue(splash.isShowing)
        val launchScreen = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(0xFF1B5E20.toInt(), (launchScreen.background as ColorDrawable).color)
        assertEquals("LanddarApp", ReactSide.instanceManager.mainComponentName)

        // The listener must be added before the change, since an event goes only to listeners
        // already registered; calls.single() then demands exactly one appearance event.
        val appearance = ReactSide.listen("appearanceChanged")
        val night = Configuration(controller.get().resources.configuration)
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES
        controller.configurationChange(night)
        assertEquals("dark", (appearance.calls.single()[0] as ReadableMap).getString("colorScheme"))
    }

    @Test
    fun reactSideFindsTheModulesAndNoViewManagers() {
        ReactSide.start()

        assertEquals(
            listOf("SplashScreen", "CounterModule", "BleModule", "SystemModule"),
            ReactSide.context.nativeModules.map { it.name },
        )
        assertTrue(ReactSide.instanceManager.createAllViewManagers(ReactSide.context as ReactApplicationContext).isEmpty())
    }

    @Test
    fun splashModuleHideClosesTheSplash() {
        ReactSide.start()

        ReactSide.module<SplashScreenModule>().hide()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
