// Stand-in for the Sunmi scanner service's AIDL interface, which no registry serves: only the members that ScannerServiceManager calls.
package com.sunmi.scanner

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/**
 * Exposes the scanner model over Binder: Stub answers its one transaction by writing scannerModel
 * to the reply, and asInterface returns the local object or a Proxy that sends that transaction
 * remotely.
 */
interface IScanInterface : IInterface {

    @get:Throws(RemoteException::class)
    val scannerModel: Int

    abstract class Stub : Binder(), IScanInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TRANSACTION_GET_SCANNER_MODEL) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            reply?.writeNoException()
            reply?.writeInt(scannerModel)
            return true
        }

        /** Calls a service in another process through its binder. */
        private class Proxy(private val remote: IBinder) : IScanInterface {
            override fun asBinder(): IBinder = remote

            override val scannerModel: Int
                get() {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(DESCRIPTOR)
                        remote.transact(TRANSACTION_GET_SCANNER_MODEL, data, reply, 0)
                        reply.readException()
                        return reply.readInt()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
        }

        companion object {
            const val DESCRIPTOR = "com.sunmi.scanner.IScanInterface"
            private const val TRANSACTION_GET_SCANNER_MODEL = IBinder.FIRST_CALL_TRANSACTION

            fun asInterface(obj: IBinder?): IScanInterface? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? IScanInterface ?: Proxy(obj)
            }
        }
    }
}
