/*
 * Bridges a React Native app to a payment terminal on the local network through the Adyen Terminal
 * Local API, exposing promise-based methods for configuration, printing, barcode scanning and a
 * keep-alive foreground service. configureTerminal must succeed first: it builds the single
 * TerminalLocalAPI instance that every other terminal method reads and rejects without. Print
 * requests enter through sendRequest, are routed by MessageCategory and then by OutputFormat, and
 * are rebuilt as typed nexo request objects. The scanner methods instead send an admin request
 * whose service identification is Base64-encoded JSON. Terminal responses go back to JavaScript as
 * Gson JSON or as the admin response's additionalResponse string.
 */
package com.zalvatra

import android.content.Intent
import android.util.Base64
import android.util.Log
import com.adyen.Client
import com.adyen.Config
import com.adyen.enums.Environment
import com.adyen.httpclient.TerminalLocalAPIHostnameVerifier
import com.adyen.model.nexo.AdminRequest
import com.adyen.model.nexo.AlignmentType
import com.adyen.model.nexo.BarcodeType
import com.adyen.model.nexo.CharacterStyleType
import com.adyen.model.nexo.DocumentQualifierType
import com.adyen.model.nexo.MessageCategoryType
import com.adyen.model.nexo.MessageClassType
import com.adyen.model.nexo.MessageHeader
import com.adyen.model.nexo.MessageType
import com.adyen.model.nexo.OutputBarcode
import com.adyen.model.nexo.OutputContent
import com.adyen.model.nexo.OutputFormatType
import com.adyen.model.nexo.OutputText
import com.adyen.model.nexo.PrintOutput
import com.adyen.model.nexo.PrintRequest
import com.adyen.model.nexo.ResponseModeType
import com.adyen.model.nexo.SaleToPOIRequest
import com.adyen.model.terminal.TerminalAPIRequest
import com.adyen.model.terminal.security.SecurityKey
import com.adyen.service.TerminalLocalAPI
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one configured terminal connection, and each successful configureTerminal call
 * replaces it; Gson is reused for every response.
 */
class ZalvaTraModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Null until configureTerminal succeeds; each terminal method checks it and rejects with
   * CONFIG_ERROR while it is null.
   */
  private var terminalLocalAPI: TerminalLocalAPI? = null
  private val gson = Gson()

  /**
   * JavaScript finds this module under NAME, so renaming the constant changes the name the app
   * must import.
   */
  override fun getName(): String {
    return NAME
  }

  /**
   * Only endpoint is required. Environment is LIVE only for a case-insensitive "LIVE", so "live"
   * selects LIVE while "prod" or a missing value selects TEST.
   */
  @ReactMethod
  fun configureTerminal(configMap: ReadableMap, promise: Promise) {
    try {
      val endpoint = configMap.getString("endpoint")
      if (endpoint == null) {
        promise.reject(CONFIG_ERROR, "Missing endpoint")
        return
      }

      val environmentInput = configMap.getString("environment") ?: "TEST"
      val environment =
        if (environmentInput.equals("LIVE", ignoreCase = true)) Environment.LIVE else Environment.TEST

      val config = Config().apply {
        setEnvironment(environment)
        setTerminalApiLocalEndpoint(endpoint)
        // resolveSSLContext throws when the certificate cannot be loaded; the catch below turns
        // that into a CONFIG_ERROR rejection.
        setSSLContext(resolveSSLContext(environment))
        setHostnameVerifier(TerminalLocalAPIHostnameVerifier(environment))
      }

      val adyenClient = Client(config)
      // Encryption is used only when all four key fields are present and non-null; if any one is
      // missing, the API is built with a null key and no error is raised.
      val securityKey = if (hasAllEncryptionFields(configMap)) buildSecurityKey(configMap) else null
      // The field is assigned only after the client and key are built, so a failure earlier in
      // this method leaves any previous instance in place.
      terminalLocalAPI = TerminalLocalAPI(adyenClient, securityKey)

      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(CONFIG_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Routes by SaleToPOIRequest.MessageHeader.MessageCategory, matched case-sensitively; a missing
   * header yields "Unsupported message category: null".
   */
  @ReactMethod
  fun sendRequest(request: ReadableMap, promise: Promise) {
    try {
      if (terminalLocalAPI == null) {
        promise.reject(CONFIG_ERROR, "Terminal not configured")
        return
      }
      val messageCategory =
        request.getMap("SaleToPOIRequest")?.getMap("MessageHeader")?.getString("MessageCategory")

      when (messageCategory) {
        "Print" -> handlePrintRequest(request, promise)
        "Payment" ->
          promise.reject(REQUEST_ERROR, "Payment requests are not supported")
        else ->
          promise.reject(
            REQUEST_ERROR,
            "Unsupported message category: $messageCategory"
          )
      }
    } catch (error: Exception) {
      promise.reject(REQUEST_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Chooses the builder from OutputContent.OutputFormat, matched exactly: "Text" or "BarCode". Any
   * other value, or a missing one, rejects with REQUEST_ERROR.
   */
  fun handlePrintRequest(request: ReadableMap, promise: Promise) {
    try {
      val outputFormat =
        request.getMap("SaleToPOIRequest")?.getMap("PrintRequest")?.getMap("PrintOutput")?.getMap("OutputContent")?.getString("OutputFormat")

      when (outputFormat) {
        "Text" -> sendPrintTextRequest(request, promise)
        "BarCode" -> sendPrintQrCodeRequest(request, promise)
        else ->
          promise.reject(
            REQUEST_ERROR,
            "Unsupported outputFormat: $outputFormat"
          )
      }
    } catch (error: Exception) {
      promise.reject(REQUEST_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Rebuilds the incoming JSON-like map as typed nexo objects instead of passing it through, so
   * only the fields read here reach the terminal.
   */
  fun sendPrintTextRequest(request: ReadableMap, promise: Promise) {
    try {
      val terminal = terminalLocalAPI
      if (terminal == null) {
        promise.reject(CONFIG_ERROR, "Terminal not configured")
        return
      }
      val messageHeader = request.getMap("SaleToPOIRequest")?.getMap("MessageHeader")
      // A missing MessageHeader is reported with the same "Missing SaleID" message as a missing
      // SaleID field.
      if (messageHeader == null) {
        promise.reject(CONFIG_ERROR, "Missing SaleID")
        return
      }
      val saleId = messageHeader.getString("SaleID")
      if (saleId == null) {
        promise.reject(CONFIG_ERROR, "Missing SaleID")
        return
      }
      val serviceId = messageHeader.getString("ServiceID")
      if (serviceId == null) {
        promise.reject(CONFIG_ERROR, "Missing ServiceID")
        return
      }
      val poiId = messageHeader.getString("POIID")
      if (poiId == null) {
        promise.reject(CONFIG_ERROR, "Missing POIID")
        return
      }

      val printOutput = request.getMap("SaleToPOIRequest")?.getMap("PrintRequest")?.getMap("PrintOutput")
      // For text, the qualifier comes from PrintOutput and defaults to "Document".
      val qualifier =
        printOutput?.getString("DocumentQualifier") ?: DEFAULT_TEXT_DOCUMENT_QUALIFIER
      val outputTextArray = printOutput?.getMap("OutputContent")?.getArray("OutputText")

      // When fromValue yields null for the given string, the document type falls back to DOCUMENT.
      val qualifierType =
        DocumentQualifierType.fromValue(qualifier) ?: DocumentQualifierType.DOCUMENT

      // Protocol version, class, category and type are fixed here; only the three identifiers come
      // from the caller.
      val header = MessageHeader().apply {
        protocolVersion = "3.0"
        messageClass = MessageClassType.DEVICE
        messageCategory = MessageCategoryType.PRINT
        messageType = MessageType.REQUEST
        saleID = saleId
        serviceID = serviceId
        setPOIID(poiId)
      }

      val outputContent = OutputContent().apply {
        outputFormat = OutputFormatType.TEXT
        val outputTexts = mutableListOf<OutputText>()
        // A missing or empty OutputText array still sends a print request, just with an empty list
        // of lines.
        if (outputTextArray != null && outputTextArray.size() > 0) {
          for (i in 0 until outputTextArray.size()) {
            // Null entries are skipped, so the printed lines can be fewer than the array size.
            val textMap = outputTextArray.getMap(i)
            if (textMap != null) {
              // A line without Text is kept and printed as an empty string.
              val text = textMap.getString("Text") ?: ""
              val outputText = OutputText().apply {
                setText(text)
                // A missing EndOfLineFlag stays unset, which the terminal reads as true.
                if (textMap.hasKey("EndOfLineFlag")) setEndOfLineFlag(textMap.getBoolean("EndOfLineFlag"))
                // Unknown style or alignment values are ignored.
                runCatching {
                  // Style and alignment sit in separate runCatching blocks, so a bad
                  // CharacterStyle does not stop Alignment from being applied.
                  textMap.getString("CharacterStyle")?.let { setCharacterStyle(CharacterStyleType.fromValue(it)) }
                }
                runCatching {
                  textMap.getString("Alignment")?.let { setAlignment(AlignmentType.fromValue(it)) }
                }
              }
              outputTexts.add(outputText)
            }
          }
        }
        outputText = outputTexts
      }

      val printOutputModel = PrintOutput().apply {
        documentQualifier = qualifierType
        // PRINT_END asks the terminal to answer once printing has ended, so the response reports
        // the finished print job.
        responseMode = ResponseModeType.PRINT_END
        this.outputContent = outputContent
      }

      val printRequest = PrintRequest().apply { this.printOutput = printOutputModel }

      val saleRequest = SaleToPOIRequest().apply {
        this.messageHeader = header
        this.printRequest = printRequest
      }

      val terminalRequest = TerminalAPIRequest().apply { saleToPOIRequest = saleRequest }
      // The request runs on the calling thread; any exception it throws is caught below and
      // rejected as REQUEST_ERROR.
      val response = terminal.request(terminalRequest)
      promise.resolve(gson.toJson(response))
    } catch (error: Exception) {
      promise.reject(REQUEST_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Builds a single QR code print; BarcodeValue is not checked, so whatever is read, including
   * null, is placed in the barcode.
   */
  fun sendPrintQrCodeRequest(request: ReadableMap, promise: Promise) {
    try {
      val terminal = terminalLocalAPI
      if (terminal == null) {
        promise.reject(CONFIG_ERROR, "Terminal not configured")
        return
      }

      val barcodeValue = request.getMap("SaleToPOIRequest")?.getMap("PrintRequest")?.getMap("PrintOutput")?.getMap("OutputContent")?.getMap("OutputBarcode")?.getString("BarcodeValue")
      Log.d(NAME, "BarcodeValue: $barcodeValue")
      val messageHeader = request.getMap("SaleToPOIRequest")?.getMap("MessageHeader")
      if (messageHeader == null) {
        promise.reject(CONFIG_ERROR, "Missing SaleID")
        return
      }
      val saleId = messageHeader.getString("SaleID")
      if (saleId == null) {
        promise.reject(CONFIG_ERROR, "Missing SaleID")
        return
      }
      val serviceId = messageHeader.getString("ServiceID")
      if (serviceId == null) {
        promise.reject(CONFIG_ERROR, "Missing ServiceID")
        return
      }
      val poiId = messageHeader.getString("POIID")
      if (poiId == null) {
        promise.reject(CONFIG_ERROR, "Missing POIID")
        return
      }
      // Unlike the text path, the qualifier is read from MessageHeader, not PrintOutput. When it
      // is absent, "CustomerReceipt" is looked up, and a null lookup falls back to
      // CUSTOMER_RECEIPT.
      val qualifierValue = messageHeader.getString("DocumentQualifier")
      val qualifierType =
        DocumentQualifierType.fromValue(qualifierValue ?: DEFAULT_QR_DOCUMENT_QUALIFIER)
          ?: DocumentQualifierType.CUSTOMER_RECEIPT

      val header = MessageHeader().apply {
        protocolVersion = "3.0"
        messageClass = MessageClassType.DEVICE
        messageCategory = MessageCategoryType.PRINT
        messageType = MessageType.REQUEST
        saleID = saleId
        serviceID = serviceId
        setPOIID(poiId)
      }

      val outputBarcode = OutputBarcode().apply {
        // The barcode type is always QRCODE; the caller cannot choose another symbology.
        barcodeType = BarcodeType.QRCODE
        this.barcodeValue = barcodeValue
      }

      val outputContent = OutputContent().apply {
        outputFormat = OutputFormatType.BAR_CODE
        this.outputBarcode = outputBarcode
      }

      val printOutput = PrintOutput().apply {
        documentQualifier = qualifierType
        responseMode = ResponseModeType.PRINT_END
        this.outputContent = outputContent
      }

      val printRequest = PrintRequest().apply { this.printOutput = printOutput }

      val saleRequest = SaleToPOIRequest().apply {
        this.messageHeader = header
        this.printRequest = printRequest
      }

      val terminalRequest = TerminalAPIRequest().apply { saleToPOIRequest = saleRequest }
      val response = terminal.request(terminalRequest)
      promise.resolve(gson.toJson(response))
    } catch (error: Exception) {
      promise.reject(REQUEST_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Runs on a new thread because the scan request waits for the terminal to answer. The
   * identifiers use lowerCamel keys (saleId, serviceId, poiId), unlike the nexo-style keys
   * sendRequest reads.
   */
  @ReactMethod
  fun activateScanner(params: ReadableMap, promise: Promise) {
    Thread {
      try {
        val terminal = terminalLocalAPI
        if (terminal == null) {
          promise.reject(CONFIG_ERROR, "Terminal not configured")
          return@Thread
        }

        // return@Thread leaves the thread's lambda after rejecting, so no request is sent without
        // all three identifiers.
        val saleId = params.getString("saleId") ?: run {
          promise.reject(CONFIG_ERROR, "Missing saleId")
          return@Thread
        }
        val serviceId = params.getString("serviceId") ?: run {
          promise.reject(CONFIG_ERROR, "Missing serviceId")
          return@Thread
        }
        val poiId = params.getString("poiId") ?: run {
          promise.reject(CONFIG_ERROR, "Missing poiId")
          return@Thread
        }

        // Adyen service identification expects base64-encoded JSON containing session/operations.
        val serviceJson = JSONObject()
          .put("Session", JSONObject()
            .put("Id", 12345)
            .put("Type", "Once"))
          .put("Operation", JSONArray()
            .put(JSONObject()
              .put("Type", "ScanBarcode")
              .put("TimeoutMs", MAX_SCAN_TIMEOUT_MS)))

        // NO_WRAP keeps the encoded value on one line with no newline characters inside the
        // service identification.
        val encodedServiceIdentification =
          Base64.encodeToString(
            serviceJson.toString().toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP
          )

        val adminRequest = AdminRequest().apply {
          serviceIdentification = encodedServiceIdentification
        }

        val header = MessageHeader().apply {
          protocolVersion = "3.0"
          messageClass = MessageClassType.SERVICE
          messageCategory = MessageCategoryType.ADMIN
          messageType = MessageType.REQUEST
          this.saleID = saleId
          this.serviceID = serviceId
          setPOIID(poiId)
        }

        val saleRequest = SaleToPOIRequest().apply {
          messageHeader = header
          this.adminRequest = adminRequest
        }

        val terminalRequest = TerminalAPIRequest().apply { saleToPOIRequest = saleRequest }
        val response = terminal.request(terminalRequest)
        // If the terminal's reply lacks any level of this chain, the resulting exception is caught
        // below and reported as REQUEST_ERROR.
        val additionalResponse = response.saleToPOIResponse.adminResponse.response.additionalResponse

        // Settles the promise on the UI queue thread rather than on the worker thread.
        reactApplicationContext.runOnUiQueueThread {
          promise.resolve(additionalResponse)
        }
      } catch (error: Exception) {
        // The message is taken before switching threads, so the posted lambda only captures
        // finished values.
        val message = error.message ?: error.javaClass.simpleName
        reactApplicationContext.runOnUiQueueThread {
          promise.reject(REQUEST_ERROR, message, error)
        }
      }
    }.start()
  }

  /**
   * Unlike activateScanner, this runs on the calling thread. It sends a session of Type "End" with
   * the same Id that activateScanner opens, and no Operation list.
   */
  @ReactMethod
  fun cancelScanning(params: ReadableMap, promise: Promise) {
    try {
      val terminal = terminalLocalAPI
      if (terminal == null) {
        promise.reject(CONFIG_ERROR, "Terminal not configured")
        return
      }

      val saleId = params.getString("saleId") ?: run {
        promise.reject(CONFIG_ERROR, "Missing saleId")
        return
      }
      val serviceId = params.getString("serviceId") ?: run {
        promise.reject(CONFIG_ERROR, "Missing serviceId")
        return
      }
      val poiId = params.getString("poiId") ?: run {
        promise.reject(CONFIG_ERROR, "Missing poiId")
        return
      }

      val serviceJson = JSONObject()
        .put("Session", JSONObject()
          .put("Id", 12345)
          .put("Type", "End"))

      val encodedServiceIdentification =
        Base64.encodeToString(
          serviceJson.toString().toByteArray(StandardCharsets.UTF_8),
          Base64.NO_WRAP
        )

      val adminRequest = AdminRequest().apply {
        serviceIdentification = encodedServiceIdentification
      }

      val header = MessageHeader().apply {
        protocolVersion = "3.0"
        messageClass = MessageClassType.SERVICE
        messageCategory = MessageCategoryType.ADMIN
        messageType = MessageType.REQUEST
        this.saleID = saleId
        this.serviceID = serviceId
        setPOIID(poiId)
      }

      val saleRequest = SaleToPOIRequest().apply {
        messageHeader = header
        this.adminRequest = adminRequest
      }

      val terminalRequest = TerminalAPIRequest().apply { saleToPOIRequest = saleRequest }
      val response = terminal.request(terminalRequest)
      promise.resolve(response.saleToPOIResponse.adminResponse.response.additionalResponse)
    } catch (error: Exception) {
      promise.reject(REQUEST_ERROR, error.message ?: error.javaClass.simpleName, error)
    }
  }

  /**
   * Starts KeepAliveService; success only means the start call returned without throwing.
   */
  @ReactMethod
  fun startForegroundService(promise: Promise) {
    try {
      reactApplicationContext.startForegroundService(
        Intent(reactApplicationContext, KeepAliveService::class.java)
      )
      promise.resolve(null)
    } catch (error: Exception) {
      // Uses its own error code; error.message is passed as-is and may be null.
      promise.reject("START_FOREGROUND_SERVICE_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun stopForegroundService(promise: Promise) {
    try {
      reactApplicationContext.stopService(
        Intent(reactApplicationContext, KeepAliveService::class.java)
      )
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("STOP_FOREGROUND_SERVICE_ERROR", error.message, error)
    }
  }

  /**
   * TEST and LIVE each need their own bundled root certificate. Any other environment gets a null
   * SSLContext in the Config.
   */
  private fun resolveSSLContext(environment: Environment): SSLContext? {
    return when (environment) {
      Environment.TEST -> loadCertificateFromRawResource(TEST_CERT_RESOURCE_ID)
        ?: throw IllegalStateException("Adyen root certificate missing for TEST environment")
      Environment.LIVE -> loadCertificateFromRawResource(LIVE_CERT_RESOURCE_ID)
        ?: throw IllegalStateException("Adyen root certificate missing for LIVE environment")
      else -> null
    }
  }

  /**
   * Builds a TLS context that trusts only the one root certificate read from the raw resource. Any
   * failure is rethrown with the resource id in the message.
   */
  private fun loadCertificateFromRawResource(resourceId: Int): SSLContext? {
    return try {
      val certificateFactory = CertificateFactory.getInstance("X.509")
      reactApplicationContext.resources.openRawResource(resourceId).use { inputStream ->
        val adyenRoot = certificateFactory.generateCertificate(BufferedInputStream(inputStream))

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
          // Loading with null initialises an empty key store, which must happen before
          // setCertificateEntry can add the root certificate.
          load(null, null)
          setCertificateEntry("adyenRootCertificate", adyenRoot)
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm()
        ).apply { init(keyStore) }

        // A null key-manager argument means no client certificate is presented; the trust managers
        // come from the single-entry key store.
        SSLContext.getInstance("TLS").apply {
          init(null, trustManagerFactory.trustManagers, SecureRandom())
        }
      }
    } catch (error: Exception) {
      throw RuntimeException(
        "Failed to load Adyen certificate from resource $resourceId: ${error.message}",
        error
      )
    }
  }

  /**
   * A key must be present and not null; for example, a map whose passphrase is null returns false,
   * so no SecurityKey is built.
   */
  private fun hasAllEncryptionFields(configMap: ReadableMap): Boolean {
    val requiredKeys = listOf("keyVersion", "adyenCryptoVersion", "keyIdentifier", "passphrase")
    return requiredKeys.all { key -> configMap.hasKey(key) && !configMap.isNull(key) }
  }

  /**
   * getInt throws when a version field is not a number; configureTerminal's catch turns that into
   * a CONFIG_ERROR rejection.
   */
  private fun buildSecurityKey(configMap: ReadableMap): SecurityKey {
    return SecurityKey().apply {
      keyVersion = configMap.getInt("keyVersion")
      adyenCryptoVersion = configMap.getInt("adyenCryptoVersion")
      keyIdentifier = configMap.getString("keyIdentifier")
      passphrase = configMap.getString("passphrase")
    }
  }

  /**
   * The two error codes let JavaScript tell setup problems (CONFIG_ERROR) apart from failures
   * while building or sending a request (REQUEST_ERROR).
   */
  companion object {
    const val NAME = "ZalvaTra"
    private const val CONFIG_ERROR = "ADYEN_LOCAL_CONFIG_ERROR"
    private const val REQUEST_ERROR = "ADYEN_LOCAL_REQUEST_ERROR"
    private const val DEFAULT_TEXT_DOCUMENT_QUALIFIER = "Document"
    private const val DEFAULT_QR_DOCUMENT_QUALIFIER = "CustomerReceipt"
    private const val DEFAULT_PRINT_MESSAGE = "PRINTER IS READY!"
    private const val DEFAULT_SCAN_TIMEOUT_MS = 10_000
    private const val MAX_SCAN_TIMEOUT_MS = 30_000

    /**
     * Raw resource ids of the bundled root certificates that resolveSSLContext picks between for
     * TEST and LIVE.
     */
    private val TEST_CERT_RESOURCE_ID = R.raw.adyen_terminalfleet_test
    private val LIVE_CERT_RESOURCE_ID = R.raw.adyen_terminalfleet_live
  }
}
