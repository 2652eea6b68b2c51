/*
 * Runs one session end to end in a single Robolectric test. It configures ZalvaTraModule, prints
 * two lines and scans a barcode on StandInTerminal. It then binds TalnoTraModule to
 * StandInScannerService, reads the model and forwards one broadcast scan to an emitter that
 * prints. Nothing is asserted: call prints each promise's settled method and arguments, so a
 * rejected step shows as a reject line and the run goes on. Only a promise that never settles
 * stops it, through settled's AssertionError.
 */
package example

import android.os.Looper
import com.adyen.model.terminal.security.SecurityKey
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.talnotra.TalnoTraModule
import com.talnotra.TalnoTraPackage
import com.zalvatra.ZalvaTraModule
import com.zalvatra.ZalvaTraPackage
import host.answerScannerBind
import host.javaOnlyArguments
import host.promise
import host.reactContext
import host.settled
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInScannerService
import standin.StandInTerminal

/**
 * Plays the React Native app and its JavaScript against the stand-in terminal and scanner service, and prints what
 * each promise settled with and the event that JavaScript received. Run: mvn test -Dtest=PosAppExample
 */
@RunWith(RobolectricTestRunner::class)
class PosAppExample {

  /**
   * settled waits until the module resolves or rejects, so the steps run strictly in order.
   */
  private fun call(name: String, method: (Promise) -> Unit) = println("$name -> ${promise().also(method).settled()}")

  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    val key = SecurityKey().apply {
      keyVersion = 1
      adyenCryptoVersion = 1
      keyIdentifier = "example-key"
      passphrase = "example-passphrase"
    }
    val scanner = StandInScannerService(application, 3)
    answerScannerBind(scanner)
    val context = reactContext()
    // An object expression implements the emitter, so scan events are printed rather than recorded
    // by a mock.
    doReturn(object : RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) = println("JavaScript received $eventName $data")
    }).`when`(context).getJSModule(RCTDeviceEventEmitter::class.java)
    val zalvaTra = ZalvaTraPackage().createNativeModules(context).single() as ZalvaTraModule
    val talnoTra = TalnoTraPackage().createNativeModules(context).single() as TalnoTraModule

    // use closes the server even if a step throws, freeing its port.
    StandInTerminal(key).use { terminal ->
      val config = JavaOnlyMap.of(
        "endpoint", "https://127.0.0.1", "environment", "TEST", "keyVersion", 1, "adyenCryptoVersion", 1,
        "keyIdentifier", key.keyIdentifier, "passphrase", key.passphrase
      )
      call("configureTerminal") { zalvaTra.configureTerminal(config, it) }

      val header = JavaOnlyMap.of(
        "MessageCategory", "Print", "SaleID", "pos-1", "ServiceID", "print-1", "POIID", "V400m-123456789"
      )
      val lines = JavaOnlyArray.of(
        JavaOnlyMap.of("Text", "TOTAL 12.50", "EndOfLineFlag", true, "CharacterStyle", "Bold"),
        JavaOnlyMap.of("Text", "Thank you", "EndOfLineFlag", true)
      )
      val print = JavaOnlyMap.of("SaleToPOIRequest", JavaOnlyMap.of(
        "MessageHeader", header,
        "PrintRequest", JavaOnlyMap.of("PrintOutput", JavaOnlyMap.of(
          "OutputContent", JavaOnlyMap.of("OutputFormat", "Text", "OutputText", lines)
        ))
      ))
      call("sendRequest (print two text lines)") { zalvaTra.sendRequest(print, it) }
      println("terminal printed ${terminal.printed.last().outputContent.outputText.map { it.text }}")

      // This is set before activateScanner, because the terminal reads and clears it while
      // answering the admin request.
      terminal.barcodeShown = "4006381333931"
      val scan = JavaOnlyMap.of("saleId", "pos-1", "serviceId", "scan-1", "poiId", "V400m-123456789")
      call("activateScanner") { zalvaTra.activateScanner(scan, it) }
    }

    // Binding comes first; getScannerModel rejects with MODEL_ERROR on an unbound module.
    call("bindScannerService", talnoTra::bindScannerService)
    call("getScannerModel", talnoTra::getScannerModel)
    // Arguments is mocked only around the event path, where the scan event's map is built, and use
    // closes the static mock afterwards.
    javaOnlyArguments().use {
      // Without a listener the module emits nothing, as TalnoTraModuleTest's errorPaths shows.
      talnoTra.addListener("onScanResult")
      call("registerScanResultReceiver", talnoTra::registerScanResultReceiver)
      scanner.scan("QR-7")
      // The broadcast is delivered only when the main looper is idled, which prints the
      // "JavaScript received" line.
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
