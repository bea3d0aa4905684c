// Stand-in for a React Native start-up flag that MainApplication sets (package "config"): the value is kept.
package config

object RuntimeFlags {
  @JvmStatic var enabled: Boolean = false
}
