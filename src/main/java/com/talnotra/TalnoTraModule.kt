/*
 * Exposes the scanner manager to JavaScript as a native module and turns each scan result into an
 * onScanResult device event whose map holds a code string. Each bridge method wraps one manager
 * call and settles its promise, and failures become rejections with a tagged message. The
 * listenerCount tracks JavaScript subscriptions. The forwarding callback is installed on the first
 * addListener and replaced by a no-op when removeListeners brings the count back to zero. When the
 * bridge is torn down, invalidate releases the receiver and the binding.
 */
package com.talnotra

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class TalnoTraModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "TalnoTra"
        private const val SCAN_RESULT_EVENT = "onScanResult"
    }

    private val scannerManager = ScannerServiceManager(reactContext)
    /**
     * Counts the subscriptions reported through addListener and removeListeners. The eventName is
     * not checked, so every event name counts.
     */
    private var listenerCount = 0

    override fun getName(): String = NAME

    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Only the first subscriber installs the callback. Later subscribers only raise the count,
        // because one callback already emits to every JavaScript listener.
        if (listenerCount == 0) {
            scannerManager.setOnScanResultListener { code ->
                val params = Arguments.createMap().apply {
                    putString("code", code)
                }
                sendEvent(SCAN_RESULT_EVENT, params)
            }
        }
        listenerCount += 1
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
        // For example, two addListener calls followed by removeListeners(2) give 0 and silence the
        // callback, while removeListeners(1) leaves 1 and events keep flowing.
        if (listenerCount == 0) {
            scannerManager.setOnScanResultListener { }
        }
    }

    @ReactMethod
    fun bindScannerService(promise: Promise) {
        // Resolves as soon as the bind request is accepted, before the connection completes.
        if (scannerManager.bindScannerService()) {
            promise.resolve(null)
        } else {
            promise.reject(NAME, "BIND_ERROR: Service binding failed")
        }
    }

    @ReactMethod
    fun unbindScannerService(promise: Promise) {
        scannerManager.unbindScannerService()
        promise.resolve(null)
    }

    @ReactMethod
    fun registerScanResultReceiver(promise: Promise) {
        // Only RuntimeException is caught here, whereas the unregister and model methods catch any
        // Exception.
        try {
            scannerManager.registerScanResultReceiver()
            promise.resolve(null)
        } catch (e: RuntimeException) {
            promise.reject(NAME, "LISTENER_ERROR: ${e.message}")
        }
    }

    @ReactMethod
    fun unregisterScanResultReceiver(promise: Promise) {
        try {
            scannerManager.unregisterScanResultReceiver()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(NAME, "UNLISTENER_ERROR: ${e.message}")
        }
    }

    @ReactMethod
    fun getScannerModel(promise: Promise) {
        try {
            // Resolves the model integer directly. A missing connection becomes a MODEL_ERROR
            // rejection carrying the IllegalStateException message.
            promise.resolve(scannerManager.getScannerModel())
        } catch (e: Exception) {
            promise.reject(NAME, "MODEL_ERROR: ${e.message}")
        }
    }

    override fun invalidate() {
        super.invalidate()
        // Removes the receiver before unbinding. Both calls do nothing if their setup never
        // happened, so teardown also works after a partial setup.
        scannerManager.unregisterScanResultReceiver()
        scannerManager.unbindScannerService()
        Log.d(NAME, "React context destroyed, unregistering receiver")
    }
}
