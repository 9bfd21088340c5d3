/*
 * Classifies an exception as a column error by matching words in its message, case-insensitively.
 * Only IllegalArgumentException with a non-null message can match.
 */
package app.filesearch;

import org.test.flashtest.util.StringUtils;

public abstract class DbErrorChecks {

	public static boolean isInvalidColumnError(Exception e) {
		if (e!=null && e instanceof IllegalArgumentException) {
			String msg = e.getMessage();
			if (StringUtils.isNotNull(msg)) {
				String lower = msg.toLowerCase();
				if (lower.contains("invalid") && lower.contains("column")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isInvalidColumnDataError(Exception e) {
		if (e!=null && e instanceof IllegalArgumentException) {
			String msg = e.getMessage();
			if (StringUtils.isNotNull(msg)) {
				String lower = msg.toLowerCase();
				// Requires "data" on top of the words above, so any match here also matches
				// isInvalidColumnError. "invalid column name" matches only that method.
				if (lower.contains("invalid") && lower.contains("column") && lower.contains("data")) {
					return true;
				}
			}
		}
		return false;
	}
}
