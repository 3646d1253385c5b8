/*
 * Moves one device row on the UI thread in response to a swipe tracked on this gesture thread.
 * Depending on how far the row went, it starts a device refresh or reveals the delete view. The
 * caller feeds finger positions through startDrag and drag and the rest offset through setRestX;
 * the base loop then calls one of the three drag callbacks each frame. Views are changed only
 * inside runOnUiThread, so context must be an Activity.
 */
package app.swipe

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import app.battery.DensityUtils
import app.bluetooth.DeviceRepository
import tk.zalrivan.bluebatt.views.BatteryView
import tk.zalrivan.bluebatt.views.DeviceDeleteView
import tk.zalrivan.bluebatt.views.LockableScrollView
import kotlin.math.abs

/**
 * Swipe of one paired row (RefreshView | BatteryView | DeviceDeleteView). Dragged right until the
 * whole refresh area shows, the row reads its device and stays open while it refreshes. Dragged
 * left past half the delete area, it stays open on the delete view. Released anywhere else, or
 * once the refresh ends, it slides back to its rest offset. The swipe state is the direction: 0
 * while the finger is down, 1 once released, -1 once the refresh ended.
 */
class UnpairRefreshThread(
    private val context: Context,
    private val layout: LinearLayout,
    private val scrollView: LockableScrollView,
    private val repository: DeviceRepository
) : BaseGestureHandler() {

    private val refreshView = layout.getChildAt(0)
    private val batteryView = layout.getChildAt(1) as BatteryView
    private val deleteView = layout.getChildAt(2) as DeviceDeleteView
    /**
     * The fixed distance the row slides per frame in onDragBack, 10 dp in pixels.
     */
    private val step = DensityUtils.dpToPx(10f, context)

    @Volatile
    private var restX = 0f
    /**
     * The row's offset when the finger went down.
     */
    @Volatile
    private var baseX = 0f
    /**
     * Set once the row holds itself open for a refresh; the finger no longer moves it.
     */
    @Volatile
    private var heldOpen = false
    @Volatile
    private var refreshing = false

    init {
        // The repository ends the refresh through the row's BatteryView.
        batteryView.setUnpairRefreshDeviceThread(this)
    }

    fun startDrag(x: Float) {
        startValue = x
        // Anchoring to the row's current offset lets a row already open on delete be dragged from
        // there.
        baseX = layout.x
    }

    fun drag(x: Float) {
        currentValue = x
    }

    fun getStartX(): Float = startValue

    /**
     * A row found at its rest offset shows no delete view.
     */
    fun setRestX(x: Float) {
        restX = x
        if (layout.x == x) deleteView.isShowing = false
    }

    fun getRestX(): Float = restX

    fun isHeldOpen(): Boolean = heldOpen

    fun getSwipeState(): Int = direction

    fun setSwipeState(swipeState: Int) {
        direction = swipeState
    }

    /**
     * Ending a refresh sends the row back to its rest offset.
     */
    fun setRefreshing(refreshing: Boolean) {
        // direction -1 leads to onDragBack, or to onSwipeEnd if the base setter maps it to 1; with
        // refreshing now false, both slide the row home.
        if (this.refreshing && !refreshing) direction = -1
        this.refreshing = refreshing
    }

    override fun run() {
        // The list does not scroll while a row is swiped.
        scrollView.setScrollable(false)
        super.run()
        // This runs after finishGesture or an interrupt, so scrolling comes back however the loop
        // ended.
        scrollView.setScrollable(true)
    }

    override fun onDragOpen() {
        if (heldOpen) {
            onSwipeEnd()
            return
        }
        // The refresh area and the delete view are each -restX wide.
        val x = (baseX + currentValue - startValue).coerceIn(2 * restX, 0f)
        when {
            x >= 0f -> {
                // Both flags are set on this thread before the UI work, so later frames go
                // straight to onSwipeEnd.
                heldOpen = true
                refreshing = true
                (context as Activity).runOnUiThread {
                    layout.x = 0f
                    val device = batteryView.getDevice()
                    if (repository.canConnect(device, batteryView)) {
                        repository.connect(device, batteryView)
                    } else {
                        // A device that cannot connect clears refreshing, so the next frame slides
                        // the row back.
                        refreshing = false
                    }
                }
            }
            // Past 1.5 × restX, -300 in the example, the row snaps fully left and the loop stops,
            // leaving it open on delete.
            x < 1.5f * restX -> {
                finishGesture()
                (context as Activity).runOnUiThread {
                    layout.x = 2 * restX
                    deleteView.isShowing = true
                }
            }
            else -> (context as Activity).runOnUiThread { layout.x = x }
        }
    }

    override fun onSwipeEnd() {
        if (heldOpen && refreshing) {
            // The refresh icon turns while the device is read.
            (context as Activity).runOnUiThread { refreshView.rotation = refreshView.rotation + 10f }
        } else {
            onDragBack()
        }
    }

    override fun onDragBack() {
        (context as Activity).runOnUiThread {
            refreshView.rotation = 0f
            // Each frame moves the row one step toward restX and snaps once it is within one step,
            // so the loop always ends. With step 30, going from -60 toward -200 moves to -90,
            // -120, -150 and -180, then snaps to -200.
            if (abs(layout.x - restX) <= step) {
                layout.x = restX
                finishGesture()
            } else {
                layout.x = layout.x + if (layout.x < restX) step else -step
            }
        }
    }
}
