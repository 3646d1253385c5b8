/*
 * Runs the reverse of MainPanelAnimator's transition: it slides the panels back down and, once the
 * main scroll view passes y 0, leaves discovery mode. It reuses the base class's views,
 * repository, adapter and drag values (startValue, currentValue, state). It re-anchors the start
 * positions to the second text, image and scroll views, so its drag handling moves only that
 * second group. It shares MainActivity.mode with the base class, setting it back to 0.
 */
package app.swipe

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.battery.DensityUtils
import app.battery.ScreenUtils
import tk.zalrivan.bluebatt.activities.MainActivity
import tk.zalrivan.bluebatt.views.BatteryView

class DeviceListAnimator(
    context: Context,
    views: ArrayList<View>
) : MainPanelAnimator(context, views) {

    /**
     * Runs after the base class initialisers, which captured starts from the first group;
     * overwriting them here makes onDragBack and onDragOpen restore the second group instead.
     */
    init {
        textStartY = secondTextView.y
        imageStartY = secondImageView.y
        startY = secondScrollView.y
    }

    override fun onSwipeEnd() {
        (context as Activity).runOnUiThread {
            // Each call moves one fifteenth of the screen height; on a 2400 px screen that is 160
            // px.
            var factor = ScreenUtils.getScreenHeight(context) / 15f
            // Clamps the last step so the scroll view lands at exactly y 1 rather than
            // overshooting; e.g. y -100 with factor 160 gives 60 > 0, so factor becomes 101 and y
            // ends at 1, which satisfies the y > 0 check below.
            if (lockableScrollView.y + factor > 0) {
                factor = -lockableScrollView.y + 1
            }
            lockableScrollView.y = lockableScrollView.y + factor
            // Parallax: images move three quarters of the step, text half, and the scroll views
            // the full step.
            firstImageView.y = firstImageView.y + factor - factor / 4
            firstTextView.y = firstTextView.y + factor - factor / 2
            secondTextView.y = secondTextView.y + factor - factor / 2
            secondImageView.y = secondImageView.y + factor - factor / 4
            secondScrollView.y = secondScrollView.y + factor
        }

        // Leaves discovery mode and clears found devices. The paired list is rebuilt only when its
        // device row count differs from the bonded device count (a device row's second child is
        // its BatteryView; the ad rows between them are not counted).
        if (lockableScrollView.y > 0) {
            (context as MainActivity).mode = 0
            if (bluetoothAdapter.isDiscovering) bluetoothAdapter.cancelDiscovery()
            (context as Activity).runOnUiThread { deviceContainer.removeAllViews() }
            val deviceRows = (0 until listLayout.childCount).count { (listLayout.getChildAt(it) as? LinearLayout)?.getChildAt(1) is BatteryView }
            if (deviceRows != bluetoothAdapter.bondedDevices.size) {
                (context as Activity).runOnUiThread { repository.refreshDeviceList() }
            }
            finishGesture()
        }
    }

    override fun onDragBack() {
        // Each call moves one fortieth of the screen height.
        val factor = ScreenUtils.getScreenHeight(context) / 40f
        (context as Activity).runOnUiThread {
            // If one more step would lift the text above its start, all three views snap to their
            // starts and the gesture ends. Otherwise, the text moves up half a step, the image
            // three quarters and the scroll view a full step.
            if (secondTextView.y - factor + factor / 2 < textStartY) {
                secondTextView.y = textStartY
                secondImageView.y = imageStartY
                secondScrollView.y = startY
                finishGesture()
            } else {
                secondTextView.y = secondTextView.y - factor + factor / 2
                secondImageView.y = secondImageView.y - factor + factor / 4
                secondScrollView.y = secondScrollView.y - factor
            }
        }
    }

    override fun onDragOpen() {
        // Only drags where currentValue exceeds startValue move the group, making this value
        // negative. The scroll view follows the full distance, the image three quarters and the
        // text half; opposite drags pin all three at their starts.
        val changeInValue = startValue - currentValue
        (context as Activity).runOnUiThread {
            if (changeInValue > 0) {
                secondTextView.y = textStartY
                secondImageView.y = imageStartY
                secondScrollView.y = startY
            } else {
                secondTextView.y = textStartY - changeInValue + changeInValue / 2
                secondImageView.y = imageStartY - changeInValue + changeInValue / 4
                secondScrollView.y = startY - changeInValue
            }
            // The 50 dp threshold is converted to pixels, so the trigger distance is the same
            // physical length on any screen density.
            if (changeInValue < -DensityUtils.dpToPx(50f, context)) {
                state = 1
            }
        }
    }
}
