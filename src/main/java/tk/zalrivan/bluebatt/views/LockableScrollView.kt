package tk.zalrivan.bluebatt.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Custom scroll view whose scrolling can be locked and unlocked
 */
class LockableScrollView(context: Context?, attrs: AttributeSet?) : ScrollView(context, attrs) {
    @Volatile
    private var scrollable: Boolean = true
    @Volatile
    var lastSwipedLayout: LinearLayout? = null

    //scrolling is enabled when the view is created
    init {
        enableScrolling()
    }

    //enable scrolling offering a public method
    fun enableScrolling() {
        scrollable = true
    }

    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when {
            // At the bottom, with room to scroll up, interception follows only the lock flag, so
            // an unlocked view always takes the gesture there.
            !canScrollVertically(1) && canScrollVertically(-1) -> scrollable
            else -> scrollable && super.onInterceptTouchEvent(ev)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            // Returning false for ACTION_DOWN while locked means this view receives none of the
            // later events of that gesture.
            MotionEvent.ACTION_DOWN -> scrollable && super.onTouchEvent(ev)
            MotionEvent.ACTION_UP -> {
                // Releasing at the bottom moves the view 1px up, so canScrollVertically(1) is true
                // again and the next gesture takes the normal interception path.
                if (!canScrollVertically(1))
                    //scroll back of 1px when released at the bottom
                    scrollY -= 1

                super.onTouchEvent(ev)
            }
            else -> super.onTouchEvent(ev)
        }
    }

}
