// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the code names it NewArchitectureEntryPoint in
// package "defaults"): whether the new renderer is on.
package defaults

object NewArchitectureEntryPoint {
  @JvmStatic var fabricEnabled: Boolean = false
}
