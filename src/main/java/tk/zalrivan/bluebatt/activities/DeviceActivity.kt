/*
 * Shows one device's detail screen: its icon, address, connection state, an ignore switch, a
 * refresh control and up to four history charts drawn from stored battery readings and connection
 * sessions. onCreate reads the device and flags from the intent, binds the views, builds the
 * charts and the ad slot, and then refreshAll fills the charts. Each chart refresh sets its x-axis
 * window from the clock and runs an async storage query. The callback turns the rows into chart
 * entries and applies them on the UI thread. Toggles change shared window lengths and level
 * indexes, and billing resolves premium status once and caches it.
 */
package tk.zalrivan.bluebatt.activities

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import com.android.billingclient.api.Purchase
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import tk.zalrivan.bluebatt.R
import tk.zalrivan.bluebatt.BlueBatt
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider
import tk.zalrivan.bluebatt.utils.ThemeManager
import tk.zalrivan.bluebatt.views.BatteryView
import tk.zalrivan.bluebatt.views.ExtendedBatteryView
import app.battery.AnalyticsLogger
import app.battery.BluetoothIconRenderer
import app.battery.DateAxisFormatter
import app.battery.HourFormatter
import app.battery.PercentFormatter
import app.battery.PremiumNavigator
import app.battery.TimeAxisFormatter
import app.battery.TimeZoneUtil
import app.battery.AdPromo.addAdPromo
import app.battery.applyTheme
import app.battery.DensityUtils
import app.battery.queryBatteryLevelsAsync
import app.battery.queryConnectionsAsync
import app.bluetooth.BatteryDevice
import app.bluetooth.DeviceBatteryState
import app.bluetooth.DeviceRepository
import dialog.DeleteDeviceDialog
import app.bluetooth2.BluetoothEventReceiver
import app.swipe.LoadingAnimator
import toggle.CustomView
import billing.BillingHandler
import billing.PurchaseUtils
import callbacks.BatteryCallback

/**
 * Converts a dp size to pixels for this context. Every size and margin below goes through it and
 * is truncated with toInt().
 */
private fun Float.dpToPx(context: android.content.Context) = DensityUtils.dpToPx(this, context)

class DeviceActivity : AppCompatActivity() {

    // Kept so that onDestroy can destroy the loader. It stays null when ads are disabled.
    private var nativeAdLoader: MaxNativeAdLoader? = null
    // Holds the native ad or the promo. It is removed from deviceLayout when neither is shown.
    private lateinit var adRectangleLayout: FrameLayout
    private lateinit var batteryLevelChart: LineChart
    // Visible span of the battery level chart in days, 1 or 3, set by its toggle. The chart's x
    // values are minutes since the epoch.
    private var batteryLevelDays = 1
    // Position in each reading's batteryLevels list that the level chart plots. It stays 0 unless
    // the extra left/right/case toggle is shown and changed.
    private var airPodsIndex = 0
    private lateinit var batteryUsageChart: BarChart
    // Number of daily bars in the battery usage chart, 7 or 15.
    private var batteryUsageDays = 7
    private lateinit var batteryUsageLayout: FrameLayout
    private lateinit var batteryUsageText: TextView
    // Taken from the "noAds" extra. When true, no native ad is loaded and no interstitial is
    // shown.
    private var adsDisabled = false
    // Null until the billing query finishes, then true only if a premium purchase was reported.
    // The premium charts treat null the same as false.
    private var premiumStatus: Boolean? = null
    private lateinit var connectionStatusChart: LineChart
    // Window of the connection status chart in days, 1 or 3. Its x values are minutes.
    private var connectionStatusDays = 1
    private lateinit var connectionStatusLayout: FrameLayout
    private lateinit var connectionStatusText: TextView
    private lateinit var batteryLevelIconLayout: FrameLayout
    private lateinit var batteryLevelWidget: ExtendedBatteryView
    private lateinit var batteryLevelLayout: FrameLayout
    private lateinit var usageTimeChart: BarChart
    // Number of daily bars in the usage time chart, 7 or 15.
    private var usageTimeDays = 7
    private lateinit var usageTimeLayout: FrameLayout
    // Taken from the "firstOpen" extra, default true. While it is true, the interstitial is never
    // shown.
    private var firstOpen = true
    // Taken from the "purchasesAvailable" extra. It decides whether a failed native ad is replaced
    // by the promo or the ad container is removed.
    private var purchasesAvailable = true
    private lateinit var themeManager: ThemeManager
    private lateinit var deviceLayout: LinearLayout
    private lateinit var macAddressText: TextView
    // Kept apart from airPodsIndex so the usage chart and the level chart can plot different
    // entries of batteryLevels.
    private var batteryUsageIndex = 0
    // Created only when the repository reports that the device can be connected. startRefresh and
    // the spinner are reachable only in that case.
    private lateinit var refreshIcon: ImageView
    private lateinit var ignoreDeviceSwitch: SwitchCompat
    // Public and set from the intent in onCreate. Every query and every type check reads it.
    lateinit var device: BatteryDevice
    // Public. onCreate also hands it to the application as statusView, and onDestroy clears that
    // reference.
    lateinit var connectionStateText: TextView
    private lateinit var blueBatt: BlueBatt
    private lateinit var repository: DeviceRepository
    private lateinit var profileIconView: ImageView
    private var interstitialAd: MaxInterstitialAd? = null
    // Non-null only while a refresh is running, so startRefresh uses it as its busy flag.
    private var loadingAnimator: LoadingAnimator? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var firebaseLogger: AnalyticsLogger
    // Replaced on every onStart and unregistered in onStop.
    private lateinit var connectionReceiver: BluetoothEventReceiver

