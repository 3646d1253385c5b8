/*
 * Drives the main panel's vertical swipe. Dragging moves the first group (lockable scroll view,
 * first image, first text) with parallax. Past 50 dp, onDragOpen places the second group at
 * positions taken from MainActivity and sets state to 1. onSwipeEnd then slides everything up, and
 * once the second text would pass the top it sets MainActivity.mode to 1 and starts discovery. The
 * views are taken by index from the list, so callers must pass at least nine views in the cast
 * order, or construction throws.
 */
package app.swipe

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.battery.DensityUtils
import app.battery.ScreenUtils
import app.bluetooth.DeviceRepository
import tk.zalrivan.bluebatt.activities.MainActivity
import tk.zalrivan.bluebatt.views.LockableScrollView

open class MainPanelAnimator(
    protected val context: Context,
    views: ArrayList<View>
) : BaseGestureHandler() {

    private val layout = views[0] as ConstraintLayout
    protected val lockableScrollView = views[1] as LockableScrollView
    protected val listLayout = views[2] as LinearLayout
    protected val firstImageView = views[3] as ImageView
    protected val firstTextView = views[4] as TextView
    protected val secondTextView = views[5] as TextView
    protected val secondImageView = views[6] as ImageView
    protected val secondScrollView = views[7] as ScrollView
    protected val deviceContainer = views[8] as LinearLayout

    /**
     * Start positions are read from the views' current y at construction, and every snap-back
     * restores exactly these values.
     */
    @Volatile
    @JvmField
    protected var startY = lockableScrollView.y
    @Volatile
    protected var imageStartY = firstImageView.y
    @Volatile
    protected var textStartY = firstTextView.y

    protected val repository = DeviceRepository(context, views)
    protected val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    init {
        // A new handler begins in state 0; onDragOpen moves it to 1.
        state = 0
    }

    override fun onSwipeEnd() {

        // The step is one fifteenth of the screen height, the same as the subclass, so the two
        // transitions mirror each other.
        val factor = ScreenUtils.getScreenHeight(context) / 15f
        (context as Activity).runOnUiThread {
            // In mode 1 (discovery) the views are not moved, though the check below still runs.
            if ((context as MainActivity).mode == 0) {
                lockableScrollView.y = lockableScrollView.y - factor
                firstImageView.y = firstImageView.y - factor + factor / 4
                firstTextView.y = firstTextView.y - factor + factor / 2
                secondTextView.y = secondTextView.y - factor + factor / 2
                secondImageView.y = secondImageView.y - factor + factor / 4
                secondScrollView.y = secondScrollView.y - factor
            }
        }

        // Tests whether another step would carry the second text above y 0; e.g. factor 160 and y
        // 100 give 100 - 160 + 40 = -20, so discovery starts and the gesture ends.
        if (secondTextView.y - factor + factor / 4 < 0) {
            (context as MainActivity).mode = 1
            repository.startDiscovery()
            finishGesture()
        }
    }

    override fun onDragBack() {

        // Each snap-back step is one fortieth of the screen height.
        val factor = ScreenUtils.getScreenHeight(context) / 40f

        (context as Activity).runOnUiThread {

            // If one more step would pass startY, the first group snaps to its starts and the
            // gesture ends; otherwise it moves down with the same parallax ratios as onSwipeEnd.
            if (lockableScrollView.y + factor > startY) {
                lockableScrollView.y = startY
                firstImageView.y = imageStartY
                firstTextView.y = textStartY
                finishGesture()
            } else {
                lockableScrollView.y = lockableScrollView.y + factor
                firstImageView.y = firstImageView.y + factor - factor / 4
                firstTextView.y = firstTextView.y + factor - factor / 2
            }
        }
    }

    override fun onDragOpen() {

        // Positive when currentValue has fallen below startValue, the opposite sign from the
        // subclass. Negative values pin the first group at its starts.
        val changeInValue = startValue - currentValue

        (context as Activity).runOnUiThread {

            if (changeInValue < 0) {
                lockableScrollView.y = startY
                firstImageView.y = imageStartY
                firstTextView.y = textStartY
            } else {
                lockableScrollView.y = startY - changeInValue
                firstImageView.y = imageStartY - changeInValue + changeInValue / 4
                firstTextView.y = textStartY - changeInValue + changeInValue / 2
            }

            // The second group is positioned from MainActivity's stored coordinates before state
            // becomes 1, so onSwipeEnd starts moving it from there.
            if (changeInValue > DensityUtils.dpToPx(50f, context)) {
                secondTextView.y = (context as MainActivity).swipeDownTextY
                secondImageView.y = (context as MainActivity).swipeDownIconY
                secondScrollView.y = (context as MainActivity).foundListY
                state = 1
            }
        }
    }
}
