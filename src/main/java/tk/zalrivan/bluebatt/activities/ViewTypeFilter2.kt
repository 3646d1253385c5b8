package tk.zalrivan.bluebatt.activities

import android.view.View

import functions.ResultCallback

import views.CustomView

/**
 * Accepts only CustomView instances and rejects every other View.
 */
internal object ViewTypeFilter2 : ResultCallback<View, Boolean> {
    override fun invoke(it: View): Boolean {
        return it is CustomView
    }
}
