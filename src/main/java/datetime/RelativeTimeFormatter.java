/*
 * Turns the gap from a start instant to a target calendar into a localized relative phrase: now,
 * minutes, hours, yesterday, or a day count followed by the start date.
 */
package datetime;

import android.content.Context;

import dateutil.CalendarUtils;
import dateutil.DateFormats;

import java.util.Calendar;

import org.dalvero.zipperplus7v2.R;

public abstract class RelativeTimeFormatter {
    public static String format(Context context, long start, Calendar target) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        long diff = target.getTimeInMillis() - startCal.getTimeInMillis();
        // The gap is target minus start, so anything under one minute reads as now, including a
        // negative gap when start is later than target.
        if (60000 > diff) {
            return context.getString(R.string.date_now);
        } else if (3600000 > diff) {
            // Whole minutes, truncated: a gap of 150000 ms gives 2 and picks the plural string.
            long min = diff / 1000 / 60;
            if (1 == min) {
                return context.getString(R.string.date_minute_ago, "1");
            } else {
                return context.getString(R.string.date_minutes_ago, String.valueOf(min));
            }
        } else if (86400000 > diff) {
            long hour = diff / 1000 / 60 / 60;
            if (1 == hour) {
                return context.getString(R.string.date_hour_ago, "1");
            } else {
                return context.getString(R.string.date_hours_ago, String.valueOf(hour));
            }
        } else {
            int weekdiff = CalendarUtils.diffInDays(startCal, target);
            // From 24 hours on, the day count from CalendarUtils decides the text, and a count of
            // 1 or less still reads as yesterday.
            if (1 >= weekdiff) {
                return context.getString(R.string.date_yesterday_ago);
            } else {
                // The start date is appended after " / ", so the text carries both the day count
                // and the date.
                String weekText = DateFormats.DATE_FORMAT.format(startCal.getTime());
                return context.getString(R.string.date_week_ago, String.valueOf(weekdiff)) + " / " + weekText;
            }
        }
    }
}
