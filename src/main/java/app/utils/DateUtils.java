/*
 * Compares two moments by calendar day, using Calendar fields in the device's default time zone.
 */
package app.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the old-status list, which groups files by calendar day.
 */
public class DateUtils {

    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // ERA and YEAR must match as well, because DAY_OF_YEAR repeats every year: 5 January of
        // any two years shares day 5.
        return calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }
}
