// Stand-in for React Native's DefaultReactNativeHost (package "defaults"): a ReactNativeHost that keeps the
// architecture settings the application gives it and makes its ReactHost (toCyviRix, as the code names it).
package defaults

import android.app.Application
import android.content.Context
import react.ReactHost
import react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean = false
  protected open val isHermesEnabled: Boolean? = true
  private var host: ReactHost? = null

  fun toCyviRix(context: Context, jsRuntimeFactory: Any?): ReactHost =
    host ?: object : ReactHost {}.also { host = it }
}
