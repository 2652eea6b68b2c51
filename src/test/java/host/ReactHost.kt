package host

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.mockito.Mockito.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.spy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the React Native host: a React context whose UI queue thread is the main looper, with no JS instance. */
fun reactContext(): BridgeReactContext =
  spy(BridgeReactContext(RuntimeEnvironment.getApplication())).also { context ->
    doAnswer { Handler(Looper.getMainLooper()).post(it.getArgument(0)) }
      .`when`(context).runOnUiQueueThread(any())
  }

/** A promise as JavaScript hands it in; it records how it is settled. */
fun promise(): Promise = mock(Promise::class.java)

/** Runs the main looper until the promise is settled, then returns the method called and its arguments. */
fun Promise.settled(): List<Any?> {
  repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    mockingDetails(this).invocations.firstOrNull()?.let { return listOf(it.method.name) + it.arguments }
    Thread.sleep(10)
  }
  throw AssertionError("the promise was never settled")
}

fun Promise.resolved(): Any? = settled().let {
  assertEquals("resolve, not $it", "resolve", it[0])
  it[1]
}

/** Returns the reject's code and message. */
fun Promise.rejected(): List<Any?> = settled().let {
  assertEquals("reject, not $it", "reject", it[0])
  it.subList(1, 3)
}
