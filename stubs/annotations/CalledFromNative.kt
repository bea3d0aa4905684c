// Stand-in for React Native's DoNotStrip annotation as the library fragment react/runtime/TimerExecutorFactory names
// it.
package annotations

annotation class CalledFromNative
