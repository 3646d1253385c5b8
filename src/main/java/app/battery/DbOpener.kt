package app.battery

import android.content.Context
import tk.zalrivan.bluebatt.utils.ThemeManager

fun createHelper(context: Context): ThemeManager {
    // The theme is applied before the manager is returned.
    val openHelper = ThemeManager(context)
    openHelper.applyTheme()
    return openHelper
}
