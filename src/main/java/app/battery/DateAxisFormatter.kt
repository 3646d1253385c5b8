/*
 * Turns chart x values, counted in days since the epoch, into day/month axis labels.
 */
package app.battery

import android.content.Context
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Calendar

class DateAxisFormatter(private val context: Context) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val calendar = Calendar.getInstance()
        // Example: 19000.7 truncates to day 19000, which becomes milliseconds shown in the local
        // time zone.
        calendar.timeInMillis = value.toLong() * 24 * 3600000
        return "${calendar[Calendar.DAY_OF_MONTH]}/${calendar[Calendar.MONTH] + 1}"
    }
}
