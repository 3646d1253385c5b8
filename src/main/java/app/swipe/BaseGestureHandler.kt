/*
 * Runs a frame loop on its own thread that sends each tick to one of three abstract gesture
 * callbacks, chosen by direction. Other threads write startValue, currentValue, state and
 * direction, which is why they are volatile. The loop reads direction again on every tick, so a
 * change takes effect on the next frame.
 */
package app.swipe

/**
 * Thread that follows one gesture. About every 16 ms it calls onDragOpen while the finger is down
 * (direction 0), onSwipeEnd once the swipe completes (1) and onDragBack while it springs back (-1),
 * until a callback calls finishGesture.
 */
abstract class BaseGestureHandler : Thread() {

    @Volatile
    var startValue = 0f
    @Volatile
    var currentValue = 0f

    /**
     * Subclasses set 1 once the drag went far enough to complete the swipe on release. Thread
     * already has a getState(), hence the JVM name.
     */
    @Volatile
    @get:JvmName("getGestureState")
    @set:JvmName("setGestureState")
    var state = 0

    /**
     * A release (-1) after state was set to 1 completes the swipe instead of dragging back.
     */
    @Volatile
    var direction = 0
        set(value) {
            // For example, with state 1 a release that sets -1 stores 1, so the next tick calls
            // onSwipeEnd.
            field = if (value == -1 && state == 1) 1 else value
        }

    @Volatile
    private var finished = false

    abstract fun onDragOpen()
    abstract fun onSwipeEnd()
    abstract fun onDragBack()

    override fun run() {
        while (!finished) {
            when (direction) {
                0 -> onDragOpen()
                1 -> onSwipeEnd()
                else -> onDragBack()
            }
            try {
                sleep(16)
            } catch (e: InterruptedException) {
                // An interrupt ends the loop at once, without waiting for finishGesture.
                return
            }
        }
    }

    fun finishGesture() {
        finished = true
    }

    /**
     * The Y accessors share startValue and currentValue with any subclass that tracks X.
     */
    fun setStartY(y: Float) {
        startValue = y
    }

    fun getStartY(): Float = startValue

    fun setCurrentY(y: Float) {
        currentValue = y
    }
}
