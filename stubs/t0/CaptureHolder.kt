// Stand-in for zxing-android-embedded's CaptureManager barcode callback as app/task/DispatchTask.kt names it: the
// CaptureManager it belongs to.
package t0

class CaptureHolder(val owner: Any)
