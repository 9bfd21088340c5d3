package app.date;

import android.content.Context;

import java.util.Calendar;

import org.dalvero.zipperplus7v2.R;

import app.util.date.DateFormats;
import app.util.date.DateUtil;

public abstract class RelativeTimeFormatter {

    /**
     * cal is the reference "now". A base time later than cal gives a negative interval, which
     * shows "now".
     */
    public static String formatRelativeTime(Context context, long baseTimeMillis, Calendar cal) {
        /*
            1분 이내인 경우 "now" 형태로 표시
            1일 이내인 경우 "hours ago", "minutes ago" 형태로 표시
            하루 전인 경우 "yesterday" 형태로 표시
            그 외의 경우 "x days ago / 날짜" 형태로 표시
         */
        final Calendar baseCal = Calendar.getInstance();
        baseCal.setTimeInMillis(baseTimeMillis);

        final long today = cal.getTimeInMillis();
        final long interval = today - baseCal.getTimeInMillis();    // interval in millisecond

        String str = null;
        if (60000L > interval) {  // within 1 minute
            str = context.getString(R.string.date_now);
        } else if (3600000L > interval) {   // within 1 hour → x minutes ago
            // Division truncates, so 119999 ms is 1 minute and uses the singular string.
            final long minuteAgo = interval / 1000L / 60L;
            if (1L == minuteAgo) {
                str = context.getString(R.string.date_minute_ago, "1");
            } else {
                str = context.getString(R.string.date_minutes_ago, String.valueOf(minuteAgo));
            }
        } else if (86400000L > interval) {    // within 1 day → x hours ago
            final long hourAgo = interval / 1000L / 60L / 60L;
            if (1L == hourAgo) {
                str = context.getString(R.string.date_hour_ago, "1");
            } else {
                str = context.getString(R.string.date_hours_ago, String.valueOf(hourAgo));
            }
        } else {    // more than 1 day
            // Past 24 hours the wording comes from DateUtil.daysBetween, not from the interval.
            // Any count of 1 or less shows "yesterday".
            final int days = DateUtil.daysBetween(baseCal, cal);    // days between base and current day
            if (1 >= days) {     // yesterday (비교하는 날보다 하루전일 경우)
                str = context.getString(R.string.date_yesterday_ago);
            } else {
                final String dateStr = DateFormats.dateWithWeekdayFormat.format(baseCal.getTime());
                str = context.getString(R.string.date_week_ago, String.valueOf(days))  + " / " + dateStr;
            }
        }

        return str;
    }
}
