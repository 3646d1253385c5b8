/*
 * Labels chart values as whole percentages, so 57.9 becomes "57%", for MPAndroidChart axes and
 * data points. Axis labels outside 0 to 100 after truncation become empty strings.
 */
package app.battery;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public final class PercentFormatter extends ValueFormatter {
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        boolean outOfRange;
        int percent = (int) value;
        rangeCheck:
        {
            if (0 <= percent) {
                outOfRange = false;
                if (101 > percent) {
                    break rangeCheck;
                }
            }

            outOfRange = true;
        }

        String result;
        if (outOfRange) {
            result = "";
        } else {
            result = percent + "%";
        }

        return result;
    }

    @Override
    public String getPointLabel(Entry entry) {
        return (entry == null ? null : Integer.valueOf((int) entry.getY())) + "%";
    }
}
