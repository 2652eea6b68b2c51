package com.zalvatra

import com.adyen.model.nexo.AlignmentType
import com.adyen.model.nexo.CharacterStyleType
import com.adyen.model.nexo.DocumentQualifierType
import com.adyen.model.terminal.security.SecurityKey
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import host.promise
import host.reactContext
import host.rejected
import host.resolved
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInTerminal

@RunWith(RobolectricTestRunner::class)
class ZalvaTraModuleTest {

  /**
   * The terminal decrypts with this key, and configure passes the same identifier, passphrase and
   * versions. errorPaths changes only the passphrase to make decryption fail.
   */
  private val key = SecurityKey().apply {
    keyVersion = 1
    adyenCryptoVersion = 1
    keyIdentifier = "standin-key"
    passphrase = "standin-passphrase"
  }
  private lateinit var terminal: StandInTerminal
  private lateinit var module: ZalvaTraModule

  @Before
  fun start() {
    // A new terminal is made per test and closed afterwards, because each one binds the same port
    // when it is created.
    terminal = StandInTerminal(key)
    module = ZalvaTraPackage().createNativeModules(reactContext()).single() as ZalvaTraModule
  }

  @After
  fun stop() = terminal.close()

  /** Configures the module for the stand-in terminal, with the changed fields; a null value leaves a field out. */
  private fun configure(vararg changes: Pair<String, String?>): List<Any?> {
    val config = mutableMapOf<String, Any?>(
      "endpoint" to "https://127.0.0.1", "environment" to "TEST", "keyVersion" to 1, "adyenCryptoVersion" to 1,
      "keyIdentifier" to key.keyIdentifier, "passphrase" to key.passphrase
    )
    // A null override removes the key, so configure("endpoint" to null) sends a config with no
    // endpoint. Any other value replaces or adds.
    changes.forEach { (name, value) -> if (value == null) config.remove(name) else config[name] = value }
    val promise = promise()
    module.configureTerminal(javaOnlyMap(config), promise)
    // resolved is tried first. If the promise was rejected, its assertion throws, runCatching
    // catches it, and rejected returns the code and message. Success gives [null] for a void
    // resolve.
    return runCatching { listOf(promise.resolved()) }.getOrElse { promise.rejected() }
  }

  private fun javaOnlyMap(fields: Map<String, Any?>) =
    JavaOnlyMap.of(*fields.flatMap { (name, value) -> listOf(name, value) }.toTypedArray())

  private fun header(vararg fields: Any?) = JavaOnlyMap.of(
    "MessageCategory", "Print", "SaleID", "pos-1", "ServiceID", "svc-1", "POIID", "V400m-123456789", *fields
  )

  private fun request(header: JavaOnlyMap, content: JavaOnlyMap) = JavaOnlyMap.of(
    "SaleToPOIRequest", JavaOnlyMap.of(
      "MessageHeader", header,
      "PrintRequest", JavaOnlyMap.of("PrintOutput", JavaOnlyMap.of("OutputContent", content))
    )
  )

  /**
   * Only the first line sets style and alignment. The test below still sees end-of-line true on
   * the second line, so the module supplies that default.
   */
  private val textContent = JavaOnlyMap.of(
    "OutputFormat", "Text", "OutputText", JavaOnlyArray.of(
      JavaOnlyMap.of("Text", "TOTAL 12.50", "EndOfLineFlag", true, "CharacterStyle", "Bold", "Alignment", "Centred"),
      JavaOnlyMap.of("Text", "Thank you")
    )
  )

  private fun send(request: JavaOnlyMap) = promise().also { module.sendRequest(request, it) }

  private val scanParams = JavaOnlyMap.of("saleId", "pos-1", "serviceId", "scan-1", "poiId", "V400m-123456789")

  @Test
  fun configureThenPrintTwoTextLines() {
    assertEquals(listOf(null), configure())
    val response = send(request(header(), textContent)).resolved() as String
    // The resolve value is the terminal's response as a JSON string. Passing it as the assertion
    // message shows the whole response on failure.
    assertTrue(response, response.contains("\"Result\":\"Success\""))

    val output = terminal.printed.single()
    // No DocumentQualifier was sent, so DOCUMENT is what the module fills in.
    assertEquals(DocumentQualifierType.DOCUMENT, output.documentQualifier)
    val lines = output.outputContent.outputText
    assertEquals(listOf("TOTAL 12.50", "Thank you"), lines.map { it.text })
    assertEquals(listOf(true, true), lines.map { it.isEndOfLineFlag })
    assertEquals(CharacterStyleType.BOLD, lines[0].characterStyle)
    assertEquals(AlignmentType.CENTRED, lines[0].alignment)
  }

