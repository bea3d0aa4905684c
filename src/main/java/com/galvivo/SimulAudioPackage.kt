/*
 * Registers two native modules, SimulAudioModule and SimulMediaModule, with React Native, and
 * supplies no view managers.
 */
package com.galvivo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SimulAudioPackage : ReactPackage {
    /**
     * Each call builds new module instances bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        SimulAudioModule(reactContext),
        SimulMediaModule(reactContext),
    )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
