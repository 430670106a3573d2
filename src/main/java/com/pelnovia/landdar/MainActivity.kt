/*
 * Hosts the React Native root component, shows the splash screen at startup and passes
 * configuration changes on to the React instance manager.
 */
package com.pelnovia.landdar

import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this)
        super.onCreate(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        reactInstanceManager.onConfigurationChanged(this, newConfig)
    }

    override fun getMainComponentName(): String {
        // Must match the name the JavaScript bundle registers its root component under.
        return "LanddarApp"
    }
}
