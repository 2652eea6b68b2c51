/*
 * Gives the tests a fake React Native host: a spied BridgeReactContext whose UI-queue work is
 * posted to Robolectric's main looper, and a bind answer that routes the scanner intent to a given
 * service. A static mock makes Arguments.createMap return JavaOnlyMap, and promises are Mockito
 * mocks. settled polls a promise's recorded invocations and idles the looper between tries.
 * resolved and rejected assert which way the promise went.
 */
package host

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.mockito.MockedStatic
import org.mockito.Mockito.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.spy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInScannerService

/** Plays the React Native host: a React context whose UI queue thread is the main looper, with no JS instance. */
fun reactContext(): BridgeReactContext =
  spy(BridgeReactContext(RuntimeEnvironment.getApplication())).also { context ->
    doAnswer { Handler(Looper.getMainLooper()).post(it.getArgument(0)) }
      .`when`(context).runOnUiQueueThread(any())
  }

/** The host's part of binding: the module's bind intent reaches [scanner]. */
fun answerScannerBind(scanner: StandInScannerService) =
  shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
    Intent("com.sunmi.scanner.IScanInterface").setPackage("com.sunmi.scanner"),
    ComponentName("com.sunmi.scanner", "com.sunmi.scanner.ScannerService"),
    scanner
  )

/** Arguments.createMap() needs React Native's native side: until closed, a plain JavaOnlyMap stands in. */
fun javaOnlyArguments(): MockedStatic<Arguments> = mockStatic(Arguments::class.java).apply {
  // Each createMap call gets a new JavaOnlyMap, which compares by content, so verify can match
  // emitted maps against JavaOnlyMap.of.
  `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
}

/** A promise as JavaScript hands it in; it records how it is settled. */
fun promise(): Promise = mock(Promise::class.java)

/** Runs the main looper until the promise is settled, then returns the method called and its arguments. */
fun Promise.settled(): List<Any?> {
  // Up to 1000 rounds of 10 ms, about ten seconds, give work on background threads, such as the
  // terminal's HTTPS calls, time to settle the promise.
  repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    // The first recorded call on the mock counts as its settlement. Its method name followed by
    // its arguments forms the result, e.g. [reject, code, message].
    mockingDetails(this).invocations.firstOrNull()?.let { return listOf(it.method.name) + it.arguments }
    Thread.sleep(10)
  }
  throw AssertionError("the promise was never settled")
}

fun Promise.resolved(): Any? = settled().let {
  assertEquals("resolve, not $it", "resolve", it[0])
  // Index 1 is the value passed to resolve, null for a void resolve.
  it[1]
}

/** Returns the reject's code and message. */
fun Promise.rejected(): List<Any?> = settled().let {
  assertEquals("reject, not $it", "reject", it[0])
  // Keeps indices 1 and 2, the code and message, and drops any further reject arguments.
  it.subList(1, 3)
}
