// Stand-in for the Sunmi device's scanner service (a device's service, not rebuilt): it answers IScanInterface with
// the model it was made with, and sends the device's scan broadcast for each code it scans.
package standin

import android.content.Context
import android.content.Intent
import com.sunmi.scanner.IScanInterface

class StandInScannerService(private val context: Context, override val scannerModel: Int) : IScanInterface.Stub() {

  /** Scans [code]: broadcasts it as extra `data`, as the device's service does. */
  fun scan(code: String) =
    context.sendBroadcast(Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", code))
}