  @Test
  fun printQrCode() {
    configure()
    val content = JavaOnlyMap.of("OutputFormat", "BarCode", "OutputBarcode", JavaOnlyMap.of("BarcodeValue", "ORDER-42"))
    // CashierReceipt in the header becomes CASHIER_RECEIPT on the printed output.
    send(request(header("DocumentQualifier", "CashierReceipt"), content)).resolved()

    val output = terminal.printed.single()
    assertEquals("ORDER-42", output.outputContent.outputBarcode.barcodeValue)
    assertEquals(DocumentQualifierType.CASHIER_RECEIPT, output.documentQualifier)
  }

  @Test
  fun activateScannerResolvesTheScannedBarcode() {
    configure()
    // The terminal returns this code once, as the additional response of a ScanBarcode session,
    // and then clears it.
    terminal.barcodeShown = "4006381333931"
    val promise = promise()
    module.activateScanner(scanParams, promise)
    assertEquals("4006381333931", promise.resolved())
  }

  @Test
  fun cancelScanningEndsTheSameSession() {
    configure()
    terminal.barcodeShown = "123"
    promise().also { module.activateScanner(scanParams, it) }.resolved()
    promise().also { module.cancelScanning(scanParams, it) }.resolved()

    val (opened, ended) = terminal.adminSessions.map { it.getJSONObject("Session") }
    assertEquals(listOf("Once", "End"), listOf(opened.getString("Type"), ended.getString("Type")))
    // Cancel must end the session that activate opened, so both calls must agree on the same Id.
    assertEquals(opened.getInt("Id"), ended.getInt("Id"))
  }

  @Test
  fun foregroundServiceStartsAndStops() {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    promise().also { module.startForegroundService(it) }.resolved()
    val started = application.nextStartedService
    assertEquals(KeepAliveService::class.java.name, started.component!!.className)
    // Robolectric only records startService, so the service is built and started by hand to check
    // that it posts a foreground notification.
    val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)

    promise().also { module.stopForegroundService(it) }.resolved()
    assertEquals(KeepAliveService::class.java.name, application.nextStoppedService.component!!.className)
  }

  @Test
  fun errorPaths() {
    val configError = "ADYEN_LOCAL_CONFIG_ERROR"
    val requestError = "ADYEN_LOCAL_REQUEST_ERROR"
    // Before configure, both terminal calls reject with the config code.
    assertEquals(listOf(configError, "Terminal not configured"), send(request(header(), textContent)).rejected())
    assertEquals(listOf(configError, "Terminal not configured"), promise().also { module.activateScanner(scanParams, it) }.rejected())
    assertEquals(listOf(configError, "Missing endpoint"), configure("endpoint" to null))

    // LIVE loads the LIVE root, which the TEST terminal's certificate doesn't chain to.
    assertEquals(listOf(null), configure("environment" to "LIVE"))
    assertEquals(requestError, send(request(header(), textContent)).rejected()[0])

    configure()
    // toHashMap gives a plain map, so minus drops one header field before the map is wrapped
    // again.
    val noSaleId = javaOnlyMap(header().toHashMap() - "SaleID")
    val noPoiId = javaOnlyMap(header().toHashMap() - "POIID")
    assertEquals(listOf(configError, "Missing SaleID"), send(request(noSaleId, textContent)).rejected())
    assertEquals(listOf(configError, "Missing POIID"), send(request(noPoiId, textContent)).rejected())
    // Payment gets its own message, separate from the generic unsupported-category message that
    // Refund gets.
    assertEquals(
      listOf(requestError, "Payment requests are not supported"),
      send(request(header("MessageCategory", "Payment"), textContent)).rejected()
    )
    assertEquals(
      listOf(requestError, "Unsupported message category: Refund"),
      send(request(header("MessageCategory", "Refund"), textContent)).rejected()
    )
    assertEquals(
      listOf(requestError, "Unsupported outputFormat: Html"),
      send(request(header(), JavaOnlyMap.of("OutputFormat", "Html"))).rejected()
    )
    // Scanner parameters use camelCase keys, unlike the header's SaleID, and a missing one is a
    // config error.
    assertEquals(
      listOf(configError, "Missing saleId"),
      promise().also { module.activateScanner(JavaOnlyMap.of("serviceId", "s", "poiId", "p"), it) }.rejected()
    )

    // The terminal now answers with the header alone and no AdminResponse, which the module
    // reports as a request error.
    terminal.answersAdminRequests = false
    assertEquals(requestError, promise().also { module.activateScanner(scanParams, it) }.rejected()[0])

    // With the wrong passphrase the terminal can't decrypt and answers 401, so nothing is printed.
    configure("passphrase" to "wrong-passphrase")
    assertEquals(requestError, send(request(header(), textContent)).rejected()[0])
    assertTrue(terminal.printed.isEmpty())
  }
}
