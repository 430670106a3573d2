/*
 * Tests SystemModule on a started MainActivity: setSystemColor must paint the window's navigation
 * bar and set the light-bar flag only for a light scheme, and getDeviceInfo must answer with the
 * app's build details and the device's Build fields. The main looper is idled before each check of
 * the window, so that any work the module posts to the main thread has run.
 */
package com.pelnovia.landdar

import android.os.Build
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemModuleTest {

    @Test
    fun setSystemColorSetsNavigationBarColourAndLightFlagOnlyWhenNotDark() {
        val window = ReactSide.start().get().window
        val system = ReactSide.module<SystemModule>()

        system.setSystemColor(false, "#123456")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0xFF123456.toInt(), window.navigationBarColor)
        // Masking with the flag gives the flag itself when it is set and 0 when it is clear, as
        // the dark case below checks.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)

        system.setSystemColor(true, "#000000")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0xFF000000.toInt(), window.navigationBarColor)
        assertEquals(0, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }

    @Test
    fun getDeviceInfoCallsBackWithRowsInGroupsSplitByNull() {
        ReactSide.start()
        val info = JsCallback()

        ReactSide.module<SystemModule>().getDeviceInfo(info)

        val rows = info.calls.single()[0] as ReadableArray
        fun row(i: Int) = rows.getArray(i).let { listOf(it.getString(0), it.getString(1)) }
        // Twelve entries: ten label and value rows plus nulls at 4 and 9, which split the rows
        // into groups of four, four and two.
        assertEquals(12, rows.size())
        assertTrue(rows.isNull(4) && rows.isNull(9))
        assertEquals(
            listOf(
                listOf("Version Name", "1.3"), listOf("Version Code", "4"), listOf("Build Type", "release"), listOf("Debug", "No"),
                listOf("Device", Build.DEVICE), listOf("Brand", Build.BRAND), listOf("Manufacturer", Build.MANUFACTURER), listOf("Model", Build.MODEL),
                listOf("Release", Build.VERSION.RELEASE), listOf("SDK", "35"),
            ),
            (0 until 12).filter { !rows.isNull(it) }.map { row(it) },
        )
    }
}
