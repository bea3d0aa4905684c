/*
 * Checks the app's wiring of the Volcengine RTC React Native binding under Robolectric: the
 * VertcView manager, the room event handler and NativeVariableGetter. The room handler is built
 * through BeanFactory from the React context, and its callbacks are called directly. JsEvents
 * collects what reaches JavaScript; each event carries an args list of plain values, maps of an
 * SDK object's public fields, or lists of such maps for array arguments. Each test launches the
 * app afresh in start().
 */
package com.galvivo

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.ss.bytertc.engine.RTCStream
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.ForwardStreamEventInfo
import com.ss.bytertc.engine.data.ForwardStreamStateInfo
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.SubtitleMessage
import com.volcengine.VolcApiEngine.BeanFactory
import com.volcengine.VolcApiEngine.runtime.Util
import com.volcengine.reactnative.vertc.NativeVariableGetter
import com.volcengine.reactnative.vertc.VertcView
import com.volcengine.reactnative.vertc.VertcViewManager
import com.volcengine.reactnative.vertc.events.IRTCRoomEventHandlerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VertcTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var events: JsEvents

  @Before
  fun start() {
    app = launchApp()
    // JsEvents listens on this app's React context, so it sees only events emitted after start().
    events = JsEvents(app.get().reactContext)
  }

  /** The room handler as the SDK gets it from the binding. */
  private fun roomHandler() = BeanFactory.create(IRTCRoomEventHandler::class.java, app.get().reactContext)

  /**
   * Gives each collected event's args entry in emit order, one per call of the named callback.
   */
  private fun args(event: String) = events.named(event).map { it["args"] }

  @Test
  fun vertcViewIsCreatedWithItsKindAndIdAndShown() {
    // The manager is found among the app's registered view managers by its JavaScript name.
    val manager = app.get().viewManagers.single { it.name == "VertcView" } as VertcViewManager
    val context = ThemedReactContext(app.get().reactContext, app.get())
    // Each view is created from the props kind and viewId, as JavaScript would pass them.
    fun create(kind: String) = manager.createView(context, JavaOnlyMap.of("kind", kind, "viewId", "local")) as VertcView

    // The View kind gets exactly View as its one child, not a subclass of it.
    assertEquals(View::class.java, create("View").getChildAt(0).javaClass)
    assertTrue(create("SurfaceView").getChildAt(0) is SurfaceView)
    assertTrue(create("TextureView").getChildAt(0) is TextureView)
    // An unknown kind such as ImageView creates no child but still keeps its viewId.
    val other = create("ImageView")
    assertEquals(0, other.childCount)
    assertEquals("local", other.viewId)

    // setVisible switches between INVISIBLE and VISIBLE, so a hidden view keeps its layout space.
    manager.setVisible(other, false)
    assertEquals(View.INVISIBLE, other.visibility)
    manager.setVisible(other, true)
    assertEquals(View.VISIBLE, other.visibility)
    // The one bubbling event, vertcLoad, is exposed to JavaScript as the onViewLoad prop.
    assertEquals(
      mapOf("vertcLoad" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onViewLoad"))),
      manager.exportedCustomBubblingEventTypeConstants,
    )
  }

  @Test
  fun roomCallbacksReachJavaScriptWithTheirArguments() {
    val handler = roomHandler()
    // The factory yields the binding's IRTCRoomEventHandlerImpl.
    assertTrue(handler is IRTCRoomEventHandlerImpl)

    // Each callback is called once, and each is expected to emit exactly one event under its own
    // name.
    handler.onRoomStateChanged("room-1", "ann", 0, "{}")
    handler.onUserJoined(UserInfo(), 120)
    handler.onRoomMessageSendResult(7L, 200)
    handler.onTokenWillExpire()
    handler.onForwardStreamEvent(arrayOf(ForwardStreamEventInfo("room-2", 1)))
    handler.onForwardStreamStateChanged(arrayOf(ForwardStreamStateInfo("room-2", 2, 0)))
    handler.onSubtitleMessageReceived(arrayOf(SubtitleMessage("ann", 1, "hello", "en", 4, true)))

    // Plain arguments arrive unchanged and in the callback's parameter order.
    assertEquals(listOf(listOf("room-1", "ann", 0, "{}")), args("onRoomStateChanged"))
    // SDK objects go as maps of their public fields (the stand-in UserInfo has none).
    assertEquals(listOf(listOf(emptyMap<String, Any>(), 120)), args("onUserJoined"))
    assertEquals(listOf(listOf<Any>(7L, 200)), args("onRoomMessageSendResult"))
    // A callback with no parameters still emits an event, with an empty args list.
    assertEquals(listOf(emptyList<Any>()), args("onTokenWillExpire"))
    // An array argument becomes one list entry holding a map per element, keyed by the element's
    // field names.
    assertEquals(listOf(listOf(listOf(mapOf("roomId" to "room-2", "event" to 1)))), args("onForwardStreamEvent"))
    assertEquals(listOf(listOf(listOf(mapOf("roomId" to "room-2", "state" to 2, "error" to 0)))), args("onForwardStreamStateChanged"))
    assertEquals(
      listOf(listOf(listOf(mapOf("userId" to "ann", "mode" to 1, "text" to "hello", "language" to "en", "sequence" to 4, "definite" to true)))),
      args("onSubtitleMessageReceived"),
    )
  }

  @Test
  fun reshapedPayloadsKeepTheArrayOrderAndSendNothingForANullArray() {
    val handler = roomHandler()
    // Two subtitles in one array show that the list keeps the array's order.
    handler.onSubtitleMessageReceived(arrayOf(SubtitleMessage("ann", 0, "one", "en", 1, false), SubtitleMessage("bob", 0, "two", "de", 2, true)))
    // An empty array still emits an event, with an empty list as its only argument.
    handler.onForwardStreamEvent(arrayOf())
    // A null array throws NullPointerException out of the callback, and, as checked below, no
    // event is emitted for it.
    assertThrows(NullPointerException::class.java) { handler.onForwardStreamStateChanged(null) }

    // Each single() asserts one event with one argument; that argument is the list of the two
    // subtitle maps.
    val subtitles = (args("onSubtitleMessageReceived").single() as List<*>).single() as List<*>
    assertEquals(listOf("one", "two"), subtitles.map { (it as Map<*, *>)["text"] })
    assertEquals(listOf(listOf(emptyList<Any>())), args("onForwardStreamEvent"))
    assertEquals(emptyList<Any>(), args("onForwardStreamStateChanged"))
    // The package registers the SDK classes once, however often the app starts.
    launchApp()
    // Counting, rather than checking for presence, is what would catch a repeated registration.
    assertEquals(1, Util.JsonAbleClass.count { it == RTCStream::class.java })
  }

  @Test
  fun nativeVariablesAreTheApplicationContextAndTheCurrentActivity() {
    val context = app.get().reactContext
    // assertSame checks identity: index 0 gives the app's Application object and index 1 the
    // running MainActivity.
    assertSame(app.get().application, NativeVariableGetter(context, 0).get(arrayOf()))
    assertSame(app.get(), NativeVariableGetter(context, 1).get(arrayOf()))
  }
}
