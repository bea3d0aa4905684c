// Stand-in for React Native's DevLoadingModule: only its showMessage lambda body (R8 named it a), which the library
// fragment app/task/DispatchTask.kt calls. No job runs it.
package com.facebook.react.modules.devloading

class DevLoadingModule {
  companion object {
    @JvmStatic fun a(module: DevLoadingModule?, message: String?) {}
  }
}
