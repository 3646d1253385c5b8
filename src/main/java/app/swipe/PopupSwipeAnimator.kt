/*
 * Handles swipe-to-dismiss for a popup widget. Dragging moves popupWidget vertically, onDragBack
 * steps it back to y 0 by 7 dp per call, and onSwipeEnd slides it down by 7 dp per call until it
 * is below the screen, then finishes the task. The context must be a PopupWidgetActivity, whose
 * updateBackgroundAlpha is called after the widget moves.
 */
package app.swipe

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.battery.DensityUtils
import app.battery.ScreenUtils
import tk.zalrivan.bluebatt.activities.PopupWidgetActivity
import kotlin.math.abs
import kotlin.math.sqrt

class PopupSwipeAnimator(
    private val context: Context,
    private val layout: ConstraintLayout,
    private val popupWidget: LinearLayout,
) : BaseGestureHandler() {

    override fun onSwipeEnd() {

        val factor = DensityUtils.dpToPx(7f, context)

        (context as Activity).runOnUiThread {

            popupWidget.y = popupWidget.y + factor

            (context as PopupWidgetActivity).updateBackgroundAlpha()

            // The 150 margin is in pixels, not dp, so the widget must be fully past the screen
            // edge before the task closes.
            if (popupWidget.y > ScreenUtils.getScreenHeight(context) + 150) {
                finishGesture()
                (context as Activity).finishAndRemoveTask()
            }
        }
    }

    override fun onDragBack() {

        val factor = DensityUtils.dpToPx(7f, context)

        (context as Activity).runOnUiThread {

            // Steps toward 0 from either side: up when the widget sits above 0, down otherwise.
            if (popupWidget.y < 0f) {
                popupWidget.y = popupWidget.y + factor
            } else {
                popupWidget.y = popupWidget.y - factor
            }

            (context as PopupWidgetActivity).updateBackgroundAlpha()

            // Snaps once y lies within one step above 0; e.g. factor 21 and y 9 become -12, |-12 +
            // 21| = 9 < 21, so y is set to 0.
            if (abs(popupWidget.y + factor) < factor) {
                popupWidget.y = 0f
                finishGesture()
            }
        }
    }

    override fun onDragOpen() {

        val changeInValue = currentValue - startValue
        (context as Activity).runOnUiThread {

            // Upward drags are damped
            if (changeInValue < 0) {
                // Upward drags move the widget only by the square root of the distance; e.g. 100
                // px up gives -10. In that direction the background alpha is not updated.
                popupWidget.y = -sqrt(-changeInValue)
            } else {
                popupWidget.y = changeInValue
                (context as PopupWidgetActivity).updateBackgroundAlpha()
            }

        }
    }
}