    // Rebuilds the battery level line for the last batteryLevelDays days, with x in minutes since
    // the epoch. The query also fetches one extra day before the window, so readings older than
    // the left edge still reach the chart, where the fixed axis minimum clips them. Example: with
    // 1 day and the time now at minute 28,000,000, the axis spans 27,998,560 to 28,000,000 and the
    // query starts at minute 27,997,120.
    private fun updateBatteryLevelChart() {
        val batteryLevelInstant = System.currentTimeMillis()
        val currentTimeMinutes = batteryLevelInstant / 60 / 1000

        batteryLevelChart.xAxis.axisMinimum = (currentTimeMinutes - batteryLevelDays * 24 * 60).toFloat()
        batteryLevelChart.xAxis.axisMaximum = currentTimeMinutes.toFloat()

        queryBatteryLevelsAsync(
            this,
            device,
            ((batteryLevelChart.xAxis.axisMinimum - 1440) * 60000f).toLong(),
            batteryLevelInstant
        ) { batteryEntries: List<Map<String, Any?>> ->

            batteryLevelChart.description.isEnabled = batteryEntries.isEmpty()

            // Only readings whose selected level lies in 0..100 are plotted. Other values are
            // skipped, so the line bridges them instead of falling to them.
            val data = ArrayList<Entry>()
            for (i in batteryEntries.indices) {
                val batteryLevels = batteryEntries[i]["batteryLevels"] as List<*>
                if ((batteryLevels[airPodsIndex] as Number).toLong() in 0..100) {
                    // Instants are in milliseconds. Dividing by 60,000 puts them on the same
                    // minute scale as the axis.
                    val xAxis = ((batteryEntries[i]["instant"] as Long) / 60 / 1000).toFloat()
                    val level = (batteryLevels[airPodsIndex] as Number).toLong().toFloat()
                    data.add(Entry(xAxis, level))
                }
            }

            // The main series uses the accent colour, percent value labels and horizontal bezier
            // smoothing between readings.
            val firstBatteryLevelDataSet = LineDataSet(data, "main")

            firstBatteryLevelDataSet.color = themeManager.accentColor
            firstBatteryLevelDataSet.setCircleColor(themeManager.accentColor)
            firstBatteryLevelDataSet.valueTextColor = themeManager.textPrimaryColor
            firstBatteryLevelDataSet.setDrawFilled(true)
            firstBatteryLevelDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            firstBatteryLevelDataSet.valueFormatter = PercentFormatter()

            // The two grey helper series start empty, so LineData always receives three sets, even
            // when there are no readings.
            var firstAdditionalBatteryLevelDataSet = LineDataSet(ArrayList(), "end")
            var secondAdditionalBatteryLevelDataSet = LineDataSet(ArrayList(), "start")

            if (data.isNotEmpty()) {
                // "end" carries the last reading flat to the right edge (axisMaximum) at the same
                // level, so the last known value is drawn up to the time now.
                firstAdditionalBatteryLevelDataSet = LineDataSet(
                    arrayOf(
                        data[data.size - 1],
                        Entry(batteryLevelChart.xAxis.axisMaximum, data[data.size - 1].y)
                    ).toList(), "end"
                )
                firstAdditionalBatteryLevelDataSet.color = Color.GRAY
                firstAdditionalBatteryLevelDataSet.setCircleColor(Color.GRAY)
                firstAdditionalBatteryLevelDataSet.setDrawValues(false)
                firstAdditionalBatteryLevelDataSet.setDrawFilled(true)
                firstAdditionalBatteryLevelDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

                // "start" runs flat from the left edge, at the first reading's level, to that
                // reading. Example: a first reading of 80% at minute m gives a grey line from
                // (axisMinimum, 80) to (m, 80).
                secondAdditionalBatteryLevelDataSet = LineDataSet(
                    arrayOf(
                        Entry(batteryLevelChart.xAxis.axisMinimum, data[0].y),
                        data[0]
                    ).toList(), "start"
                )
                secondAdditionalBatteryLevelDataSet.color = Color.GRAY
                secondAdditionalBatteryLevelDataSet.setCircleColor(Color.GRAY)
                secondAdditionalBatteryLevelDataSet.setDrawValues(false)
                secondAdditionalBatteryLevelDataSet.setDrawFilled(true)
                secondAdditionalBatteryLevelDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            }

            // The data must be set before drawSeparatorLines, because that method casts chart.data
            // to LineData and adds the separator sets to it. invalidate then redraws once with
            // everything in place.
            runOnUiThread {
                batteryLevelChart.data = LineData(
                    firstBatteryLevelDataSet,
                    firstAdditionalBatteryLevelDataSet,
                    secondAdditionalBatteryLevelDataSet
                )
                drawSeparatorLines(batteryLevelChart, batteryLevelDays)
                batteryLevelChart.invalidate()
            }
        }
    }

    // Rebuilds the battery usage bar chart, with x in whole UTC days since the epoch. With
    // premium, each bar is the number of percentage points the selected level fell during that
    // day. Otherwise the chart is locked and shows placeholder bars.
    private fun refreshBatteryUsage() {
        val currentTimeMillis = System.currentTimeMillis()
        val currentTimeDays = currentTimeMillis / 24 / 60 / 60 / 1000

        batteryUsageChart.xAxis.axisMinimum = (currentTimeDays - batteryUsageDays).toFloat()
        batteryUsageChart.xAxis.axisMaximum = currentTimeDays.toFloat()

        // Only a cached true unlocks the chart. Null, meaning billing has not answered yet, takes
        // the locked branch.
        if (premiumStatus == true) {
            // The query spans from one day before the axis minimum to one day after the maximum.
            // This makes the reading just before each day's first reading available for
            // previousEntry.
            queryBatteryLevelsAsync(
                this,
                device,
                ((batteryUsageChart.xAxis.axisMinimum - 1) * 86400000f).toLong(),
                ((batteryUsageChart.xAxis.axisMaximum + 1) * 86400000f).toLong()
            ) { batteryEntries: List<Map<String, Any?>> ->
                val sortedEntries = batteryEntries.sortedBy { it["instant"] as Long }
                val data = ArrayList<BarEntry>()
                val dayMillis = 86400000L
                // The time now, rounded down to UTC midnight in milliseconds, so every bar's day
                // starts on a UTC day boundary.
                val today = System.currentTimeMillis() / dayMillis * dayMillis
                TimeZoneUtil.getCurrentOffset()
                // Largest daily total, used to size the y axis.
                var maxUsage = 0

                // Walks from the oldest day to today, so the bars are added in x order.
                // batteryUsageDays bars cover today minus (days − 1) through today, while the axis
                // starts one day earlier.
                for (i in batteryUsageDays - 1 downTo 0) {
                    val dayStart = today - i * dayMillis
                    // The range includes both ends, so a reading exactly at midnight counts in
                    // both neighbouring days. Readings whose selected level is negative are left
                    // out by the filter.
                    val dayRange = dayStart..dayStart + dayMillis
                    val dayEntries = sortedEntries.filter {
                        (it["instant"] as Long) in dayRange &&
                            (it["batteryLevels"] as List<Int>)[batteryUsageIndex] >= 0
                    }
                    // A day with no valid reading gets a zero bar in the else branch.
                    if (dayEntries.isNotEmpty()) {
                        // Last valid read within the day before the first read of this day
                        val previousEntry = sortedEntries.lastOrNull {
                            (it["instant"] as Long) < (dayEntries[0]["instant"] as Long) &&
                                (it["instant"] as Long) >= (dayEntries[0]["instant"] as Long) - dayMillis &&
                                (it["batteryLevels"] as List<Int>)[batteryUsageIndex] >= 0
                        }
                        // The selected level of each of the day's readings, in time order.
                        val levels = dayEntries.map { (it["batteryLevels"] as List<Int>)[batteryUsageIndex] }
                        // Drop carried over from before the day. It counts only when the last
                        // valid reading in the 24 hours before the day's first reading is higher
                        // than that first reading. A rise adds nothing.
                        var usage = if (previousEntry != null &&
                            (previousEntry["batteryLevels"] as List<Int>)[batteryUsageIndex] > levels[0]
                        ) {
                            (previousEntry["batteryLevels"] as List<Int>)[batteryUsageIndex] - levels[0]
                        } else {
                            0
                        }
                        // Adds each fall between consecutive readings and ignores every rise.
                        // Example: previous reading 80, then readings of 75, 60, 90 and 70 in the
                        // day give 5 + 15 + 0 + 20 = 40.
                        var lastLevel = levels[0]
                        for (j in 1..<dayEntries.size) {
                            val level = levels[j]
                            if (lastLevel > level) {
                                usage += lastLevel - level
                            }
                            lastLevel = level
                        }
                        // The x value is the day index. Usage can exceed 100 when the level falls,
                        // rises and falls again within one day.
                        data.add(BarEntry((dayStart / dayMillis).toFloat(), usage.toFloat()))
                        if (usage > maxUsage) {
                            maxUsage = usage
                        }
                    } else {
                        data.add(BarEntry((dayStart / dayMillis).toFloat(), 0f))
                    }
                }

                // Leaves ten points of headroom above the tallest bar. updateBatteryUsageChart
                // then posts the bars to the UI thread.
                batteryUsageChart.axisLeft.axisMaximum = maxUsage + 10f
                updateBatteryUsageChart(data, themeManager.accentColor)
            }
        } else {
            // Locked branch: the title gets a suffix, every CustomView toggle in the container is
            // disabled and greyed, and taps lead to the premium page.
            batteryUsageText.text =
                getString(R.string.battery_usage) + " - " + getString(R.string.unlock_with_premium)
            for (element: View in batteryUsageLayout.children.filter { it is CustomView }) {
                val customView = element as CustomView
                customView.isEnabled = false
                customView.setColors(Color.GRAY, themeManager.backgroundColor)
            }

            // Placeholder data shown behind the premium lock
            val entries = ArrayList<BarEntry>()
            // Draws bars from axisMinimum to axisMaximum inclusive, which is batteryUsageDays + 1
            // bars. Each value depends only on the day index, so the placeholder is the same for a
            // given day. The values stay below 100, under the fixed top of 110.
            for (i in batteryUsageChart.xAxis.axisMinimum.toInt()..batteryUsageChart.xAxis.axisMaximum.toInt()) {
                val level = (i * 5 % 25 / 3) * i % 100
                entries.add(BarEntry(i.toFloat(), level.toFloat()))
            }

            batteryUsageChart.axisLeft.axisMaximum = 110f

            // Both the container and the chart open the premium page. Scaling is turned off so the
            // locked chart cannot be zoomed.
            batteryUsageLayout.setOnClickListener { PremiumNavigator.openPremiumPage(this) }
            batteryUsageChart.setOnClickListener { PremiumNavigator.openPremiumPage(this) }
            batteryUsageChart.setScaleEnabled(false)

            updateBatteryUsageChart(entries, Color.GRAY)
        }
    }

