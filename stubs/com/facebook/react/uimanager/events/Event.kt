// Stand-in for React Native's uimanager Event, which app/task/DispatchTask.kt dispatches.
package com.facebook.react.uimanager.events

abstract class Event<T>
