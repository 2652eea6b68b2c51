/*
 * Hands React Native a single TalnoTraModule built on the given application context and no view
 * managers, so JavaScript can call the module and nothing is drawn natively.
 */
package com.talnotra

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers TalnoTraModule with the React Native host. */
class TalnoTraPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TalnoTraModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
