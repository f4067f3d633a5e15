/*
 * Stand-in for the treasury base library's DateUtils: today and now, and a date's day.
 */
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * The date's day at 00:00 (isStart) or at its last millisecond; null stays null.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        Date start = Date.from(day.atStartOfDay(zone).toInstant());
        return isStart ? start : new Date(Date.from(day.plusDays(1).atStartOfDay(zone).toInstant()).getTime() - 1);
    }
}
