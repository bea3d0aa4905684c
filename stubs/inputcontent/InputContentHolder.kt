// Stand-in for androidx.core's InputContentInfoCompat as app/bridge/CallbackDispatcher.kt names it: the
// implementation it wraps.
package inputcontent

class InputContentHolder(val impl: Any)
