package org.test.flashtest.util;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Same null, trim and formatting rules as CommonUtil.
 */
public class DataUtils {

    /**
     * 문자열이 null 인지를 체크하여 null인 경우에는 공백 문자열 처리
     */
	public static String checkNull(String input) {
        // Whitespace-only input becomes "". Other input is trimmed.
        if (input==null || input.trim().equals("")) {
            return "";
        } else {
            return input.trim();
        }
    }
	
	/**
     * 문자열이 null 인지를 체크하여 null인 경우에는 default 문자열 처리
     */
	public static String checkNull(String input, String defStr) {
        // Blank input returns defStr untrimmed.
        if (input==null || input.trim().equals("")) {
            return defStr;
        } else {
            return input.trim();
        }
    }
	
	/**
	 * null matches no instanceof, so it ends in the last branch and yields "".
	 */
	public static String checkNull(Object object) {
		if (object instanceof String) {
			if(object==null) {
	            return "";
	        } else {
	            return ((String)object).trim();
	        }
		} else if (object instanceof Integer) {
			if(object==null) {
	            return "0";
	        } else {
	            return object.toString().trim();
	        }
		} else if (object instanceof Float) {
			if(object==null) {
	            return "0";
	        } else {
	            return object.toString().trim();
	        }
		} else {
			if(object==null) {
	            return "";
	        } else {
	            return object.toString().trim();
	        }
		}
	}
	
	public static String checkNull(Object object, String defStr) {
		if (object instanceof String) {
			if(object==null) {
	            return defStr;
	        } else {
	            return ((String)object).trim();
	        }
		} else if (object instanceof Integer) {
			if(object==null) {
	            return "0";
	        } else {
	            return object.toString().trim();
	        }
		} else if (object instanceof Float) {
			if(object==null) {
	            return "0";
	        } else {
	            return object.toString().trim();
	        }
		} else {
			if(object==null) {
	            return defStr;
	        } else {
	            return object.toString().trim();
	        }
		}
	}
	
	/**
	 * 설정 된 시간대에 따라 Java || Oracle 의 날짜방식을 사용자가 지정한 형식으로 변환 후
	 * 스트링으로 리턴함
	 * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString, String timeZoneID)
	 */
	public static String getFormatTime(final String datetime, final String formatString) {
        String timeZoneID = TimeZone.getDefault().getID();
		// Throws IllegalArgumentException unless datetime is in yyyy-[m]m-[d]d form.
		Date d = Date.valueOf(datetime);
		return getTimeToString(d, formatString, timeZoneID);
	}
	
	/**
	 * 설정 된 시간대에 따라 java.util.Date 를 사용자가 지정한 형식으로 변환 후
	 * 스트링으로 리턴함
	 * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString, String timeZoneID)
	 */
	public static String getTimeToString(final java.util.Date timestamp, final String formatString) {
		final String timeZoneID = TimeZone.getDefault().getID();
		return getTimeToString(timestamp, formatString, timeZoneID);
	}
	
	/**
	 * 지정 된 시간대에 따라 java.util.Date 를 사용자가 지정한 형식으로 변환 후
	 * 스트링으로 리턴함
     * @param timeZoneID TimeZoneID, null이면 기본 타임존
	 * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString, String timeZoneID)
	 */
	public static String getTimeToString(final java.util.Date timestamp, final String formatString, final String timeZoneID) {
		// A null timestamp or an empty format returns "".
		if (timestamp == null) return "";
		if (formatString == null || formatString.length() == 0) return "";
		String strTime = "";
		TimeZone tz = null;
		// An empty or null id means the default zone. Unknown ids resolve to GMT.
		if (timeZoneID == null || timeZoneID.length() == 0) {
			tz = TimeZone.getDefault();
		} else {
			tz = TimeZone.getTimeZone(timeZoneID);
		}
		try {
			DateFormat df = new SimpleDateFormat(formatString);
			// The zone is used as is, so the output follows its daylight-saving rules.
			df.setTimeZone(tz);
			strTime = df.format(timestamp);
		} catch (Exception e) {
            LogUtil.e(e);
        }
        return strTime;
    }
}
