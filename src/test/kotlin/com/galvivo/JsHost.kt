package com.galvivo

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as Android does: MainApplication from the manifest, then MainActivity created, started and resumed,
 * which builds every package's modules. JavaScript's side is played by the test.
 */
fun launchApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> ActivityController<MainActivity>.module(name: String): T = get().reactContext.getNativeModule(name) as T

/** A promise as JavaScript holds it: settled once, with a value or an error code and message. */
class JsPromise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  val promise = PromiseImpl(
    { args -> value = args.firstOrNull(); settled = true },
    { args -> (args[0] as ReadableMap).let { code = it.getString("code"); message = it.getString("message") }; settled = true },
  )

  /** Waits until settled; returns the value, failing if it was rejected. */
  fun await(timeoutMs: Long = 5_000): Any? {
    waitFor(timeoutMs) { settled }
    assertTrue("rejected $code: $message", code == null)
    return value
  }

  /** Waits until settled; returns the error code, or null when it resolved. */
  fun awaitError(timeoutMs: Long = 5_000): String? {
    waitFor(timeoutMs) { settled }
    return code
  }
}

/** The events that modules send to JavaScript through RCTDeviceEventEmitter, as (name, payload). */
class JsEvents(context: ReactContext) {
  val all = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    context.setJsCallSink { method, args -> if (method == "emit") all += (args[0] as String) to args[1] }
  }

  fun named(name: String): List<Map<String, Any?>> = all.filter { it.first == name }.map { (it.second as ReadableMap).toHashMap() }
}

/** Runs the main looper and waits until the condition holds, failing after the timeout. */
fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (true) {
    ShadowLooper.idleMainLooper()
    if (condition()) return
    assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < deadline)
    Thread.sleep(10)
  }
}
