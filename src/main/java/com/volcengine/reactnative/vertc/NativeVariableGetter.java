/*
 * Hands each get call to one of two static lookups on the package's NativeVariableManager, chosen
 * by the variant given at construction and passed the stored React context and the call arguments.
 */
package com.volcengine.reactnative.vertc;

import com.facebook.react.bridge.ReactApplicationContext;

public final class NativeVariableGetter implements com.volcengine.VolcApiEngine.runtime.NativeVariableManager.VariableGetter {
  public final int variant;
  public final ReactApplicationContext reactContext;

  public NativeVariableGetter(ReactApplicationContext reactContext, int variant) {
    this.variant = variant;
    this.reactContext = reactContext;
  }

  @Override
  public final Object get(Object[] objArr) {
    // Variant 0 picks the primary lookup; any other value, including negatives, falls through to
    // the secondary one.
    switch (this.variant) {
      case 0:
        return NativeVariableManager.getPrimaryVariable(this.reactContext, objArr);
      default:
        return NativeVariableManager.getSecondaryVariable(this.reactContext, objArr);
    }
  }
}
