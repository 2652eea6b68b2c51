// Stand-in for an Adyen payment terminal (a device, not rebuilt): an HTTPS server on 127.0.0.1:8443 at /nexo/ that
// answers the Terminal API as a terminal would, for the tests and the example.
package standin

import com.adyen.model.nexo.AdminResponse
import com.adyen.model.nexo.MessageHeader
import com.adyen.model.nexo.MessageType
import com.adyen.model.nexo.PrintOutput
import com.adyen.model.nexo.PrintResponse
import com.adyen.model.nexo.Response
import com.adyen.model.nexo.ResultType
import com.adyen.model.nexo.SaleToPOIResponse
import com.adyen.model.terminal.TerminalAPIRequest
import com.adyen.model.terminal.TerminalAPIResponse
import com.adyen.model.terminal.TerminalAPISecuredRequest
import com.adyen.model.terminal.TerminalAPISecuredResponse
import com.adyen.model.terminal.security.SecurityKey
import com.adyen.terminal.security.NexoCrypto
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Serves until [close]. It decrypts each request with [securityKey] and answers encrypted with it; a request it can't
 * decrypt is refused with HTTP 401. It keeps what it printed and the admin sessions it opened, for a caller to read.
 */
class StandInTerminal(private val securityKey: SecurityKey) : AutoCloseable {

  /** Each PrintOutput it printed: text lines with their styles and alignment, or a barcode, and the qualifier. */
  val printed = CopyOnWriteArrayList<PrintOutput>()

  /** The decoded ServiceIdentification of each AdminRequest. */
  val adminSessions = CopyOnWriteArrayList<JSONObject>()

  /** The barcode held in front of its scanner; the next ScanBarcode operation reads it. */
  @Volatile var barcodeShown: String? = null

  /** When false, it answers an AdminRequest with the message header alone, with no AdminResponse. */
  @Volatile var answersAdminRequests = true

  private val gson = TerminalAPIGsonBuilder.create()
  private val crypto = NexoCrypto(securityKey)
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 8443), 0)

  init {
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream("stubs/terminal.p12").use { keyStore.load(it, PASSWORD) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keyStore, PASSWORD) }.keyManagers
    server.httpsConfigurator =
      HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
    server.createContext("/nexo/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val answer = runCatching { answer(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
    if (answer == null) {
      exchange.sendResponseHeaders(401, -1)
      return
    }
    val bytes = answer.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun answer(body: String): String {
    val secured = gson.fromJson(body, TerminalAPISecuredRequest::class.java).saleToPOIRequest
    check(secured.securityTrailer.keyIdentifier == securityKey.keyIdentifier) { "unknown key" }
    val request =
      gson.fromJson(crypto.decrypt(secured), TerminalAPIRequest::class.java).saleToPOIRequest
    val header = request.messageHeader
    val responseHeader = MessageHeader().apply {
      protocolVersion = header.protocolVersion
      messageClass = header.messageClass
      messageCategory = header.messageCategory
      messageType = MessageType.RESPONSE
      saleID = header.saleID
      serviceID = header.serviceID
      setPOIID(header.poiid)
    }
    val response = SaleToPOIResponse().apply { messageHeader = responseHeader }
    if (request.printRequest != null) {
      val output = request.printRequest.printOutput
      printed.add(output)
      response.printResponse = PrintResponse().apply {
        this.response = Response().apply { result = ResultType.SUCCESS }
        documentQualifier = output.documentQualifier
      }
    } else if (answersAdminRequests) {
      val identification = JSONObject(
        Base64.getDecoder().decode(request.adminRequest.serviceIdentification).decodeToString()
      )
      adminSessions.add(identification)
      val scanning = identification.getJSONObject("Session").getString("Type") == "Once" &&
        identification.optJSONArray("Operation")?.getJSONObject(0)?.getString("Type") == "ScanBarcode"
      val code = if (scanning) barcodeShown.also { barcodeShown = null } else null
      response.adminResponse = AdminResponse().apply {
        this.response = Response().apply {
          result = if (scanning && code == null) ResultType.FAILURE else ResultType.SUCCESS
          additionalResponse = code
        }
      }
    }
    val json = gson.toJson(TerminalAPIResponse().apply { saleToPOIResponse = response })
    return gson.toJson(
      TerminalAPISecuredResponse().apply { saleToPOIResponse = crypto.encrypt(json, responseHeader) }
    )
  }

  private companion object {
    val PASSWORD = "standin".toCharArray()
  }
}
