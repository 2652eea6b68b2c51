/*
 * Connects to an external scanner service through a bound AIDL interface and listens for its
 * scan-result broadcasts, passing each decoded code to a single callback. Binding and receiver
 * registration are independent of each other. Binding only enables getScannerModel, while
 * registration alone drives the callback set by setOnScanResultListener. The two boolean flags let
 * callers repeat register, unregister, bind and unbind calls without calling Android twice.
 */
package com.talnotra

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.facebook.react.bridge.ReactApplicationContext
import com.sunmi.scanner.IScanInterface

class ScannerServiceManager(private val context: ReactApplicationContext) {

    companion object {
        private const val TAG = "ScannerServiceManager"
        private const val ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        private const val DATA = "data"
    }

    private var scanInterface: IScanInterface? = null
    private var onScanResult: ((String) -> Unit)? = null
    private var isReceiverRegistered = false
    private var isServiceBound = false

    /**
     * Broadcasts with any other action, or with a null or empty data extra, are dropped. The
     * callback is read on each broadcast, so a replaced listener takes effect at once.
     */
    private val scanResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_DATA_CODE_RECEIVED) {
                val code = intent.getStringExtra(DATA)
                if (!code.isNullOrEmpty()) {
                    onScanResult?.invoke(code)
                }
            }
        }
    }

    /**
     * The interface is set only when the system reports the connection, and that report comes
     * after bindService has returned.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            scanInterface = IScanInterface.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            scanInterface = null
        }
    }

    /**
     * Returns true at once when already connected. Otherwise, true only means the bind request was
     * accepted, so getScannerModel can still throw until onServiceConnected runs.
     */
    fun bindScannerService(): Boolean {
        if (scanInterface != null) return true

        val intent = Intent().apply {
            setPackage("com.sunmi.scanner")
            action = "com.sunmi.scanner.IScanInterface"
        }
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            .also { if (it) isServiceBound = true }
    }

    fun unbindScannerService() {
        if (isServiceBound) {
            context.unbindService(serviceConnection)
            isServiceBound = false
            // Cleared here because onServiceDisconnected is not called when the client itself
            // unbinds.
            scanInterface = null
        }
    }

    fun registerScanResultReceiver() {
        if (!isReceiverRegistered) {
            val filter = IntentFilter(ACTION_DATA_CODE_RECEIVED)
            context.registerReceiver(scanResultReceiver, filter)
            isReceiverRegistered = true
        }
    }

    fun unregisterScanResultReceiver() {
        if (isReceiverRegistered) {
            context.unregisterReceiver(scanResultReceiver)
            isReceiverRegistered = false
        }
    }

    fun setOnScanResultListener(listener: (String) -> Unit) {
        onScanResult = listener
    }

    /**
     * Throws IllegalStateException while no interface is connected, and RemoteException if the
     * remote call fails.
     */
    @Throws(RemoteException::class)
    fun getScannerModel(): Int = scanInterface
        ?.scannerModel
        ?: throw IllegalStateException("Scanner service is not bound")
}