    // Refreshes the two charts that every user gets, then the premium pair only when billing is
    // available. setupCharts uses the same check to create those charts, and without it their
    // lateinit fields are unset. Premium status is resolved by one billing query on the first call
    // and reused afterwards.
    private fun refreshAll() {
        updateBatteryLevelChart()
        updateUsageTimeChart()

        if (PurchaseUtils.isBillingAvailable(this)) {
            if (premiumStatus == null) {
                // onPurchase marks premium for a premium purchase. onFinished settles a still-null
                // status to false, and only then draws the premium charts, so this path never
                // draws them with an unknown status.
                object : BillingHandler(this) {
                    override fun onPurchase(purchase: Purchase) {
                        if (PurchaseUtils.isPremiumPurchase(purchase)) {
                            premiumStatus = true
                        }
                    }

                    override fun onFinished() {
                        if (premiumStatus == null) {
                            premiumStatus = false
                        }
                        refreshBatteryUsage()
                        refreshConnectionStatus()
                    }
                }.queryPurchases()
            } else {
                refreshBatteryUsage()
                refreshConnectionStatus()
            }
        }
    }

    // Rebuilds the connection status step line, with x in minutes since the epoch. Its y value is
    // 3 inside a merged connection span and 1 in the gaps between spans. A session with no
    // endInstant is treated as running to the axis maximum, which is the time now.
    private fun refreshConnectionStatus() {
        val currentTimeMillis = System.currentTimeMillis()
        val currentTimeMinutes = currentTimeMillis / 60 / 1000

        connectionStatusChart.xAxis.axisMinimum = (currentTimeMinutes - connectionStatusDays * 24 * 60).toFloat()
        connectionStatusChart.xAxis.axisMaximum = currentTimeMinutes.toFloat()

        if (premiumStatus == true) {
            // Queries from one day before the window up to now, so a session that began before the
            // left edge still shapes the line.
            queryConnectionsAsync(
                this,
                device.address,
                ((connectionStatusChart.xAxis.axisMinimum - 1440) * 60000f).toLong(),
                (connectionStatusChart.xAxis.axisMaximum * 60000f).toLong()
            ) { map: List<Map<String, Any?>> ->

                connectionStatusChart.description.isEnabled = map.isEmpty()

                // Sorted by start time so that overlapping sessions can be merged in a single
                // pass.
                val connectionStatuses = map.toList().sortedBy { it["startInstant"] as Long }.toMutableList()
                val data = mutableListOf<Entry>()

                // End, in milliseconds, of the merged span so far. It stays 0 when there are no
                // sessions, which skips the closing step below.
                var differentPartEndInstance = 0L
                if (connectionStatuses.isNotEmpty()) {
                    val startInstance = connectionStatuses[0]["startInstant"] as Long
                    data.add(Entry(startInstance.toFloat() / 60000, 3f))
                    differentPartEndInstance = if (connectionStatuses[0]["endInstant"] != null) {
                        connectionStatuses[0]["endInstant"] as Long
                    } else {
                        connectionStatusChart.xAxis.axisMaximum.toLong() * 60000
                    }
                }

                // Each later session either opens a new span after a gap or overlaps the current
                // one and only extends its end. A gap is drawn as four points: up at the old end,
                // down a minute later, down at the new start, and up a minute later. The
                // one-minute offsets keep the x values distinct. Example: sessions 600–660,
                // 630–720 and 840–open, with axis max 1000, give (600,3), (720,3), (721,1),
                // (840,1), (841,3) and then (1000,3).
                for (i in 1..<connectionStatuses.size) {
                    val startInstance = connectionStatuses[i]["startInstant"] as Long
                    if (startInstance > differentPartEndInstance) {
                        data.add(Entry((differentPartEndInstance / 60000).toFloat(), 3f))
                        data.add(Entry((differentPartEndInstance / 60000).toFloat() + 1, 1f))
                        data.add(Entry((startInstance / 60000).toFloat(), 1f))
                        data.add(Entry((startInstance / 60000).toFloat() + 1, 3f))
                        differentPartEndInstance =
                            if (connectionStatuses[i]["endInstant"] != null) {
                                connectionStatuses[i]["endInstant"] as Long
                            } else {
                                connectionStatusChart.xAxis.axisMaximum.toLong() * 60000
                            }
                    } else if (connectionStatuses[i]["endInstant"] != null) {
                        // An overlapping session that has an end keeps whichever end is later. A
                        // session lying inside the current span therefore changes nothing.
                        differentPartEndInstance = max(connectionStatuses[i]["endInstant"] as Long, differentPartEndInstance)
                    } else {
                        // An open session that overlaps the span stretches it to the time now.
                        differentPartEndInstance = connectionStatusChart.xAxis.axisMaximum.toLong() * 60000
                    }
                }

                // Closes the last span at its end. If it ended before now, the line drops to 1 a
                // minute later and holds there to the right edge.
                if (differentPartEndInstance > 0) {
                    val endMinutes = differentPartEndInstance.toFloat() / 60000
                    data.add(Entry(endMinutes, 3f))
                    if (differentPartEndInstance.toFloat() < connectionStatusChart.xAxis.axisMaximum * 60000) {
                        data.add(Entry(endMinutes + 1, 1f))
                        data.add(Entry(connectionStatusChart.xAxis.axisMaximum, 1f))
                    }
                }

                // The entries are ordered by x before drawing, because a line data set expects
                // ascending x values.
                if (data.size > 1) {
                    data.sortBy { it.x }
                }

                drawConnectionStatusData(data, themeManager.accentColor, 1f)
            }
        } else {
            // Locked branch, matching the battery usage one: the title gets a suffix and the
            // toggles are disabled and greyed. The empty-state description is hidden so the
            // placeholder shows alone.
            connectionStatusText.text = getString(R.string.connection_status) + " - " + getString(R.string.unlock_with_premium)
            connectionStatusChart.description.isEnabled = false
            for (element: View in connectionStatusLayout.children.filter { it is CustomView }) {
                val customView = element as CustomView
                customView.isEnabled = false
                customView.setColors(Color.GRAY, themeManager.backgroundColor)
            }

            // Placeholder data shown behind the premium lock
            val entries = mutableListOf<Entry>()

            // Placeholder pattern: the window is split into 1 to 6 parts, chosen from the
            // axis-minimum day index, so the pattern stays fixed within a day. Each part adds a
            // span at level 3, and from the second part on it first adds a drop to 1 after the
            // previous span. The line closes at level 3 on the right edge.
            val partsOfDayCount = (connectionStatusChart.xAxis.axisMinimum / (24 * 60)).toInt() % 6 + 1
            val partMinutes = connectionStatusDays * 24 * 60 / partsOfDayCount
            var differentPartEndMinutes = 0f

            for (i in 1..partsOfDayCount) {
                val endMinutes = i * partsOfDayCount * i.toDouble().pow(9.0) % partMinutes
                if (i > 1) {
                    entries.add(Entry(differentPartEndMinutes + 1, 1f))
                    entries.add(Entry(connectionStatusChart.xAxis.axisMinimum + (partMinutes * i - endMinutes).toFloat(), 1f))
                }
                entries.add(Entry((connectionStatusChart.xAxis.axisMinimum.toDouble() + (partMinutes * i - endMinutes + 1)).toFloat(), 3f))
                differentPartEndMinutes = (connectionStatusChart.xAxis.axisMinimum.toDouble() + (partMinutes * i - endMinutes / i.toDouble())).toFloat()
                entries.add(Entry(differentPartEndMinutes, 3f))
            }

            entries.add(Entry(connectionStatusChart.xAxis.axisMaximum, 3f))

            connectionStatusLayout.setOnClickListener { PremiumNavigator.openPremiumPage(this) }
            connectionStatusChart.setOnClickListener { PremiumNavigator.openPremiumPage(this) }
            connectionStatusChart.setScaleEnabled(false)

            drawConnectionStatusData(entries, Color.GRAY, 1f)
        }
    }

