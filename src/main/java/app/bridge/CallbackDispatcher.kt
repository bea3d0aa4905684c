/*
 * Routes callbacks from the Android input, camera, permission, window-inset and React Native
 * bridge interfaces to one shared handler object, selected per interface by casting the stored
 * payload. No state is kept between calls except what is read from and written back to the
 * payload, such as the pending web permission fields and the safe-area view's state. A wrong
 * kind/payload pairing fails with ClassCastException at the cast rather than being checked in
 * advance.
 */
package app.bridge

import android.content.ClipData
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerProvider
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.fabric.FabricUIManagerProviderImpl
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerRegistry
import com.facebook.react.views.safeareaview.ReactSafeAreaView
import com.galvivo.SimulAudioModule
import com.galvivo.SimulQRScanActivity
import com.reactnativecommunity.webview.RNCWebChromeClient
import com.volcengine.VolcApiEngine.VolcApiEngine
import com.volcengine.VolcApiEngine.runtime.Spec
import com.volcengine.reactnative.vertc.VertcImpl
import capture.CaptureHolder
import defaulthost.DefaultNativeHost
import insets.InsetsUpdateTask
import listeners.ContentListener
import nativehost.HostState
import units.DisplayUnits
import urimatching.UriMatcher
import com.journeyapps.barcodescanner.camera.CameraParametersCallback
import v4.ViewManagerFactory
import viewcontent.ContentBuilder
import viewcontent.ContentBuilderImpl
import widget.InputTarget

