/*
 * Formats chart values as hour labels such as "7h" for an MPAndroidChart axis and for data values,
 * and returns an empty string outside the hour range. Axis labels are truncated before the 0 to 24
 * check, while formatted values test the raw float against 0.0 to 24.0 before truncating. So 24.5
 * gives "24h" on the axis but "" as a value.
 */
package app.battery;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

public final class HourFormatter extends ValueFormatter {
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        boolean outOfRange;
        int hour = (int) value;
        rangeCheck:
        {
            // Truncation toward zero makes -0.5 count as hour 0 here, giving "0h", whereas
            // getFormattedValue returns "" for it.
            if (0 <= hour) {
                outOfRange = false;
                if (25 > hour) {
                    // Leaving the block skips outOfRange = true; every other path falls through to
                    // it.
                    break rangeCheck;
                }
            }

            outOfRange = true;
        }

        String result;
        if (outOfRange) {
            result = "";
        } else {
            result = hour + "h";
        }

        return result;
    }

    @Override
    public String getFormattedValue(float hours) {
        boolean outOfRange;
        rangeCheck:
        {
            double value = hours;
            if (0.0D <= value && value <= 24.0D) {
                outOfRange = false;
                break rangeCheck;
            }

            outOfRange = true;
        }

        int hour = (int) hours;
        String result;
        if (outOfRange) {
            result = "";
        } else {
            result = hour + "h";
        }

        return result;
    }
}
