// Stand-in for React Native dev-support types that the library fragments (react/runtime/, app/task/) name: L_2 and a_2
// are R8's names for ReactInstanceDevHelper and the dev-support manager, DevSupportManager its exception handler.
package com.facebook.react.devsupport

interface L_2

open class a_2

interface DevSupportManager {
  fun handleException(e: Exception)
}