// Shared callback object; kind selects the behaviour where several roles share a method,
// and payload is the object the callback works on.
class CallbackDispatcher(
    @JvmField val kind: Int,
    @JvmField val payload: Any,
) : InputConnectionCompat.OnCommitContentListener, CameraParametersCallback, ContentListener, UIManagerProvider, ReactModuleInfoProvider, VolcApiEngine.CallApiCallback, OnApplyWindowInsetsListener, PermissionListener {

    /**
     * Passes the camera parameters to the scan activity held in payload and returns whatever that
     * activity gives back.
     */
    override fun changeCameraParameters(parameters: Camera.Parameters): Camera.Parameters =
        (payload as SimulQRScanActivity).onCameraParametersReady(parameters)

    /**
     * The roles are reversed here: the argument is the matcher and the stored payload is the Uri
     * being tested.
     */
    override fun apply(input: Any): Boolean =
        (input as UriMatcher).matches(payload as Uri)

    /**
     * A LinkedHashMap also passes the HashMap cast, so kind 2 only narrows the expected type; any
     * payload that is not a HashMap throws.
     */
    override fun getReactModuleInfos(): Map<*, *> = when (kind) {
        2 -> payload as LinkedHashMap<*, *>
        else -> payload as HashMap<*, *>
    }

    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val target = payload as InputTarget
        val sdkInt = Build.VERSION.SDK_INT
        var extras = bundle
        // From API 25, when the lowest flag bit is set, permission must be requested before the
        // content is read; a failure refuses the content with false.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = inputContentInfo.unwrap() as Parcelable
            // The incoming bundle is copied rather than modified, so the caller's extras never
            // gain the content-info entry.
            extras = if (extras == null) {
                Bundle()
            } else {
                Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        // The content is wrapped as a single-item clip whose URI comes from the IME content
        // description.
        val data = ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri))
        val builder: ContentBuilder
        // API 31 and above use CaptureHolder; older releases fill the same source value into
        // ContentBuilderImpl fields, so both paths build equivalent content.
        if (sdkInt >= 31) {
            builder = CaptureHolder(data, 2)
        } else {
            val builderImpl = ContentBuilderImpl()
            builder = builderImpl
            builderImpl.clip = data
            builderImpl.source = 2
        }
        builder.setLinkUri(inputContentInfo.linkUri)
        builder.setExtras(extras)
        // performReceiveContent returns the part the view did not consume, so null means
        // everything was accepted and the IME gets true.
        return ViewCompat.performReceiveContent(target, builder.build()) == null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        return when (kind) {
            // Kind 4 hands the whole result to the audio module. Every other kind treats payload
            // as RNCWebChromeClient.
            4 -> (payload as SimulAudioModule).onPermissionResult(
                requestCode,
                permissions,
                grantResults,
            )
            else -> {
                // The permission fields on this client are shared with the code that requested
                // them; this handler reads them and clears each one after delivering it.
                val permissionState = payload as RNCWebChromeClient
                // Captured before any reset; a non-empty list at the end triggers another request
                // round.
                val pendingPermissions = permissionState.pendingPermissions
                permissionState.permissionRequestActive = false
                var mediaPermissionHandled = false
                // grantResults is read with the same index as permissions, so both arrays are
                // expected to have equal length.
                for (index in permissions.indices) {
                    val perm = permissions[index]
                    val isGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED
                    if (perm == "android.permission.ACCESS_FINE_LOCATION") {
                        val geolocationPermissionsCallback = permissionState.geolocationCallback
                        if (geolocationPermissionsCallback != null) {
                            val origin = permissionState.geolocationOrigin
                            // If no origin is stored the callback is kept for a later result;
                            // otherwise it is answered once and both fields are cleared.
                            if (origin != null) {
                                if (isGranted) {
                                    geolocationPermissionsCallback.invoke(origin, true, false)
                                } else {
                                    geolocationPermissionsCallback.invoke(origin, false, false)
                                }
                                permissionState.geolocationCallback = null
                                permissionState.geolocationOrigin = null
                            }
                        }
                    }
                    // Example: permissions [RECORD_AUDIO, CAMERA] with results [granted, denied]
                    // add only AUDIO_CAPTURE, yet both mark mediaPermissionHandled.
                    if (perm == "android.permission.RECORD_AUDIO") {
                        if (isGranted) {
                            val list = permissionState.grantedResources
                            if (list != null) {
                                list.add("android.webkit.resource.AUDIO_CAPTURE")
                            }
                        }
                        mediaPermissionHandled = true
                    }
                    if (perm == "android.permission.CAMERA") {
                        if (isGranted) {
                            val list2 = permissionState.grantedResources
                            if (list2 != null) {
                                list2.add("android.webkit.resource.VIDEO_CAPTURE")
                            }
                        }
                        mediaPermissionHandled = true
                    }
                    // This name is compared against the permissions array and, when granted, added
                    // to the granted list unchanged.
                    if (perm == "android.webkit.resource.PROTECTED_MEDIA_ID") {
                        if (isGranted) {
                            val list3 = permissionState.grantedResources
                            if (list3 != null) {
                                list3.add("android.webkit.resource.PROTECTED_MEDIA_ID")
                            }
                        }
                        mediaPermissionHandled = true
                    }
                }

                // The web permission request is granted only when a media permission was present
                // and a granted list exists; an empty list grants an empty array.
                if (mediaPermissionHandled) {
                    val permissionRequest = permissionState.permissionRequest
                    if (permissionRequest != null) {
                        val resources = permissionState.grantedResources
                        if (resources != null) {
                            permissionRequest.grant(resources.toTypedArray())
                            // Clearing both fields stops a later result from granting the same
                            // request twice.
                            permissionState.permissionRequest = null
                            permissionState.grantedResources = null
                        }
                    }
                }

                when {
                    // Returns false while further permissions are being requested, true once none
                    // remain.
                    pendingPermissions.isNotEmpty() -> {
                        permissionState.requestPermissions(pendingPermissions)
                        false
                    }
                    else -> true
                }
            }
        }
    }

    override fun onReturn(r: Spec.Return) {
        // Payload must be a React Native Callback; the return value is passed along with it
        // unchanged.
        VertcImpl.a(payload as Callback, r)
    }

    override fun createUIManager(context: ReactApplicationContext): UIManager {
        val reactNativeHost: HostState = payload as DefaultNativeHost
        val componentFactory = ComponentFactory()
        // Default components are registered into the factory before FabricUIManagerProviderImpl
        // receives it.
        DefaultComponentsRegistry.register(componentFactory)
        // Lazy mode resolves view managers on demand through a factory bound to the host;
        // otherwise every manager is created up front from the instance manager.
        val registry = if (reactNativeHost.getLazyViewManagersEnabled()) {
            val resolver = ViewManagerFactory(17, reactNativeHost)
            ViewManagerRegistry(resolver)
        } else {
            ViewManagerRegistry(reactNativeHost.getReactInstanceManager().getOrCreateViewManagers(context))
        }
        // The factory, already populated with the default components, and the registry are handed
        // together to the Fabric provider, which builds the UIManager for this context.
        return FabricUIManagerProviderImpl(componentFactory, 13, registry).createUIManager(context)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val insetsHolder = payload as ReactSafeAreaView
        // The mask selects which inset types are combined into one rectangle of pixel values.
        val systemInsets = insets.getInsets(135)
        val target: StateWrapper? = insetsHolder.stateWrapper
        // With a state wrapper the inset values, converted to dp, are pushed straight into the
        // view's state; without one an InsetsUpdateTask is queued on the native modules thread
        // with the same view, insets and context.
        if (target != null) {
            val state = WritableNativeMap()
            state.putDouble("left", DisplayUnits.toDp(systemInsets.left))
            state.putDouble("top", DisplayUnits.toDp(systemInsets.top))
            state.putDouble("bottom", DisplayUnits.toDp(systemInsets.bottom))
            state.putDouble("right", DisplayUnits.toDp(systemInsets.right))
            target.updateState(state)
        } else {
            val reactContext: ThemedReactContext = insetsHolder.context
            reactContext.runOnNativeModulesQueueThread(InsetsUpdateTask(insetsHolder, systemInsets, reactContext))
        }

        // Consuming the insets keeps them from being passed on to child views.
        return WindowInsetsCompat.CONSUMED
    }
}
