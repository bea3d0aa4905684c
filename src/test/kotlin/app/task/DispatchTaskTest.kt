package app.task

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
  @Test
  fun kind13EndsTheTransitionOfTheChildItIsGiven() {
    val parent = FrameLayout(RuntimeEnvironment.getApplication())
    val child = View(parent.context)
    parent.addView(child)
    parent.startViewTransition(child)
    parent.removeView(child)
    DispatchTask(parent, 13, child).run()
    assertNull(child.parent)
  }
}
