// Stand-in for React Native's EventDispatcher, which app/task/DispatchTask.kt hands an event.
package com.facebook.react.uimanager.events

interface EventDispatcher {
  fun dispatchEvent(event: Event<*>?)
}
