package app.battery

import android.content.Context
import android.text.format.DateFormat
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Calendar

/**
 * Class used to format time axis labels
 *
 * Note: value is expected to be in minutes
 */
class TimeAxisFormatter(private val context: Context) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val calendar = Calendar.getInstance()
        // Minutes become epoch milliseconds; for example 90f gives 5,400,000 ms. Calendar uses the
        // default time zone, and any minutes are dropped from the label.
        calendar.timeInMillis = value.toLong()*60000
        //if it's AM, it's 00 (0) if it's PM it's 12 (1)
        val amPm = if (calendar[Calendar.AM_PM] == Calendar.AM) "AM" else "PM"
        var label: String

        // Follows the device's 12/24 hour setting. Calendar.HOUR runs 0 to 11; 0 reads as 12.
        if(DateFormat.is24HourFormat(context)){
            //24 hour format => 13:00
            label = "${calendar[Calendar.HOUR_OF_DAY]}:00"
        }else{
            //12 hour format => 1 AM or 1 PM
            label = "${if (calendar[Calendar.HOUR] == 0) 12 else calendar[Calendar.HOUR]} $amPm"
        }

        return label
    }
}
