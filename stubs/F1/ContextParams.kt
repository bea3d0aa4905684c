// Stand-in for React Native's ReactInstanceManager.ReactContextInitParams as app/task/DispatchTask.kt names it.
package F1

class ContextParams(val executorFactory: Any?, val bundleLoader: Any?)
