/*
 * Hands React Native a single ZalvaTraModule built on the given application context and no view
 * managers, so JavaScript can call the module and nothing is drawn natively.
 */
package com.zalvatra

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers ZalvaTraModule with the React Native host. */
class ZalvaTraPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ZalvaTraModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
