// Stand-in for the Volcengine React Native binding runtime's VolcViewManagerInterface: the props of its video views.
package com.volcengine.VolcApiEngine.view

interface VolcViewManagerInterface<T> {
  fun setKind(view: T, kind: String?)
  fun setViewId(view: T, viewId: String?)
  fun setVisible(view: T, visible: Boolean?)
}
