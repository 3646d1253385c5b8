/*
 * Builds a ThemeManager for the context, applies its theme and returns the manager so the caller
 * can keep using it.
 */
package app.battery

import android.content.Context
import tk.zalrivan.bluebatt.utils.ThemeManager

fun applyTheme(context: Context): ThemeManager {
    // The theme is applied before the manager is returned.
    val themeManager = ThemeManager(context)
    themeManager.applyTheme()
    return themeManager
}
