package com.pelnovia.landdar

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the app's JavaScript holds: the running app and its native modules, callbacks and listeners. */
object ReactSide {
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    val instanceManager: ReactInstanceManager
        get() = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager

    val context: ReactContext get() = instanceManager.currentReactContext

    inline fun <reified T : NativeModule> module(): T = context.getNativeModule(T::class.java)!!

    fun listen(eventName: String) = JsCallback().also { context.addJSEventListener(eventName, it) }
}

/** A JS function: keeps the arguments of each call. */
class JsCallback : Callback {
    val calls = mutableListOf<List<Any?>>()

    override fun invoke(vararg args: Any?) {
        calls += args.toList()
    }
}

/** A JS promise: keeps what it was resolved with. */
class JsPromise : Promise {
    var value: Any? = null

    override fun resolve(value: Any?) {
        this.value = value
    }

    override fun reject(code: String?, message: String?) {
        value = Exception("$code: $message")
    }
}
