/*
 * Sets up the React Native host and keeps a weak static handle to the application so other code
 * can fetch a Context. onCreate stores that handle first, so getContext works only after onCreate
 * has run.
 */
package com.pelnovia.landdar

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader
import java.lang.ref.WeakReference

class MainApplication : Application(), ReactApplication {

    object RequestCode {
        const val ENABLE_BLUETOOTH = 1
    }

    private val reactNativeHost: ReactNativeHost =
            object : ReactNativeHost(this) {
                override fun getUseDeveloperSupport(): Boolean {
                    // With developer support off, the host loads the bundled JavaScript rather
                    // than fetching it from a development server.
                    return false
                }

                override fun getPackages(): List<ReactPackage> {
                    val packages = PackageList(this).packages
                    packages += LanddarReactPackage()
                    return packages
                }

                override fun getJSMainModuleName(): String = "index"
            }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun onCreate() {
        super.onCreate()
        instance = WeakReference(this)
        SoLoader.init(this, false)
        initializeFlipper(this, reactNativeHost.reactInstanceManager)
    }

    companion object {
        private lateinit var instance: WeakReference<MainApplication>

        /**
         * Throws if called before onCreate has set instance, or after the application has been
         * collected.
         */
        fun getContext(): Context = instance.get()!!.applicationContext

        private fun initializeFlipper(context: Context, reactInstanceManager: ReactInstanceManager) {
        }
    }
}
