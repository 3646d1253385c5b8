/*
 * Returns the default time zone's current offset from UTC in milliseconds: the raw offset, plus
 * the daylight saving amount only while daylight time is in effect at the moment of the call.
 */
package app.battery;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeZoneUtil {
    public static final int getCurrentOffset() {
        Calendar calendar = new GregorianCalendar();
        TimeZone zone = calendar.getTimeZone();
        int offset = zone.getRawOffset();
        // For example, a raw offset of 3600000 with 3600000 in DST savings gives 7200000 during
        // daylight time and 3600000 otherwise.
        if (zone.inDaylightTime(new Date())) {
            offset += zone.getDSTSavings();
        }

        return offset;
    }
}
