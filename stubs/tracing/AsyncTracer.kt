// Stand-in for React Native's Systrace async sections as the library fragment react/runtime/DispatchRunnable names it.
package tracing

object AsyncTracer {
  @JvmStatic fun endSection(cookie: Int, name: String) {}
}
