// Stand-in for React Native's uimanager Event as app/task/DispatchTask.kt names it.
package f3

abstract class Event<T>
