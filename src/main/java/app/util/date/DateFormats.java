/*
 * Holds two shared date formatters, one plain year-month-day and one with the weekday appended.
 */
package app.util.date;

import java.text.SimpleDateFormat;

public abstract class DateFormats {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat dateWithWeekdayFormat = new SimpleDateFormat("yyyy-MM-dd (EEE)");
}
