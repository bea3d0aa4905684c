// Stand-in for the Volcengine React Native binding runtime's BeanFactory (not served): it creates the implementation
// registered for an SDK handler base class, with an EventEmitter that hands the handler's events to JavaScript through
// RCTDeviceEventEmitter, as { args: [...] } under the event's name. Arrays, lists and maps go as arrays and maps;
// objects of the classes in Util.JsonAbleClass as maps of their public fields; anything else as it is.
package com.volcengine.VolcApiEngine

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.volcengine.VolcApiEngine.runtime.Util
import java.lang.reflect.Modifier

object BeanFactory {
  interface EventReceiver

  class EventEmitter(private val context: ReactContext) {
    fun sendEvent(event: String, vararg args: Any?) {
      context.getJSModule(RCTDeviceEventEmitter::class.java).emit(event, JavaOnlyMap.of("args", toJs(args)))
    }

    private fun toJs(value: Any?): Any? = when {
      value is Array<*> -> JavaOnlyArray.of(*value.map(::toJs).toTypedArray())
      value is Collection<*> -> JavaOnlyArray.of(*value.map(::toJs).toTypedArray())
      value is Map<*, *> -> JavaOnlyMap.of(*value.flatMap { listOf(it.key.toString(), toJs(it.value)) }.toTypedArray())
      value != null && value.javaClass in Util.JsonAbleClass -> JavaOnlyMap.of(
        *value.javaClass.fields.filter { !Modifier.isStatic(it.modifiers) }.flatMap { listOf(it.name, toJs(it.get(value))) }.toTypedArray()
      )
      else -> value
    }
  }

  private val implementations = HashMap<Class<*>, Class<*>>()

  @JvmStatic
  fun register(base: Class<*>, implementation: Class<*>) {
    implementations[base] = implementation
  }

  /** The registered implementation of [base], sending its events to JavaScript through [context]. */
  @JvmStatic
  fun <T> create(base: Class<T>, context: ReactContext): T =
    base.cast(implementations.getValue(base).getConstructor(EventEmitter::class.java).newInstance(EventEmitter(context)))
}
