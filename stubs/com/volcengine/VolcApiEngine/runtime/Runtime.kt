// Stand-in for the Volcengine React Native binding runtime's Util (its list of SDK classes that go to JavaScript as
// maps of their fields) and NativeVariableManager (its getter of a native variable).
package com.volcengine.VolcApiEngine.runtime

object Util {
  @JvmField val JsonAbleClass = ArrayList<Class<*>>()
}

object NativeVariableManager {
  fun interface VariableGetter {
    fun get(args: Array<Any?>?): Any?
  }
}
