// Stand-in for React Native's SimpleSettableFuture, named by the library fragment app/task/DispatchTask.kt.
package com.facebook.react.common.futures

class SimpleSettableFuture<T>
