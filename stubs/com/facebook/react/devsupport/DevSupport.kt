// Stand-in for React Native dev-support types that the library fragments (react/runtime/, app/task/) name:
// ReactInstanceDevHelper, the dev-support manager under R8's name a_2, and DevSupportManager, its exception handler.
package com.facebook.react.devsupport

interface ReactInstanceDevHelper

open class a_2

interface DevSupportManager {
  fun handleException(e: Exception)
}
