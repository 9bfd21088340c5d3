/*
 * Counts calendar days from the first Calendar to the second, ignoring time of day, and adds whole
 * years at their actual length when the years differ.
 */
package app.util.date;

import java.util.Calendar;

public abstract class DateUtil {

	/**
	 * get number of days between two dates.<br>
	 * 두날짜간의 차이 날수를 리턴.
	 */
	public static int daysBetween(Calendar val1, Calendar val2) {
		// Working on clones leaves the caller's calendars unchanged.
		Calendar day1 = (Calendar) val1.clone();
		Calendar day2 = (Calendar) val2.clone();

		// Same year: the day-of-year difference, which is positive when val2 is later.
		if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR))
			return day2.get(Calendar.DAY_OF_YEAR) - day1.get(Calendar.DAY_OF_YEAR);
		if (day2.get(Calendar.YEAR) > day1.get(Calendar.YEAR)) {
			Calendar temp = day1;
			day1 = day2;
			day2 = temp;
		}

		int extraDays = 0;

		// Captured before the loop because moving back a year can shift the date, for example Feb
		// 29 to Feb 28.
		int dayOfYear1 = day1.get(Calendar.DAY_OF_YEAR);

		// Example: 2023-12-30 and 2024-01-02 are swapped, dayOfYear1 is 2, and one step adds 365.
		// Then 365 - 364 + 2 gives 3.
		while (day1.get(Calendar.YEAR) > day2.get(Calendar.YEAR)) {
			day1.add(Calendar.YEAR, -1);
			// getActualMaximum() important for leap years
			extraDays += day1.getActualMaximum(Calendar.DAY_OF_YEAR);
		}

		extraDays -= day2.get(Calendar.DAY_OF_YEAR);
		extraDays += dayOfYear1;

		// The sign uses the full timestamps, so the result is negative when val1 is after val2.
		if (val1.getTime().getTime() > val2.getTime().getTime())
			extraDays *= -1;
		return extraDays;
	}

}
