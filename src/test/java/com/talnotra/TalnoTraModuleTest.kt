/*
 * Drives TalnoTraModule through its JavaScript-facing methods under Robolectric.
 * StandInScannerService answers the bind intent, and a mocked device event emitter catches what
 * would reach JavaScript. Each promise is a Mockito mock that host.settled polls. Scans are
 * broadcasts that arrive only once the main looper is idled. The tests cover binding and reading
 * the model, forwarding scans as onScanResult events across re-registration, and the rejection and
 * teardown paths.
 */
package com.talnotra

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import host.answerScannerBind
import host.javaOnlyArguments
import host.promise
import host.reactContext
import host.rejected
import host.resolved
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.inOrder
import org.mockito.Mockito.mock
import org.mockito.Mockito.verifyNoInteractions
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInScannerService

@RunWith(RobolectricTestRunner::class)
class TalnoTraModuleTest {

  private lateinit var application: Application
  private lateinit var scanner: StandInScannerService
  private lateinit var arguments: MockedStatic<Arguments>
  /**
   * JUnit makes a new test instance per test method, so each test verifies a fresh emitter mock.
   */
  private val emitter = mock(RCTDeviceEventEmitter::class.java)
  private lateinit var module: TalnoTraModule

  @Before
  fun start() {
    application = RuntimeEnvironment.getApplication()
    scanner = StandInScannerService(application, 3)
    answerScannerBind(scanner)
    // createMap needs native code, so it is mocked statically. stop must close the mock, or the
    // next test's mockStatic fails because one is still registered on this thread.
    arguments = javaOnlyArguments()
    val context = reactContext()
    // The module reaches JavaScript through getJSModule, so answering it with emitter lets the
    // tests verify every emit.
    doReturn(emitter).`when`(context).getJSModule(RCTDeviceEventEmitter::class.java)
    module = TalnoTraPackage().createNativeModules(context).single() as TalnoTraModule
  }

  @After
  fun stop() = arguments.close()

  /**
   * Passes a fresh mock promise to a module method and returns it, for resolved or rejected to
   * wait on.
   */
  private fun call(method: (Promise) -> Unit) = promise().also(method)

  private fun scan(vararg codes: String) {
    codes.forEach(scanner::scan)
    // Robolectric delivers broadcasts through the main looper, so no receiver runs until it is
    // idled.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun bindThenModelThenUnbind() {
    call(module::bindScannerService).resolved()
    assertEquals(3, call(module::getScannerModel).resolved())
    call(module::unbindScannerService).resolved()
    // Robolectric records released connections; exactly one means unbind ran once.
    assertEquals(1, shadowOf(application).unboundServiceConnections.size)
  }

  @Test
  fun scansReachJavaScriptAsEvents() {
    // The listener is added before the receiver is registered. errorPaths shows that without a
    // listener no event is emitted.
    module.addListener("onScanResult")
    call(module::registerScanResultReceiver).resolved()
    scan("4006381333931", "QR-7")
    call(module::unregisterScanResultReceiver).resolved()
    call(module::registerScanResultReceiver).resolved()
    scan("after-re-register")

    val events = inOrder(emitter)
    events.verify(emitter).emit("onScanResult", JavaOnlyMap.of("code", "4006381333931"))
    events.verify(emitter).emit("onScanResult", JavaOnlyMap.of("code", "QR-7"))
    events.verify(emitter).emit("onScanResult", JavaOnlyMap.of("code", "after-re-register"))
    // Exactly three events in order: re-registering neither duplicates nor loses scans.
    events.verifyNoMoreInteractions()
  }

  @Test
  fun errorPaths() {
    assertEquals(
      listOf("TalnoTra", "MODEL_ERROR: Scanner service is not bound"),
      call(module::getScannerModel).rejected()
    )

    module.addListener("onScanResult")
    call(module::registerScanResultReceiver).resolved()
    // An empty code is dropped, even with a listener and a registered receiver.
    scan("")
    // Removing the one listener silences events, although the receiver stays registered.
    module.removeListeners(1)
    scan("after-remove")
    module.addListener("onScanResult")
    call(module::unregisterScanResultReceiver).resolved()
    // With a listener back but the receiver unregistered, nothing reaches the emitter either.
    scan("after-unregister")
    verifyNoInteractions(emitter)

    call(module::bindScannerService).resolved()
    call(module::registerScanResultReceiver).resolved()
    // Robolectric completes the bind asynchronously on the main looper, so idling lets the
    // connection arrive before invalidate tears down.
    shadowOf(Looper.getMainLooper()).idle()
    module.invalidate()
    assertTrue(shadowOf(application).registeredReceivers.isEmpty())
    assertEquals(1, shadowOf(application).unboundServiceConnections.size)

    // Robolectric makes bindService return false for an unbindable action, which the module
    // rejects as BIND_ERROR.
    shadowOf(application).declareActionUnbindable("com.sunmi.scanner.IScanInterface")
    assertEquals(listOf("TalnoTra", "BIND_ERROR: Service binding failed"), call(module::bindScannerService).rejected())
  }
}
