package com.galvivo.meeting

import a2.x_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only the meeting background module and no view managers.
 */
class MeetingBackgroundPackage : x_2 {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(
    MeetingBackgroundModule(context)
  )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
