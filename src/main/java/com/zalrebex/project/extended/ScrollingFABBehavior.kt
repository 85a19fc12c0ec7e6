/*
 * Slides a floating action button out of view while content scrolls down and back when it scrolls
 * up. Only vertical nested scrolls are accepted, and both scroll callbacks forward their vertical
 * delta to hideShow. hideShow keeps the hidden state in the button's isAnimatedToBottom flag, so
 * repeated deltas in one direction start no new animation once that flag has flipped.
 */
package com.zalrebex.project.extended

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.items.ZTabFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ScrollingFABBehavior(context: Context?, attrs: AttributeSet?) : FloatingActionButton.Behavior() {

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        directTargetChild: View,
        target: View,
        axes: Int,
    ): Boolean {
        // Equality, not a bit test, so a scroll on both axes is refused and no later callbacks
        // arrive.
        return axes == View.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        // The cast throws ClassCastException when the behavior is attached to any other
        // FloatingActionButton.
        hideShow(child as ZTabFloatingActionButton, dy)
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray,
    ) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
        // Pre-scroll passes the raw dy and this call the consumed one, so one scroll may call
        // hideShow twice.
        hideShow(child as ZTabFloatingActionButton, dyConsumed)
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        type: Int,
    ) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type)
    }

    companion object {

        fun hideShow(button: ZTabFloatingActionButton?, dy: Int) {

            if (button == null) return

            // The flag flips only in the end action, so downward deltas during the 150 ms slide
            // restart the animation.
            if (dy > 0 && !button.isAnimatedToBottom) {

                val layoutParams = button.layoutParams as CoordinatorLayout.LayoutParams
                val bottomMargin = layoutParams.bottomMargin

                // Example: a 56 px button with a 16 px bottom margin moves down 72 px.
                button.animate()
                    .translationY((button.height + bottomMargin).toFloat())
                    .setInterpolator(AccelerateInterpolator()).setDuration(150)
                    .withEndAction {
                        button.visibility = View.INVISIBLE
                        button.isAnimatedToBottom = true
                    }
                    .start()

            } else if (dy < 0 && button.isAnimatedToBottom) {

                // Set before the slide so the button shows throughout and further upward deltas do
                // nothing.
                button.visibility = View.VISIBLE
                button.isAnimatedToBottom = false

                button
                    .animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator()).setDuration(150)
                    .start()
            }
        }
    }
}
