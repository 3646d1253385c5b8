package tk.zalrivan.bluebatt.activities

import android.view.View

import toggle.CustomView

/**
 * Accepts only CustomView instances and rejects every other View.
 */
internal object ViewTypeFilter2 : (View) -> Boolean {
    override fun invoke(it: View): Boolean {
        return it is CustomView
    }
}
