// Stand-in for React Native's loader of the new architecture (package "defaults"): nothing native loads here;
// it records that the load ran.
package defaults

object ArchitectureLoader {
  var loaded: Boolean = false
    private set

  @JvmStatic fun load() {
    loaded = true
  }
}
