/*
 * Parses EXIF-style date-time text, with colons between the date fields and a space before the
 * time, into a Date in the given zone.
 */
package org.test.flashtest.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExifInterfaceUtil {

    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd kk:mm:ss";
    private static final DateFormat mDateTimeStampFormat = new SimpleDateFormat(DATETIME_FORMAT_STR);

    public static Date getDateTime(final String dateTimeString, final TimeZone timeZone) {
        if (dateTimeString == null) return null;
        // A new formatter is built for each call, so the zone set on it affects only this parse.
        final DateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT_STR);
        dateTimeFormat.setTimeZone(timeZone);
        Date ret = null;
        try {
            // Malformed text is logged and null is returned, the same as for null input.
            ret = dateTimeFormat.parse(dateTimeString);
        } catch (IllegalArgumentException ex) {
            LogUtil.e(ex);
        } catch (ParseException ex) {
            LogUtil.e(ex);
        }
        return ret;
    }
}
