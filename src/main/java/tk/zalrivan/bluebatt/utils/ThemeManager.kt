/*
 * Chooses colours, a dialog style, drawables and layouts for a light or dark look from one cached
 * flag. The flag is read from the default shared preferences, under the key in
 * R.string.pref_dark_theme, when the manager is built and again on each loadDarkTheme call. Every
 * getter branches on the cached value, not on the preference, so a manager keeps its theme until
 * it is reloaded. applyTheme and refreshWidgets act on the context with that same cached choice.
 */
package tk.zalrivan.bluebatt.utils

import android.app.Activity
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.preference.PreferenceManager
import app.battery.ScreenUtils
import tk.zalrivan.bluebatt.R

/**
 * The context serves resources and preferences throughout. refreshWidgets also casts it to
 * Activity, which throws ClassCastException for any other kind of context.
 */
class ThemeManager(private val context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Cached dark-theme choice. It is false until init runs loadDarkTheme, and it changes only
     * when loadDarkTheme is called again.
     */
    private var darkThemeEnabled = false

    /**
     * Keys for getIconResource. Most map to a white or light variant when dark and a black or
     * plain variant when light; the exceptions are noted there.
     */
    enum class WidgetIcon {
        BACKGROUND_SV_ITEM,
        BACKGROUND_SV_ITEM_DIM2,
        AIRPODS,
        AIRPODS_CASE,
        ARROW_BACK,
        BATTERY_100,
        BATTERY_10,
        BATTERY_20,
        BATTERY_30,
        BATTERY_50,
        BATTERY_60,
        BATTERY_80,
        BATTERY_90,
        BATTERY_UNKNOWN,
        BEATS,
        BLUETOOTH,
        BLUETOOTH_CONNECTED,
        BLUETOOTH_DISABLED,
        CANCEL,
        CLOCK,
        CROWN,
        CROWN_XL,
        DELETE,
        FLIP_TO_FRONT,
        HEADSET,
        LOADING,
        MENU_MAIN,
        MENU_MAIN_INFO,
        MENU_MAIN_RATE,
        MENU_MAIN_REFRESH,
        MENU_MAIN_SETTINGS,
        MENU_MAIN_SHARE,
        MOON,
        NO_ADS,
        NOTIFICATION,
        NOT_VISIBLE,
        REFRESH,
        REWARDED_VIDEO,
        SPEAKER,
        SWIPE_DOWN,
        SWIPE_UP,
        VOICE_PROMPTS,
        WATCH,
        WIDGETS
    }

    /**
     * Keys for getLayoutResource; STANDARD_WIDGET is the only entry.
     */
    enum class WidgetLayout {
        STANDARD_WIDGET,
    }

    /**
     * Loading here means the getters follow the stored preference from the very first call.
     */
    init {
        loadDarkTheme()
    }

    /**
     * Re-reads the preference, which defaults to false when unset, then overwrites the cached flag
     * and returns it. Call it after the setting changes so the getters pick up the new value.
     */
    fun loadDarkTheme(): Boolean {
        darkThemeEnabled = preferences.getBoolean(
            context.getString(R.string.pref_dark_theme),
            false
        )
        return darkThemeEnabled
    }

    /**
     * Resolved on each read, so it follows the flag as last loaded, not as it was when the manager
     * was built.
     */
    val accentColor: Int get() {
        return context.resources.getColor(
            if (darkThemeEnabled) R.color.colorDarkAccent
            else R.color.colorAccent
        )
    }

    /**
     * Returns 0 instead of a style id for the light theme, so light dialogs get no explicit style.
     */
    fun getAlertDialogStyle(): Int {
        return if (darkThemeEnabled) R.style.AlertDialogDarkTheme
        else 0
    }

    /**
     * Background colour for the cached theme, resolved on each read like accentColor.
     */
    val backgroundColor: Int get() {
        return context.resources.getColor(
            if (darkThemeEnabled) R.color.colorDarkBackgroundLight
            else R.color.colorBackgroundLight
        )
    }

    /**
     * Maps an icon to its drawable for the cached theme. For example, BATTERY_50 gives
     * ic_battery_50_white when dark and ic_battery_50_black when light. Null, and entries with no
     * case, return -1, which is not a real resource id, so a caller must check for it before
     * loading.
     */
    @DrawableRes
    fun getIconResource(icon: WidgetIcon?): Int = when (icon) {
        // The list-item background switches between grey when dark and orange when light, instead
        // of a white/black pair.
        WidgetIcon.BACKGROUND_SV_ITEM -> {
            if (darkThemeEnabled) R.drawable.background_sv_item_grey
            else R.drawable.background_sv_item_orange
        }
        WidgetIcon.BACKGROUND_SV_ITEM_DIM2 -> {
            if (darkThemeEnabled) R.drawable.background_sv_item_grey_dim2
            else R.drawable.background_sv_item_orange_dim2
        }
        WidgetIcon.AIRPODS -> {
            if (darkThemeEnabled) R.drawable.ic_airpods_white
            else R.drawable.ic_airpods
        }
        WidgetIcon.AIRPODS_CASE -> {
            if (darkThemeEnabled) R.drawable.ic_airpods_case_white
            else R.drawable.ic_airpods_case
        }
        WidgetIcon.ARROW_BACK -> {
            if (darkThemeEnabled) R.drawable.ic_arrow_back_white
            else R.drawable.ic_arrow_back_black
        }
        WidgetIcon.BATTERY_100 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_100_white
            else R.drawable.ic_battery_100_black
        }
        WidgetIcon.BATTERY_10 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_10_white
            else R.drawable.ic_battery_10_black
        }
        WidgetIcon.BATTERY_20 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_20_white
            else R.drawable.ic_battery_20_black
        }
        WidgetIcon.BATTERY_30 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_30_white
            else R.drawable.ic_battery_30_black
        }
        WidgetIcon.BATTERY_50 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_50_white
            else R.drawable.ic_battery_50_black
        }
        WidgetIcon.BATTERY_60 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_60_white
            else R.drawable.ic_battery_60_black
        }
        WidgetIcon.BATTERY_80 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_80_white
            else R.drawable.ic_battery_80_black
        }
        WidgetIcon.BATTERY_90 -> {
            if (darkThemeEnabled) R.drawable.ic_battery_90_white
            else R.drawable.ic_battery_90_black
        }
        WidgetIcon.BATTERY_UNKNOWN -> {
            if (darkThemeEnabled) R.drawable.ic_battery_unknown_white
            else R.drawable.ic_battery_unknown_black
        }
        WidgetIcon.BEATS -> {
            if (darkThemeEnabled) R.drawable.ic_beats_white
            else R.drawable.ic_beats
        }
        WidgetIcon.BLUETOOTH -> {
            if (darkThemeEnabled) R.drawable.ic_bluetooth_white
            else R.drawable.ic_bluetooth
        }
        WidgetIcon.BLUETOOTH_CONNECTED -> {
            if (darkThemeEnabled) R.drawable.ic_bluetooth_connected_white
            else R.drawable.ic_bluetooth_connected
        }
        WidgetIcon.BLUETOOTH_DISABLED -> {
            if (darkThemeEnabled) R.drawable.ic_bluetooth_disabled_white
            else R.drawable.ic_bluetooth_disabled
        }
        WidgetIcon.CANCEL -> {
            if (darkThemeEnabled) R.drawable.ic_cancel_white
            else R.drawable.ic_cancel_black
        }
        WidgetIcon.CLOCK -> {
            if (darkThemeEnabled) R.drawable.ic_clock_white
            else R.drawable.ic_clock_black
        }
        // One drawable serves both themes, as on the delete row and in the delete dialog.
        WidgetIcon.DELETE -> R.drawable.ic_delete
        WidgetIcon.FLIP_TO_FRONT -> {
            if (darkThemeEnabled) R.drawable.ic_flip_to_front_white
            else R.drawable.ic_flip_to_front_black
        }
        WidgetIcon.HEADSET -> {
            if (darkThemeEnabled) R.drawable.ic_headset_white
            else R.drawable.ic_headset
        }
        // The dark theme uses the _light variant here, not a _white one.
        WidgetIcon.LOADING -> {
            if (darkThemeEnabled) R.drawable.ic_loading_light
            else R.drawable.ic_loading
        }
        WidgetIcon.MENU_MAIN_INFO -> {
            if (darkThemeEnabled) R.drawable.ic_menu_main_info_white
            else R.drawable.ic_menu_main_info
        }
        WidgetIcon.MENU_MAIN_RATE -> {
            if (darkThemeEnabled) R.drawable.ic_menu_main_rate_white
            else R.drawable.ic_menu_main_rate
        }
        WidgetIcon.MENU_MAIN_REFRESH -> {
            if (darkThemeEnabled) R.drawable.ic_menu_main_refresh_white
            else R.drawable.ic_menu_main_refresh
        }
        WidgetIcon.MENU_MAIN_SETTINGS -> {
            if (darkThemeEnabled) R.drawable.ic_menu_main_settings_white
            else R.drawable.ic_menu_main_settings
        }
        WidgetIcon.MENU_MAIN_SHARE -> {
            if (darkThemeEnabled) R.drawable.ic_menu_main_share_white
            else R.drawable.ic_menu_main_share
        }
        WidgetIcon.MOON -> {
            if (darkThemeEnabled) R.drawable.ic_moon_white
            else R.drawable.ic_moon_black
        }
        WidgetIcon.NO_ADS -> {
            if (darkThemeEnabled) R.drawable.ic_no_ads_white
            else R.drawable.ic_no_ads_black
        }
        WidgetIcon.NOTIFICATION -> {
            if (darkThemeEnabled) R.drawable.ic_notification_white
            else R.drawable.ic_notification_black
        }
        WidgetIcon.NOT_VISIBLE -> {
            if (darkThemeEnabled) R.drawable.ic_not_visible_white
            else R.drawable.ic_not_visible_black
        }
        WidgetIcon.REFRESH -> {
            if (darkThemeEnabled) R.drawable.ic_refresh_white
            else R.drawable.ic_refresh
        }
        WidgetIcon.SPEAKER -> {
            if (darkThemeEnabled) R.drawable.ic_speaker_white
            else R.drawable.ic_speaker
        }
        WidgetIcon.SWIPE_DOWN -> {
            if (darkThemeEnabled) R.drawable.ic_swipe_down_white
            else R.drawable.ic_swipe_down_black
        }
        WidgetIcon.SWIPE_UP -> {
            if (darkThemeEnabled) R.drawable.ic_swipe_up_white
            else R.drawable.ic_swipe_up_black
        }
        WidgetIcon.VOICE_PROMPTS -> {
            if (darkThemeEnabled) R.drawable.ic_voice_prompts_white
            else R.drawable.ic_voice_prompts_black
        }
        WidgetIcon.WATCH -> {
            if (darkThemeEnabled) R.drawable.ic_watch_white
            else R.drawable.ic_watch
        }
        WidgetIcon.WIDGETS -> {
            if (darkThemeEnabled) R.drawable.ic_widgets_white
            else R.drawable.ic_widgets_black
        }
        // CROWN, CROWN_XL, MENU_MAIN and REWARDED_VIDEO have no drawable here, and nothing asks
        // for them.
        else -> -1
    }

    /**
     * Only STANDARD_WIDGET has a layout: standard_widget_layout_dark when dark,
     * standard_widget_layout when light. Null returns -1, which is not a valid layout id.
     */
    @LayoutRes
    fun getLayoutResource(layout: WidgetLayout?): Int = when (layout) {
        WidgetLayout.STANDARD_WIDGET -> {
            if (darkThemeEnabled) R.layout.standard_widget_layout_dark
            else R.layout.standard_widget_layout
        }
        else -> -1
    }

    /**
     * Primary text colour for the cached theme, resolved on each read.
     */
    val textPrimaryColor: Int get() {
        return context.resources.getColor(
            if (darkThemeEnabled) R.color.colorDarkTextPrimary
            else R.color.colorTextPrimary
        )
    }

    /**
     * Reports the cached flag only. Comparing it with isDarkThemeStored shows whether the setting
     * changed since the last load.
     */
    val isDarkTheme: Boolean get() = darkThemeEnabled

    /**
     * The preference as stored now. It differs from isDarkTheme once the theme was changed in
     * settings after this manager was made.
     */
    fun isDarkThemeStored(): Boolean =
        preferences.getBoolean(context.getString(R.string.pref_dark_theme), false)

    /**
     * Does not reload the flag; call loadDarkTheme first if the preference may have changed. The
     * activity is restarted before the widget update is scheduled.
     */
    fun refreshWidgets() {
        ScreenUtils.restartActivity(context as Activity)
        // 2000 is passed to scheduleUpdate as given; the same context, cast above to Activity, is
        // used.
        StandardWidgetProvider.scheduleUpdate(context, 2000)
    }

    /**
     * setTheme only affects views inflated afterwards, so this must run before the activity sets
     * its content. It uses the cached flag, not the stored preference.
     */
    fun applyTheme() {
        context.setTheme(if (darkThemeEnabled) R.style.AppDarkTheme else R.style.AppTheme)
    }

}
