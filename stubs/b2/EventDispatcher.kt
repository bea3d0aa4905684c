// Stand-in for React Native's EventDispatcher as app/task/DispatchTask.kt names it.
package b2

import f3.Event

interface EventDispatcher {
  fun dispatch(event: Event<*>?)
}
