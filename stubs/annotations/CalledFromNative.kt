// Stand-in for React Native's DoNotStrip annotation as the library fragment cyvirix/TimerExecutorFactory names it.
package annotations

annotation class CalledFromNative
