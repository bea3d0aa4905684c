// Stand-in for DefaultReactNativeHost's view manager resolver (R8-merged) as app/bridge/CallbackDispatcher.kt names it.
package v4

import nativehost.HostState

class ViewManagerFactory(index: Int, host: HostState)
