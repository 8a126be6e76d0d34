package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/** Date helpers of the cal app. */
public class DateUtils {
    /**
     * Midnight at the start of the same day, in the default time zone.
     */
    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return getDateByInt(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    }

    /** The date of that year, month (0-based), day and time, to the second. */
    public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current milliseconds, so equal arguments give equal dates.
        c.clear();
        // Calendar is lenient by default, so month 12 gives January of the next year.
        c.set(year, month, day, hour, minute, second);
        return c.getTime();
    }
}