    // Rebuilds the usage time bar chart. Each bar is the number of hours that the union of
    // connection sessions covers within one UTC day, and open sessions count up to the time now.
    private fun updateUsageTimeChart() {
        val currentTimeMillis = System.currentTimeMillis()
        val currentTimeDays = currentTimeMillis / 24 / 60 / 60 / 1000

        usageTimeChart.xAxis.axisMinimum = (currentTimeDays - usageTimeDays).toFloat()
        usageTimeChart.xAxis.axisMaximum = currentTimeDays.toFloat()

        // Queries from the start of the oldest axis day to the end of today.
        queryConnectionsAsync(
            this,
            device.address,
            (usageTimeChart.xAxis.axisMinimum * 86400000f).toLong(),
            ((usageTimeChart.xAxis.axisMaximum + 1) * 86400000f).toLong()
        ) { connectionStatuses: List<Map<String, Any?>> ->

            val sortedStatuses = connectionStatuses.toList().sortedBy { it["startInstant"] as Long }.toMutableList()
            val data = ArrayList<BarEntry>()
            // The time now, floored to UTC midnight in milliseconds.
            val today = System.currentTimeMillis() / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000)
            TimeZoneUtil.getCurrentOffset()

            for (i in usageTimeDays - 1 downTo 0) {
                // i * 24 * 60 * 60 * 1000 is computed in Int. It stays under Int.MAX_VALUE for i
                // up to 24, which covers the 7 and 15 day choices.
                val dayStart = today - i * 24 * 60 * 60 * 1000
                val dayEnd = dayStart + 24 * 60 * 60 * 1000
                // Keeps every session that touches the day: it started by the day's end and is
                // either open or ended after the day's start. Both bounds are inclusive, so a
                // session ending exactly at midnight is also kept, with zero length, for the next
                // day.
                val filteredConnections: List<Map<String, Any?>> =
                    sortedStatuses.filter { (it["startInstant"] as Long) <= dayEnd && (it["endInstant"] == null || (it["endInstant"] as Long) >= dayStart) }
                if (filteredConnections.isEmpty()) {
                    data.add(BarEntry((dayStart / (24 * 60 * 60 * 1000)).toFloat(), 0f))
                } else {
                    // The first session is clipped to the day. An open one ends at whichever comes
                    // first, the day's end or the time now.
                    val firstPartStart = max(filteredConnections[0]["startInstant"] as Long, dayStart)
                    val firstPartEnd = if (filteredConnections[0]["endInstant"] != null) {
                        min(filteredConnections[0]["endInstant"] as Long, dayEnd)
                    } else {
                        min(dayEnd, currentTimeMillis)
                    }
                    var totalUsageTime = firstPartEnd - firstPartStart

                    var differentPartEndInstant = firstPartEnd

                    // Merges overlapping sessions so shared time counts once, with
                    // differentPartEndInstant as the end of the merged span. An overlapping
                    // session adds only the part past that end, and one ending inside the span is
                    // skipped. A session after a gap restarts the span at its own start and adds
                    // its full clipped length. Example: 08:00–09:30, 09:00–10:00 and 13:00–13:45
                    // give 90 + 30 + 45 = 165 minutes.
                    for (i1 in 1..<filteredConnections.size) {
                        val differentPartStartInstance = filteredConnections[i1]["startInstant"] as Long
                        val newDifferentPartEndInstance = if (differentPartStartInstance <= differentPartEndInstant) {
                            if (filteredConnections[i1]["endInstant"] == null) {
                                min(dayEnd, currentTimeMillis)
                            } else {
                                val partEndInstant = filteredConnections[i1]["endInstant"] as Long
                                if (partEndInstant <= differentPartEndInstant) continue
                                min(partEndInstant, dayEnd)
                            }
                        } else {
                            differentPartEndInstant = differentPartStartInstance
                            if (filteredConnections[i1]["endInstant"] == null) {
                                min(dayEnd, currentTimeMillis)
                            } else {
                                min(filteredConnections[i1]["endInstant"] as Long, dayEnd)
                            }
                        }
                        totalUsageTime += newDifferentPartEndInstance - differentPartEndInstant
                        differentPartEndInstant = newDifferentPartEndInstance
                    }

                    // Converts milliseconds to whole minutes, then to hours as a float, so 165
                    // minutes becomes 2.75. The y axis is fixed at 0..24.
                    data.add(BarEntry((dayStart / (24 * 60 * 60 * 1000)).toFloat(), (totalUsageTime / 60000).toFloat() / 60))
                }
            }

            val dataSet = BarDataSet(data, "main")

            dataSet.color = themeManager.accentColor
            dataSet.valueTextColor = themeManager.textPrimaryColor
            dataSet.valueFormatter = HourFormatter()

            val barData = BarData(dataSet)
            // Bars 0.9 of a day wide leave a small gap between neighbouring days.
            barData.barWidth = 0.9f

            runOnUiThread {
                usageTimeChart.data = barData
                usageTimeChart.invalidate()
            }
        }
    }

    // Adds one separator per day in the window, placed at local midnight. firstDay is the UTC day
    // index of the left edge, and each center is a later UTC midnight in minutes, shifted back by
    // the current offset in whole hours. Example: an offset of +2 h with firstDay 20,000 puts the
    // first center at 20,001 × 1440 − 120. Each separator spans days × 5 minutes either side at
    // the chart's y maximum, so its width on screen stays similar at 1 and 3 days.
    private fun drawSeparatorLines(chart: LineChart, days: Int) {
        val timeZoneOffsetHours = TimeZoneUtil.getCurrentOffset() / 1000 / 60 / 60
        val firstDay = (chart.xAxis.axisMinimum / (24 * 60)).toInt()

        for (i in 0..<days) {
            val center = ((firstDay + 1 + i) * 24 * 60) - (timeZoneOffsetHours * 60)

            val separatorLine: LineDataSet =
                LineDataSet(
                    arrayListOf(
                        Entry((center - days * 5).toFloat(), chart.axisLeft.axisMaximum),
                        Entry((center + days * 5).toFloat(), chart.axisLeft.axisMaximum)
                    ), "separator_$i"
                )
            separatorLine.color = themeManager.textPrimaryColor
            separatorLine.setCircleColor(themeManager.textPrimaryColor)
            separatorLine.setDrawValues(false)
            // Filling the area under the short top segment draws the separator as a narrow band
            // rather than as a bare line.
            separatorLine.setDrawFilled(true)

            (chart.data as LineData).addDataSet(separatorLine)
        }
    }

    // Loads one native ad into adRectangleLayout unless ads are disabled, in which case the
    // container is removed. A load failure, whether reported by callback or thrown by loadAd, goes
    // to updateAdRectangle instead.
    private fun setupNativeAd() {
        if (!adsDisabled) {
            val nativeHomeListItemAdUnitId = "YOUR_AD_UNIT_ID"
            val listItemAdView = MaxNativeAdView(
                MaxNativeAdViewBinder.Builder(R.layout.max_native_home_list_item)
                    .setTitleTextViewId(R.id.max_native_home_list_item_title)
                    .setBodyTextViewId(R.id.max_native_home_list_item_text)
                    .setIconImageViewId(R.id.max_native_home_list_item_icon_image)
                    .setOptionsContentViewGroupId(R.id.max_native_home_list_item_options)
                    .setCallToActionButtonId(R.id.max_native_home_list_item_cta)
                    .build(), this
            )

            val adLoader =
                MaxNativeAdLoader(nativeHomeListItemAdUnitId, this)
            nativeAdLoader = adLoader
            // The bound view is added to the container first, so findViewById can reach its title,
            // body and button. Theme colours are applied to them before render fills in the ad.
            adLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    adRectangleLayout.addView(listItemAdView)

                    val homeListItemTitleTv =
                        adRectangleLayout.findViewById<TextView>(R.id.max_native_home_list_item_title)
                    val homeListItemText =
                        adRectangleLayout.findViewById<TextView>(R.id.max_native_home_list_item_text)
                    val homeListItemCTABtn =
                        adRectangleLayout.findViewById<Button>(R.id.max_native_home_list_item_cta)

                    homeListItemTitleTv.setTextColor(themeManager.textPrimaryColor)
                    homeListItemText.setTextColor(themeManager.textPrimaryColor)
                    homeListItemCTABtn.setBackgroundColor(themeManager.accentColor)

                    adLoader.render(listItemAdView, ad)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    updateAdRectangle()
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                }
            })

            try {
                adLoader.loadAd()
            } catch (e: Exception) {
                updateAdRectangle()
            }
        } else {
            deviceLayout.removeView(adRectangleLayout)
        }
    }

    // Creates the battery level chart in code and adds it to its container. The y axis is fixed at
    // 0..110, so 100% has headroom and the separators at the top sit above the data. The chart is
    // 190 dp tall at the bottom, and its 70 dp bottom margin leaves room for the toggles.
    private fun setupBatteryLevelChart() {
        batteryLevelChart = LineChart(this)
        batteryLevelChart.description.text = getString(R.string.you_will_see_the_battery_level_over_time)
        batteryLevelChart.description.textColor = themeManager.textPrimaryColor
        batteryLevelChart.legend.isEnabled = false
        batteryLevelChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        batteryLevelChart.xAxis.valueFormatter = TimeAxisFormatter(this)
        batteryLevelChart.xAxis.textColor = themeManager.textPrimaryColor
        batteryLevelChart.axisRight.isEnabled = false
        batteryLevelChart.axisLeft.axisMinimum = 0f
        batteryLevelChart.axisLeft.axisMaximum = 110f
        batteryLevelChart.axisLeft.valueFormatter = PercentFormatter()
        batteryLevelChart.axisLeft.textColor = themeManager.textPrimaryColor

        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            190f.dpToPx(this).toInt()
        )
        layoutParams.setMargins(
            10f.dpToPx(this).toInt(), 0, 10f.dpToPx(this).toInt(),
            70f.dpToPx(this).toInt()
        )
        layoutParams.gravity = Gravity.BOTTOM
        batteryLevelChart.layoutParams = layoutParams

        batteryLevelLayout.addView(batteryLevelChart)

        addBatteryLevelToggles()
    }

    // Adds the single-choice 1 day / 3 days toggle, which starts on 1 day to match
    // batteryLevelDays.
    private fun addBatteryLevelToggles() {
        val batteryToggle = CustomView(this)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            300f.dpToPx(this).toInt(), 40f.dpToPx(this).toInt()
        )
        params.setMargins(0, 0, 0, 10f.dpToPx(this).toInt())
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        batteryToggle.layoutParams = params
        batteryToggle.enableMultipleChoice(false)
        batteryToggle.setElements(
            listOf(
                "1 " + getString(R.string.day),
                "3 " + getString(R.string.days)
            ),
            booleanArrayOf(true, false)
        )
        batteryToggle.setColors(
            themeManager.accentColor,
            themeManager.backgroundColor
        )

        batteryToggle.setOnValueChangedListener { i ->
            onBatteryDurationChanged(
                batteryToggle,
                this,
                i
            )
        }

        batteryLevelLayout.addView(batteryToggle)

        // Shown only for type 5 devices that are not matched. The selected position is
        // used directly as the index into batteryLevels, so the left, right, case order must
        // follow that list.
        if (device.type == 5 && !(device as DeviceBatteryState).isMatched()) {
            // Grows the container by 60 dp for the second toggle, which sits 250 dp above the
            // bottom near the chart's top edge. The condition above casts device to
            // DeviceBatteryState, which throws for a type 5 device of any other class.
            batteryLevelLayout.getLayoutParams().height += 60f.dpToPx(this).toInt()

            val airPodsToggle = CustomView(this)
            val airPodsToggleParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                300f.dpToPx(this).toInt(), 35f.dpToPx(this).toInt()
            )
            airPodsToggleParams.setMargins(0, 0, 0, 250f.dpToPx(this).toInt())
            airPodsToggleParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            airPodsToggle.layoutParams = airPodsToggleParams
            airPodsToggle.enableMultipleChoice(false)
            airPodsToggle.setElements(
                listOf(
                    getString(R.string.left),
                    getString(R.string.right),
                    getString(R.string.casee)
                ),
                booleanArrayOf(true, false, false)
            )
            airPodsToggle.setColors(
                themeManager.accentColor,
                themeManager.backgroundColor
            )

            airPodsToggle.setOnValueChangedListener { i ->
                onAirPodsSelected(
                    airPodsToggle,
                    this,
                    i
                )
            }

            batteryLevelLayout.addView(airPodsToggle)
        }
    }

    // Acts only when the tapped position is now selected, so a tap that deselects leaves the
    // window alone. Position 0 maps to 1 day and 1 to 3 days, and then the level chart is redrawn.
    private fun onBatteryDurationChanged(
        batteryToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (batteryToggle.states[i]) {
            if (i == 0) {
                deviceActivity.batteryLevelDays = 1
            } else if (i == 1) {
                deviceActivity.batteryLevelDays = 3
            }
            deviceActivity.updateBatteryLevelChart()
        }
    }

    // Applies only a newly selected position, then redraws the level chart with that index.
    private fun onAirPodsSelected(
        airPodsToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (airPodsToggle.states[i]) {
            deviceActivity.airPodsIndex = i
            deviceActivity.updateBatteryLevelChart()
        }
    }

    // Laid out like the level chart. The y axis has a fixed minimum of 0 only, because
    // refreshBatteryUsage sets the maximum for each data set.
    private fun setupBatteryUsageChart() {
        batteryUsageChart = BarChart(this)
        batteryUsageChart.description.isEnabled = false
        batteryUsageChart.legend.isEnabled = false
        batteryUsageChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        batteryUsageChart.xAxis.valueFormatter = DateAxisFormatter(this)
        batteryUsageChart.xAxis.textColor = themeManager.textPrimaryColor
        batteryUsageChart.axisRight.isEnabled = false
        batteryUsageChart.axisLeft.axisMinimum = 0f
        batteryUsageChart.axisLeft.valueFormatter = PercentFormatter()
        batteryUsageChart.axisLeft.textColor = themeManager.textPrimaryColor

        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            190f.dpToPx(this).toInt()
        )
        layoutParams.setMargins(
            10f.dpToPx(this).toInt(), 0, 10f.dpToPx(this).toInt(),
            70f.dpToPx(this).toInt()
        )
        layoutParams.gravity = Gravity.BOTTOM
        batteryUsageChart.layoutParams = layoutParams

        batteryUsageLayout.addView(batteryUsageChart)

        addBatteryUsageToggles()
    }

    // Adds the 7 / 15 days toggle and, for unmatched type 5 devices, a batteryUsageIndex picker.
    // Both are laid out the same way as the level chart's toggles.
    private fun addBatteryUsageToggles() {
        val batteryUsageToggle = CustomView(this)

        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            300f.dpToPx(this).toInt(), 40f.dpToPx(this).toInt()
        )
        params.setMargins(0, 0, 0, 10f.dpToPx(this).toInt())
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        batteryUsageToggle.layoutParams = params

        batteryUsageToggle.enableMultipleChoice(false)

        batteryUsageToggle.setElements(
            listOf(
                "7 " + getString(R.string.days),
                "15 " + getString(R.string.days)
            ),
            booleanArrayOf(true, false)
        )

        batteryUsageToggle.setColors(
            themeManager.accentColor,
            themeManager.backgroundColor
        )

        batteryUsageToggle.setOnValueChangedListener { i ->
            onBatteryUsageDurationSelected(
                batteryUsageToggle,
                this,
                i
            )
        }

        batteryUsageLayout.addView(batteryUsageToggle)

        if (device.type == 5 && !(device as DeviceBatteryState).isMatched()) {
            batteryUsageLayout.getLayoutParams().height += 60f.dpToPx(this).toInt()

            val airPodsToggle = CustomView(this)
            val airPodsToggleParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                300f.dpToPx(this).toInt(), 35f.dpToPx(this).toInt()
            )
            airPodsToggleParams.setMargins(0, 0, 0, 250f.dpToPx(this).toInt())
            airPodsToggleParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            airPodsToggle.layoutParams = airPodsToggleParams
            airPodsToggle.enableMultipleChoice(false)
            airPodsToggle.setElements(
                listOf(
                    getString(R.string.left),
                    getString(R.string.right),
                    getString(R.string.casee)
                ),
                booleanArrayOf(true, false, false)
            )
            airPodsToggle.setColors(
                themeManager.accentColor,
                themeManager.backgroundColor
            )

            airPodsToggle.setOnValueChangedListener { i ->
                onBatteryUsageAirPodsSelected(
                    airPodsToggle,
                    this,
                    i
                )
            }

            batteryUsageLayout.addView(airPodsToggle)
        }
    }

    // Applies a newly selected position as batteryUsageIndex and rebuilds the usage bars. In the
    // locked state, refreshBatteryUsage disables this toggle along with the others in the
    // container.
    private fun onBatteryUsageAirPodsSelected(
        airPodsToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (airPodsToggle.states[i]) {
            deviceActivity.batteryUsageIndex = i
            deviceActivity.refreshBatteryUsage()
        }
    }

    // Position 0 maps to 7 days and 1 to 15 days. A tap that deselects does nothing.
    private fun onBatteryUsageDurationSelected(
        batteryToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (batteryToggle.states[i]) {
            if (i == 0) {
                deviceActivity.batteryUsageDays = 7
            } else if (i == 1) {
                deviceActivity.batteryUsageDays = 15
            }
            deviceActivity.refreshBatteryUsage()
        }
    }

    // The battery level and usage time charts are always built. The battery usage and connection
    // status charts are built only when billing is available; otherwise their containers are
    // removed and their lateinit charts stay unset.
    private fun setupCharts() {
        setupBatteryLevelChart()
        setupUsageTimeChart()
        if (PurchaseUtils.isBillingAvailable(this)) {
            setupBatteryUsageChart()
            setupConnectionStatusChart()
        } else {
            deviceLayout.removeView(batteryUsageLayout)
            deviceLayout.removeView(connectionStatusLayout)
        }
    }

    // The y axis is fixed at 0..4 with vertical zoom turned off, so levels 1 and 3 stay in view.
    // The left axis is drawn by BluetoothIconRenderer, which gets the chart's viewport and
    // left-axis transformer.
    private fun setupConnectionStatusChart() {
        connectionStatusChart = LineChart(this)
        connectionStatusChart.description.text =
            getString(R.string.you_will_see_the_connection_status_over_time)
        connectionStatusChart.description.textColor = themeManager.textPrimaryColor
        connectionStatusChart.legend.isEnabled = false
        connectionStatusChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        connectionStatusChart.xAxis.valueFormatter = TimeAxisFormatter(this)
        connectionStatusChart.xAxis.textColor = themeManager.textPrimaryColor
        connectionStatusChart.axisRight.isEnabled = false
        connectionStatusChart.axisLeft.axisMinimum = 0f
        connectionStatusChart.axisLeft.axisMaximum = 4f
        connectionStatusChart.setScaleYEnabled(false)
        connectionStatusChart.setRendererLeftYAxis(
            BluetoothIconRenderer(
                this,
                themeManager,
                connectionStatusChart.viewPortHandler,
                connectionStatusChart.axisLeft,
                connectionStatusChart.getTransformer(
                    connectionStatusChart.axisLeft.axisDependency
                )
            )
        )

        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            190f.dpToPx(this).toInt()
        )
        layoutParams.setMargins(
            10f.dpToPx(this).toInt(), 0, 10f.dpToPx(this).toInt(),
            70f.dpToPx(this).toInt()
        )
        layoutParams.gravity = Gravity.BOTTOM
        connectionStatusChart.layoutParams = layoutParams

        connectionStatusLayout.addView(connectionStatusChart)

        addConnectionStatusToggle()
    }

    // A single 1 day / 3 days toggle with no index picker, because this chart uses only
    // device.address.
    private fun addConnectionStatusToggle() {
        val connectionStatusToggle = CustomView(this)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            300f.dpToPx(this).toInt(), 40f.dpToPx(this).toInt()
        )
        params.setMargins(0, 0, 0, 10f.dpToPx(this).toInt())
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        connectionStatusToggle.layoutParams = params

        connectionStatusToggle.enableMultipleChoice(false)

        connectionStatusToggle.setElements(
            listOf(
                "1 " + getString(R.string.day),
                "3 " + getString(R.string.days)
            ),
            booleanArrayOf(true, false)
        )

        connectionStatusToggle.setColors(
            themeManager.accentColor,
            themeManager.backgroundColor
        )

        connectionStatusToggle.setOnValueChangedListener { i ->
            onConnectionStatusDurationSelected(
                connectionStatusToggle,
                this,
                i
            )
        }

        connectionStatusLayout.addView(connectionStatusToggle)
    }

    // Position 0 maps to 1 day and 1 to 3 days. Only a newly selected position triggers a rebuild.
    private fun onConnectionStatusDurationSelected(
        connectionStatusToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (connectionStatusToggle.states[i]) {
            if (i == 0) {
                deviceActivity.connectionStatusDays = 1
            } else if (i == 1) {
                deviceActivity.connectionStatusDays = 3
            }
            deviceActivity.refreshConnectionStatus()
        }
    }

    // Puts the refresh icon at the top right of the battery level container, and makes both it and
    // the battery icon start a refresh. When the repository says the device cannot be connected,
    // the method returns first. Neither click path is then wired, and refreshIcon stays unset.
    private fun setupRefreshButton() {
        if (!repository.canConnect(device, null)) {
            return
        }

        refreshIcon = ImageView(this)
        refreshIcon.setImageDrawable(getDrawable(themeManager.getIconResource(ThemeManager.WidgetIcon.REFRESH)))

        refreshIcon.setOnClickListener { v: View? -> onRefreshIconClick(this) }

        batteryLevelIconLayout.setOnClickListener { v: View? ->
            onBatteryIconClick(
                this
            )
        }

        val refreshButtonParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        refreshButtonParams.gravity = Gravity.RIGHT

        refreshButtonParams.setMargins(
            0, 20f.dpToPx(this).toInt(),
            20f.dpToPx(this).toInt(), 0
        )

        refreshIcon.layoutParams = refreshButtonParams

        batteryLevelLayout.addView(refreshIcon)
    }

    // Both click paths forward to startRefresh, which ignores taps while a refresh is still
    // running.
    private fun onRefreshIconClick(deviceActivity: DeviceActivity) {
        deviceActivity.startRefresh()
    }

    private fun onBatteryIconClick(deviceActivity: DeviceActivity) {
        deviceActivity.startRefresh()
    }

    // The y axis is fixed at 0..24 hours, matching the hours per day that updateUsageTimeChart
    // computes.
    private fun setupUsageTimeChart() {
        usageTimeChart = BarChart(this)
        usageTimeChart.description.isEnabled = false
        usageTimeChart.legend.isEnabled = false
        usageTimeChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        usageTimeChart.xAxis.valueFormatter = DateAxisFormatter(this)
        usageTimeChart.xAxis.textColor = themeManager.textPrimaryColor
        usageTimeChart.axisRight.isEnabled = false
        usageTimeChart.axisLeft.axisMinimum = 0f
        usageTimeChart.axisLeft.axisMaximum = 24f
        usageTimeChart.axisLeft.valueFormatter = HourFormatter()
        usageTimeChart.axisLeft.textColor = themeManager.textPrimaryColor

        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            190f.dpToPx(this).toInt()
        )
        layoutParams.setMargins(
            10f.dpToPx(this).toInt(), 0, 10f.dpToPx(this).toInt(),
            70f.dpToPx(this).toInt()
        )
        layoutParams.gravity = Gravity.BOTTOM
        usageTimeChart.layoutParams = layoutParams

        usageTimeLayout.addView(usageTimeChart)

        addUsageTimeToggle()
    }

    // The 7 / 15 days toggle starts on 7 to match usageTimeDays.
    private fun addUsageTimeToggle() {
        val usageTimeToggle = CustomView(this)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            300f.dpToPx(this).toInt(), 40f.dpToPx(this).toInt()
        )
        params.setMargins(0, 0, 0, 10f.dpToPx(this).toInt())
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        usageTimeToggle.layoutParams = params

        usageTimeToggle.enableMultipleChoice(false)

        usageTimeToggle.setElements(
            listOf(
                "7 " + getString(R.string.days),
                "15 " + getString(R.string.days)
            ),
            booleanArrayOf(true, false)
        )

        usageTimeToggle.setColors(
            themeManager.accentColor,
            themeManager.backgroundColor
        )

        usageTimeToggle.setOnValueChangedListener { i: Int ->
            onUsageTimeDurationSelected(
                usageTimeToggle,
                this,
                i
            )
        }

        usageTimeLayout.addView(usageTimeToggle)
    }

    // Position 0 maps to 7 days and 1 to 15 days. The chart is rebuilt only on a selection.
    private fun onUsageTimeDurationSelected(
        batteryToggle: CustomView,
        deviceActivity: DeviceActivity,
        i: Int
    ) {
        if (batteryToggle.states[i]) {
            if (i == 0) {
                deviceActivity.usageTimeDays = 7
            } else if (i == 1) {
                deviceActivity.usageTimeDays = 15
            }
            deviceActivity.updateUsageTimeChart()
        }
    }

    // Logs the interstitial event with an empty bundle, using an event name taken from a string
    // resource.
    private fun trackInterstitialAdShown() {
        val bundle = Bundle()
        firebaseAnalytics.logEvent(
            getString(R.string.firebase_log_home_interstitial_ad_shown),
            bundle
        )
    }

    /**
     * Stops the spinner only when the flag is true. It is called with the timeout's stillLoading
     * flag and with true after permission request 2.
     */
    private fun stopLoadingAnimation(stillLoading: Boolean) {
        // This can run on the timeout thread, so the icon redraw is posted to the UI thread. A
        // null animator means a reading has already stopped the spinner.
        if (stillLoading) {
            val animator = loadingAnimator
            if (animator != null) {
                animator.stop()
                loadingAnimator = null
                runOnUiThread { refreshIcon.invalidate() }
            }
        }
    }

    // Fallback when no native ad is shown. With purchases available, the container is cleared,
    // fixed at 150 dp and filled by addAdPromo; otherwise it is removed from the screen.
    private fun updateAdRectangle() {
        if (purchasesAvailable) {
            adRectangleLayout.removeAllViews()
            adRectangleLayout.getLayoutParams().height = 150f.dpToPx(this).toInt()
            addAdPromo(
                this,
                themeManager,
                adRectangleLayout
            )
        } else {
            deviceLayout.removeView(adRectangleLayout)
        }
    }

    private fun onIgnoreDeviceClicked() {
        onIgnoreDeviceToggled()
    }

    // The switch is read after the click has toggled it, so it holds the new value. That value is
    // saved as the device's ignored flag, and a toast says it takes effect after a restart.
    private fun onIgnoreDeviceToggled() {
        device.setIgnored(this, ignoreDeviceSwitch.isChecked)
        Toast.makeText(
            this,
            getString(R.string.you_will_see_the_changes_once_you_restart),
            Toast.LENGTH_LONG
        ).show()
    }

    // Runs one refresh at a time. When no animator exists, it starts the spinner, registers a
    // battery callback on the application object and then asks the repository to connect, so the
    // callback is in place before any reply. stillLoading is a captured local, so the timeout
    // thread reads its value after the 10 seconds have passed. If a reading arrived first, the
    // value is false and the timeout does nothing.
    private fun startRefresh() {
        var stillLoading = false
        if (loadingAnimator == null) {
            loadingAnimator = LoadingAnimator(this, refreshIcon, 30)
            loadingAnimator!!.start()
            stillLoading = true
            // When a reading arrives, the levels are stored and the spinner is cleared so a new
            // refresh can start. stillLoading is reset so the timeout does nothing.
            blueBatt.setSession(object : BatteryCallback {
                override fun onBatteryLevel(device: BatteryDevice, batteryLevels: IntArray) {
                    device.updateLevels(
                        this@DeviceActivity,
                        batteryLevels,
                        true
                    )
                    loadingAnimator?.stop()
                    loadingAnimator = null
                    stillLoading = false
                    // refreshUi touches views, so it is posted to the UI thread.
                    runOnUiThread { refreshUi(this@DeviceActivity) }
                }
            })
            repository.connect(device, null)

            // Stops the loading animation if no reading arrived within 10 seconds
            thread {
                Thread.sleep(10000)
                stopLoadingAnimation(stillLoading)
            }
        }
    }

    // Redraws the battery widget and the icon, rebuilds all charts, and asks
    // StandardWidgetProvider to update 2 seconds later. Any exception is logged with a fixed
    // message only, and the screen is left as it was.
    private fun refreshUi(deviceActivity: DeviceActivity) {
        try {
            batteryLevelWidget.invalidate()
            refreshIcon.invalidate()
            refreshAll()
            // showInterstitialAfterDelay returns at once when adsDisabled is set. Otherwise it
            // shows the interstitial after 2 seconds.
            showInterstitialAfterDelay(2000)
            StandardWidgetProvider.scheduleUpdate(deviceActivity, 2000L)
        } catch (e: Exception) {
            firebaseLogger.logException("Device activity battery refresh UI failed")
        }
    }

    // Waits on a background thread, then checks on the UI thread. The ad shows only when this is
    // not the first open and the application's interstitial exists and is ready; otherwise nothing
    // is retried.
    fun showInterstitialAfterDelay(delay: Int) {
        if (adsDisabled) {
            return
        }

        thread {
            Thread.sleep(delay.toLong())
            runOnUiThread {
                val ad = interstitialAd
                if (!firstOpen && ad != null && ad.isReady) {
                    ad.showAd()
                    trackInterstitialAdShown()
                }
            }
        }
    }

    // Wraps the bars in one data set with the given colour, which is the accent colour or grey for
    // the locked view. It adds percent labels and 0.9-day-wide bars, then posts the result to the
    // UI thread.
    private fun updateBatteryUsageChart(data: List<BarEntry>, color: Int) {
        val firstBatteryLevelDataSet = BarDataSet(data, "main")
        firstBatteryLevelDataSet.color = color
        firstBatteryLevelDataSet.valueTextColor = themeManager.textPrimaryColor
        firstBatteryLevelDataSet.valueFormatter = PercentFormatter()

        val barData = BarData(firstBatteryLevelDataSet)
        barData.barWidth = 0.9f

        runOnUiThread {
            applyBatteryUsageData(barData)
        }
    }

    // Must run on the UI thread. It replaces the chart data and redraws.
    private fun applyBatteryUsageData(barData: BarData) {
        batteryUsageChart.data = barData
        batteryUsageChart.invalidate()
    }

    // The main set is the step line. A grey lead-in runs from the left edge at startY to the first
    // entry's x, then to that entry, so the time before the first known point shows at the startY
    // level. With no entries the lead-in stays empty, and every caller passes 1.
    private fun drawConnectionStatusData(data: List<Entry>, color: Int, startY: Float) {
        val firstConnectionStatusDataSet = LineDataSet(data, "main")
        firstConnectionStatusDataSet.color = color
        firstConnectionStatusDataSet.valueTextColor = themeManager.textPrimaryColor
        firstConnectionStatusDataSet.setDrawValues(false)
        firstConnectionStatusDataSet.lineWidth = 5f

        var secondConnectionStatusDataSet: LineDataSet = LineDataSet(ArrayList(), "start")

        if (data.isNotEmpty()) {
            secondConnectionStatusDataSet = LineDataSet(
                arrayOf(
                    Entry(connectionStatusChart.xAxis.axisMinimum, startY),
                    Entry(data[0].x, startY),
                    data[0]
                ).toList(), "start"
            )
            secondConnectionStatusDataSet.color = Color.GRAY
            secondConnectionStatusDataSet.setDrawValues(false)
            secondConnectionStatusDataSet.lineWidth = 5f
        }


        runOnUiThread {
            applyConnectionStatusData(
                firstConnectionStatusDataSet,
                secondConnectionStatusDataSet
            )
        }
    }

    private fun applyConnectionStatusData(
        firstConnectionStatusDataSet: LineDataSet,
        secondConnectionStatusDataSet: LineDataSet
    ) {
        connectionStatusChart.data =
            LineData(
                firstConnectionStatusDataSet,
                secondConnectionStatusDataSet
            )
        // The data is set just above, because drawSeparatorLines adds the midnight separators to
        // it at the fixed y maximum of 4.
        drawSeparatorLines(connectionStatusChart, this.connectionStatusDays)
        connectionStatusChart.invalidate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // applyTheme runs before setContentView and returns the ThemeManager whose colours all the
        // setup below reads.
        themeManager = applyTheme(this)

        setContentView(R.layout.activity_device)

        blueBatt = application as BlueBatt
        repository = DeviceRepository(this)
        // The application owns the interstitial; this screen only shows it.
        interstitialAd = blueBatt.maxInterstitialAd
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseLogger = AnalyticsLogger(this)

        // The device and flags come from the launching intent. Missing extras fall back to first
        // open, ads on and purchases available.
        device = BatteryDevice.fromIntent(intent)
        firstOpen = intent.getBooleanExtra("firstOpen", true)
        adsDisabled = intent.getBooleanExtra("noAds", false)
        purchasesAvailable = intent.getBooleanExtra("purchasesAvailable", true)

        setTitle(device.name)

        deviceLayout = findViewById(R.id.ll_device_activity)
        adRectangleLayout = findViewById(R.id.fl_ad_device_rectangle)
        profileIconView = findViewById(R.id.iv_profile_icon)
        macAddressText = findViewById(R.id.tv_mac_address)
        connectionStateText = findViewById(R.id.tv_connection_state)
        ignoreDeviceSwitch = findViewById(R.id.sw_ignore_device)
        batteryLevelIconLayout = findViewById(R.id.fl_battery_level_icon)
        batteryLevelLayout = findViewById(R.id.fl_battery_level)
        usageTimeLayout = findViewById(R.id.fl_usage_time)
        batteryUsageLayout = findViewById(R.id.fl_battery_usage)
        batteryUsageText = findViewById(R.id.tv_battery_usage)
        connectionStatusLayout = findViewById(R.id.fl_connection_status)
        connectionStatusText = findViewById(R.id.tv_connection_status)

        // The device icon is scaled to an 80 dp square.
        profileIconView.setImageBitmap(
            Bitmap.createScaledBitmap(
                BatteryView.getDeviceIcon(this, device),
                80f.dpToPx(this).toInt(), 80f.dpToPx(this).toInt(), true
            )
        )
        macAddressText.text = device.address
        connectionStateText.setTextColor(themeManager.accentColor)
        // The state label is made visible here only when the device is already connected.
        if (device.isConnected) {
            connectionStateText.visibility = View.VISIBLE
        }
        ignoreDeviceSwitch.isChecked = device.isIgnored(this)

        ignoreDeviceSwitch.setOnClickListener { onIgnoreDeviceClicked() }

        // The application holds this label and the device until onDestroy clears them.
        blueBatt.statusView = (connectionStateText)
        blueBatt.device = (device)

        batteryLevelWidget = ExtendedBatteryView(this, device)
        batteryLevelIconLayout.addView(batteryLevelWidget)

        // The setup steps need device and themeManager, which are both set above. refreshAll runs
        // last because it fills the charts created here.
        setupRefreshButton()
        setupCharts()
        setupNativeAd()

        refreshAll()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_device, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Clears the references handed to the application, and destroys the native loader when one was
    // created.
    override fun onDestroy() {
        super.onDestroy()
        blueBatt.statusView = null
        blueBatt.device = null
        if (nativeAdLoader != null) nativeAdLoader!!.destroy()
    }

    // The delete dialog receives this device, and the item is still passed on to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_device) {
            DeleteDeviceDialog(this, device)
                .show(fragmentManager, "dialog")
        }
        return super.onOptionsItemSelected(item)
    }

    // Tells the application that the screen is hidden; onResume sets the flag back.
    override fun onPause() {
        super.onPause()
        blueBatt.setDeviceScreenVisible(false)
    }

    // For request code 2, the spinner is stopped unconditionally, and a toast picks one of two
    // messages depending on whether the first permission was granted. An empty result array counts
    // as not granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 2) {
            stopLoadingAnimation(true)

            val message = if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                R.string.swipe_again_to_read_the_airpods_battery
            } else {
                R.string.enable_location_permission_for_airpods
            }

            Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        blueBatt.setDeviceScreenVisible(true)
    }

    // A new receiver is created on each start and unregistered in onStop, so the two calls stay
    // paired for each visible period.
    override fun onStart() {
        super.onStart()
        connectionReceiver = BluetoothEventReceiver.create(this)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(connectionReceiver)
    }
}
