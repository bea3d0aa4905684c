// Stand-in for androidx.collection's SparseArrayCompat as the library fragment loader/LoaderViewModel names it: its
// size and values, which the fragment reads and clears in place.
package collection

class IntKeyArray {
  @JvmField var count = 0
  @JvmField var values = arrayOfNulls<Any>(10)

  fun valueAt(index: Int): Any? = values[index]
}
