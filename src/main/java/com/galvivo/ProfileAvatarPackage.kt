/*
 * Registers ProfileAvatarModule and FeedbackMediaModule with React Native, both built from the
 * same application context, and supplies no view managers.
 */
package com.galvivo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ProfileAvatarPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    return listOf(ProfileAvatarModule(context), FeedbackMediaModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
